package de.zalronix.mediatrix.api.interfaces;

/** A window that text modules are inserted into, with their documents. */
public interface ITextObjectDocumentParent {
}
