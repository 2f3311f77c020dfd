package de.zalronix.mediatrix.api.interfaces.textobjects;

/** The panel that lists and edits text modules. */
public interface ITextPanel {
}
