/*
 * Declares an empty public class with no fields or methods of its own.
 */
package de.zalronix.mediatrix.servicecenterpanel.view;

public class MediatrixViewReadOnly {

}
