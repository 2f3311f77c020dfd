/*
 * Abstracts a Swing text editor: text get/set, an editability toggle, and its embeddable
 * component.
 */
package de.zalronix.mediatrix.extension.validation.interfaces;

import javax.swing.JComponent;

public interface IValidationConfigFileEditor {
    void setText(String text);
    String getText();
    JComponent getEditorComponent();
    void setEditable(boolean editable);
}
