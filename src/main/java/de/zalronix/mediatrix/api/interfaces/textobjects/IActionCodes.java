package de.zalronix.mediatrix.api.interfaces.textobjects;

import de.zalronix.mediatrix.api.interfaces.IEditorContainer;
import de.zalronix.mediatrix.data.Customer;
import de.zalronix.mediatrix.data.Question;
import de.zalronix.mediatrix.data.TextObject;

/** Marks a class that writes action codes to the operator log. */
public interface IActionCodes {

    /** The editor text modules are inserted into and variables resolved in. */
    IEditorContainer getEditorContainer();

    Question getQuestion();

    Customer getCustomer();

    /** @return false to keep the text module out */
    boolean preInsertTextModule(TextObject text);

    void postInsertTextModule(TextObject text);
}
