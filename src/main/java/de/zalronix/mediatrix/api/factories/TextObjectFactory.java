package de.zalronix.mediatrix.api.factories;

import de.zalronix.mediatrix.api.interfaces.textobjects.ITextObject;
import de.zalronix.mediatrix.data.TextObject;

/** Creates text modules. */
public final class TextObjectFactory {

    private TextObjectFactory() {
    }

    /** @return a new, empty text module */
    public static ITextObject getTextObject() {
        return new TextObject();
    }
}
