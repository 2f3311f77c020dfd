/* Stand-in for the essentials library (outside code): base of the builders. */
package de.zalronix.essentials;

/** A builder of objects of type T. */
public abstract class AbstractGenericBuilder<T> {

    public abstract T build();
}
