package de.zalronix.mediatrix.api.client;

import de.zalronix.mediatrix.api.interfaces.textobjects.ITextDocument;

/** Client API: Documents of text modules. */
public interface ICDocument {

    /** Loads the document's contents into it. */
    void loadDocument(ITextDocument document, int type, int parentId);
}
