package de.zalronix.mediatrix.api.interfaces;

/** A window that holds an editor container. */
public interface IEditorParent {
}
