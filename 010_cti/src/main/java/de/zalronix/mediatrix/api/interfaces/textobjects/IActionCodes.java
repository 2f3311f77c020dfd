package de.zalronix.mediatrix.api.interfaces.textobjects;

/** Marks a class that writes action codes to the operator log. */
public interface IActionCodes {
}
