/*
 * Declares an empty public class with no fields or methods of its own.
 */
package de.zalronix.mediatrix.servicecenterpanel.model;

public class MediatrixModelReadOnly {

}
