/*
 * Gives client windows a text editor, plain or HTML, for editing text, caret position and
 * insertion, editability, tool bar and spell checking. In DefaultCustomEditorContainer the key
 * listener, caret and focus calls act on the pane from getEditorPane. setGuiController connects
 * the editor to the window, which takes files dropped on it as attachments.
 */
package de.zalronix.mediatrix.api.interfaces;

import java.awt.Container;
import java.awt.event.KeyListener;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JToolBar;

/** A text editor (plain or HTML) with tool bar and spell checking, as the client windows embed it. */
public interface IEditorContainer {

    void addKeyListener(KeyListener listener);

    void addPopupAction(Action action);

    /**
     * checked() tells whether spell checking has left any word unchecked;
     * DefaultCustomEditorContainer, having no checker, always answers true.
     */
    void checkWords(boolean recheck);

    boolean checked();

    void enableElements(boolean enable);

    int getCaretPosition();

    JEditorPane getEditorPane();

    JComponent getMainPanel();

    JPanel getMenuPanel();

    String getText();

    void setParent(Container parent);

    JToolBar getToolBar();

    void initLanguage(int language);

    /** Inserts text at the given position. */
    void insert(String text, int position);

    boolean isEditable();

    boolean isHtml();

    void requestFocus();

    void setCaretPosition(int position);

    void setDocumentText(String document);

    void setEditable(boolean editable);

    void setEnabled(boolean enabled);

    void setGuiController(IEditorGUIController guiController);

    void setName(String name);

    void setText(String text);

    void setToolBarVisible(boolean visible);

    void setType(int type);
}
