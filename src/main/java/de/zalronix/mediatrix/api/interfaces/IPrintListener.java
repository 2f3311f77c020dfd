package de.zalronix.mediatrix.api.interfaces;

/** Receives the print requests of an editor. */
public interface IPrintListener {
}
