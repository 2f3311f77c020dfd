/* Stand-in for the validation library (outside code): an editor of one validation resource. */
package de.zalronix.validation.editor;

import java.util.Locale;

import javax.swing.JComponent;
import javax.swing.JMenuBar;

/** Edits the bytes of a validation resource in a component of its own. */
public interface ValidationResourceEditor {

    void setData(byte[] data);

    byte[] getData();

    JComponent getEditorComponent();

    void setEditable(boolean editable);

    /** The editor's menu bar, or null. */
    JMenuBar getMenuBar();

    void setLocale(Locale locale);
}
