/*
 * An empty public class in the encoder package that declares no members.
 */
package de.zalronix.base.tools.encoder;

public class Dummy {

}
