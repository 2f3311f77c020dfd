/*
 * Package-private mutable holder for a body object, a first-text object and an alternative flag.
 */
package de.zalronix.mediatrix.server.demon;

class BodyWrapper {

    boolean  ALTERNATIVE   = false;
    Object   BODY          = null;
    Object   FIRST_TEXT    = null;
}
