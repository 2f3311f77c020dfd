/* Stand-in for the outside text-analysis engine. */
package de.zalronix.contex.impl.idig.interfaces;

/** A document as stored in a master's document index. */
public interface IDigCDocument {
}
