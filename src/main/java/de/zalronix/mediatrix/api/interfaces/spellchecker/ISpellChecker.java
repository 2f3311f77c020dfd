/*
 * Declares a spell-checking text component by the Swing text-pane methods its callers need
 * (listeners, caret, selection, text, documents, focus and appearance), plus spell-check parts:
 * popup actions, font setup, the add-word switch and two dictionaries.
 */
package de.zalronix.mediatrix.api.interfaces.spellchecker;

import java.awt.Color;
import java.awt.Container;
import java.awt.Insets;
import java.awt.event.InputMethodListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.event.CaretListener;
import javax.swing.text.Document;
import javax.swing.text.StyledDocument;

/** A text pane that checks the spelling of its text; it keeps the text pane's own methods that the editor uses. */
public interface ISpellChecker {

    void addCaretListener(CaretListener listener);

    void addInputMethodListener(InputMethodListener listener);

    void addKeyListener(KeyListener listener);

    void addMouseListener(MouseListener listener);

    /**
     * Popup actions are added and removed one at a time, and getPopupActions returns them as a raw
     * Vector.
     */
    void addPopupAction(Action action);

    void removePopupAction(Action action);

    Vector getPopupActions();

    int getCaretPosition();

    void setCaretPosition(int position);

    /**
     * getDocument returns a plain Document and getStyledDocument a StyledDocument, but only the
     * styled one has a setter.
     */
    Document getDocument();

    StyledDocument getStyledDocument();

    void setStyledDocument(StyledDocument doc);

    String getName();

    void setName(String name);

    int getSelectionStart();

    void setSelectionStart(int selectionStart);

    int getSelectionEnd();

    void setSelectionEnd(int selectionEnd);

    String getText();

    void setText(String text);

    void requestFocus();

    void setDisabledTextColor(Color color);

    void setEditable(boolean editable);

    void setMargin(Insets margin);

    void initFont(boolean includeDocument);

    /** Allows or forbids adding words to the user dictionary. */
    void canAdd(boolean canAdd);

    /**
     * The system and user dictionaries come back as separate ISpellCheckerDictionary objects, and
     * that interface declares no methods, so callers need the implementing type to do more than
     * hold or pass them.
     */
    ISpellCheckerDictionary getSystemDictionary();

    ISpellCheckerDictionary getUserDictionary();

    void setParent(Container parent);
}
