package de.zalronix.mediatrix.api.interfaces.textobjects;

import java.util.List;
import java.util.Vector;

/** A dialog to pick a text module: categories left, text modules right, a search text. */
public interface ITextDialog {

    void setLeftComponent(Vector data);

    void setRightComponent(List<ITextObject> entries);

    String getInputText();
}
