/*
 * Declares an empty public class in this package with no declared members.
 */
package de.zalronix.mediatrix.modules.tools.charset;

public class ISO8859_8Charset

 {
}
