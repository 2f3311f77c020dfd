/*
 * Plain holder with three package-visible mutable fields and no behaviour.
 */
package de.zalronix.mediatrix.server.daemon.email;

class BodyWrapper {

    boolean ALTERNATIVE = false;
    Object BODY = null;
    Object FIRST_TEXT = null;
}
