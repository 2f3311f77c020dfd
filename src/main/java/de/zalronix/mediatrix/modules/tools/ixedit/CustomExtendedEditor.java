/*
 * Adapter that lets ExtendedEditor be used through the DefaultCustomEditorContainer interface. The
 * constructor hands the instance from ExtendedEditor.getInstance() to the superclass, reads it
 * back from mainpanel and sets its text pane as the container's editor. After that, nearly every
 * method forwards to base_editor or to its text pane. It reports the name classic and non-HTML
 * content.
 */
package de.zalronix.mediatrix.modules.tools.ixedit;

import de.zalronix.layout.api.ILayout;
import de.zalronix.mediatrix.api.factories.decorators.DefaultCustomEditorContainer;
import de.zalronix.mediatrix.api.interfaces.IPrintListener;
import de.zalronix.mediatrix.api.interfaces.IUserProfil;
import de.zalronix.mediatrix.api.interfaces.spellchecker.ISpellCheckerDictionary;
import de.zalronix.mediatrix.client.util.Misc;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.Locale;
import java.util.Map;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.text.Document;

public class CustomExtendedEditor extends DefaultCustomEditorContainer implements
		ActionListener {

	/**
	 * The same object the superclass holds in mainpanel; it is set once in the constructor.
	 */
	private final ExtendedEditor base_editor;

	public CustomExtendedEditor(Locale locale, JFrame parent,
			IPrintListener printListener, IUserProfil userProfil, File dict,
			ILayout layout) {
		super(ExtendedEditor.getInstance(), locale, parent, printListener,
				userProfil, dict, layout);
		// The cast relies on the superclass storing the editor passed to super in mainpanel.
		base_editor = (ExtendedEditor)super.mainpanel;
		// The cast assumes getTextPane returns a JEditorPane subtype.
		super.setEditor((JEditorPane)base_editor.getTextPane());
	}

	public void setEditable(boolean b) {
		base_editor.setEditable(b);
	}

	/**
	 * Same as setText(text, false).
	 */
	public void setText(String text) {
		base_editor.setText(text, false);
	}

	public void setText(String text, boolean plainText) {
		base_editor.setText(text, plainText);
	}

	public void setText(String text, int caretPos) {
		base_editor.setText(text, caretPos);
	}

	/**
	 * Sets the enabled and editable state together to the same value.
	 */
	public void enableElements(boolean b) {
		base_editor.setEnabled(b);
		base_editor.setEditable(b);
	}

	public void keyReleased(KeyEvent e) {
		// the Enter key is deliberately ignored
		if (e.getKeyCode() == KeyEvent.VK_ENTER) {
		}
	}

	public String getName() {
		return "classic";
	}

	public boolean isHtml() {
		return false;
	}

	public void mouseClicked(MouseEvent e) {
		super.mouseClicked(e);
	}

	public void mouseReleased(MouseEvent e) {
		super.mouseReleased(e);
	}

	public boolean isEditable() {
		return base_editor.isEditable();
	}

	public boolean isEnabled() {
		return base_editor.isEnabled();
	}

	public void actionPerformed(ActionEvent e) {

	}

	public void actionPerformedComponent(ActionEvent e, Component component) {

	}

	/**
	 * Same as insert(insert, caret, false).
	 */
	public void insert(String insert, int caret) {
		base_editor.insert(insert, caret, false);
	}

	public void insert(String insert, int caret, boolean plainText) {
		base_editor.insert(insert, caret, plainText);
	}

	public void initFont(boolean b) {
		base_editor.getTextPane().initFont(b);
	}

	public Document getDocument() {
		return base_editor.getTextPane().getDocument();
	}
	
	public void setDisabledTextColor(Color c) {
	  base_editor.getTextPane().setDisabledTextColor(c);
	}

	public void setDocumentText(String sText) {
		base_editor.getTextPane().setText(sText);
	}

	/**
	 * Returns the same text pane text as getRawText.
	 */
	public String getDocumentText() {
		return base_editor.getTextPane().getText();
	}

	public JEditorPane getEditorPane() {
		return (JEditorPane) base_editor.getTextPane();
	}

	public void setFloatit(boolean b) {
		base_editor.setFloatit(b);
	}

	/**
	 * Reads the static ExtendedEditor.FLOATIT instead of asking base_editor, so the value belongs
	 * to the class, not to this instance.
	 */
	public boolean isFloatit() {
		return ExtendedEditor.FLOATIT;
	}

	/**
	 * Superclass language setup runs first, then the text pane gets the value of Misc.isCanAdd()
	 * through canAdd.
	 */
	public void initLanguage(int language) {
		super.initLanguage(language);
		base_editor.getTextPane().canAdd(Misc.isCanAdd());
	}

	/**
	 * Raw text comes straight from the text pane, while getText goes through base_editor's own
	 * getText.
	 */
	public String getRawText() {
		return base_editor.getTextPane().getText();
	}

	public String getText() {
		return base_editor.getText();
	}

	public void replaceFirst(String fromword, String toword) {
		base_editor.replaceFirst(fromword, toword);
	}

	public void replaceAll(String fromword, String toword) {
		base_editor.replaceAll(fromword, toword);
	}

	public void replace(int from, int to, String replacement) {
		base_editor.replace(from, to, replacement);
	}

	public JPanel getMainPanel() {
		return base_editor.getMainPanel();
	}
	
	public void setCaretPosition(int i){
		base_editor.setCaretPosition(i);
	}

	public void setSelectionStart(int index){
		base_editor.getTextPane().setSelectionStart(index);
	}

	public void setSelectionEnd(int index){
		base_editor.getTextPane().setSelectionEnd(index);
	}
	
	public ISpellCheckerDictionary getUserDictionary() {
		return base_editor.getTextPane().getUserDictionary();
	}
	
	public ISpellCheckerDictionary getSystemDictionary() {
		return base_editor.getTextPane().getSystemDictionary();
	}

  public Map getButtons() {
    return base_editor.getButtons();
  }
  
	public void setToolBarVisible(boolean b){
		base_editor.setToolBarVisible(b);
	}
  
  public void setParent(Container parent){
    base_editor.setParent(parent);
  }
}
