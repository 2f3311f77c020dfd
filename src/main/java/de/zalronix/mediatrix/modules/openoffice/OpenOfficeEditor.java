/*
 * Adapts an OpenOffice instance to the IEditorContainer contract so the rest of the application
 * can treat it like any other editor panel. The wrapped OpenOffice reference, set once in the
 * constructor, is the only state. Reads of the text (getText, getRawText) go straight to
 * getOOOText, and every write path (setText in its three forms and replace) funnels into the
 * one-argument setText. That method strips HTML or passes plain text on and then calls mxParse.
 * Many other interface methods just return fixed values such as null, false or 0.
 */
package de.zalronix.mediatrix.modules.openoffice;

import de.zalronix.mediatrix.api.interfaces.IEditorContainer;
import de.zalronix.mediatrix.api.interfaces.IEditorGUIController;
import de.zalronix.mediatrix.api.interfaces.IPrintListener;
import de.zalronix.mediatrix.api.interfaces.spellchecker.ISpellCheckerDictionary;
import de.zalronix.utils.HTMLDetection;

import java.awt.Color;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Image;
import java.awt.dnd.DropTarget;
import java.awt.event.KeyListener;
import java.util.Map;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.JToolBar;
import javax.swing.text.Document;

public class OpenOfficeEditor extends JPanel implements IEditorContainer {
    /**
     * Target of all text reads and writes; only setText guards against it being null, while
     * isEnabled, getText and getRawText dereference it directly.
     */
    OpenOffice openOffice = null;

    public OpenOfficeEditor(OpenOffice openOffice) {
        this.openOffice = openOffice;
    }

    public void addKeyListener(KeyListener kl) {
    }

    public void checkWords(boolean recheck) {

    }

    public boolean checked() {
        return false;
    }

    public void enableElements(boolean enable) {

    }

    public Map getButtons() {
        return null;
    }

    public Document getDocument() {
        return null;
    }

    public String getDocumentText() {
        return null;
    }

    public Frame getFrame() {
        return null;
    }

    public JMenuBar getMenuBar() {
        return null;
    }

    public JPanel getMenuPanel() {
        return null;
    }

    public String getName() {
        return null;
    }

    public ISpellCheckerDictionary getSystemDictionary() {
        return null;
    }

    public JTextPane getEditorPane() {
        return null;
    }

    public JToolBar getToolBar() {
        return null;
    }

    public ISpellCheckerDictionary getUserDictionary() {
        return null;
    }

    public void initLanguage(int language) {
    }

    public void insert(String text, int scrollPos) {
    }

    public void insert(String text, int scrollPos, boolean jump2Position) {
    }

    public boolean isEditable() {
        return true;
    }

    /**
     * Enabled state comes from the wrapped OpenOffice, so it tracks that object instead of this
     * panel's own Swing flag.
     */
    public boolean isEnabled() {
        return openOffice.isEnabled();
    }

    public boolean isFloatit() {
        return false;
    }

    public void repaint() {
    }

    public void replaceAll(String word, String replacement) {
        System.err.println(word);
        System.err.println(replacement);
    }

    public void replaceFirst(String word, String replacement) {
    }

    public void requestFocus() {
    }

    public void setDisabledTextColor(Color color) {
    }

    public void setDocumentText(String document) {
    }

    public void setDropTarget(DropTarget dt) {
    }

    public void setEditable(boolean editable) {
    }

    public void setEnabled(boolean enabled) {
    }

    public void setFloatit(boolean floatit) {
    }

    public void setLineWrap(boolean wrap) {
    }

    public void setName(String name) {
    }

    public void setParent(Container parent) {
    }

    public boolean setPrintListener(IPrintListener listener) {
        return false;
    }

    public void setRows(int rows) {
    }

    public void setSelectionEnd(int pos) {
    }

    public void setSelectionStart(int pos) {
    }

    public void setToolBarVisible(boolean visible) {
    }

    public void spellClick() {
    }

    public int getCaretPosition() {
        return 0;
    }

    /**
     * Returns the same string as getText, so callers wanting unformatted text get exactly what
     * getOOOText reports.
     */
    public String getRawText() {
        return openOffice.getOOOText();
    }

    public String getText() {
        return openOffice.getOOOText();
    }

    public void initFont(boolean plainText) {
    }

    /**
     * start and end are not used: the whole document is replaced by the replacement string, with
     * the same HTML handling as setText.
     */
    public void replace(int start, int end, String replacement) {
        setText(replacement);
    }

    public void revalidate() {
    }

    public void setCaretPosition(int position) {
    }

    /**
     * Two paths: HTML input (per HTMLDetection) is stripped and written without calling mxParse,
     * while plain input is written unchanged and then handed, with the current question, to
     * mxParse. With a null openOffice the call has no effect.
     */
    public void setText(String text) {
        if (openOffice != null) {
            if (HTMLDetection.isHTML(text)) {
                openOffice.setOOOText(HTMLDetection.clearHTML(text), true);
            } else {
                openOffice.setOOOText(text, true);
                openOffice.mxParse(openOffice.getQuestion(), text);
            }
        }
    }

    /**
     * plainText is ignored; HTML detection in setText decides the handling instead.
     */
    public void setText(String text, boolean plainText) {
        setText(text);
    }


    public void addPopupAction(Action action) {
    }

    public Vector getPopupActions() {
        return null;
    }

    public void removePopupAction(Action action) {
    }

    public void setGuiController(IEditorGUIController guiController) {
    }

    public void setType(int type) {
    }

    public boolean isHtml() {
        return false;
    }

    /**
     * The panel itself is the component callers embed.
     */
    public JComponent getMainPanel() {
        return this;
    }

    /**
     * The int argument is ignored; behaves exactly like setText(text).
     */
    public void setText(String text, int dummy) {
        setText(text);
    }

    public void startRollbackpoint() {
    }

    public void stopRollbackPoint() {
    }

    public void setHtmlEditActionEnabled(boolean isEnabled) {
    }

    public void addComponent(int position) {
    }

    public Image getEmbeddedImage(String source) {
        return null;
    }


}
