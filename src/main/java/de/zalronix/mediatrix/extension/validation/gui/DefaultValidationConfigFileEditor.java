/*
 * Plain-text fallback editor: the bytes are shown in a JTextArea and read back from it, both
 * converted with the platform default charset. It has no menu bar and ignores the locale.
 */
package de.zalronix.mediatrix.extension.validation.gui;

import de.zalronix.validation.editor.ValidationResourceEditor;

import java.util.Locale;

import javax.swing.JComponent;
import javax.swing.JMenuBar;
import javax.swing.JTextArea;

public class DefaultValidationConfigFileEditor implements ValidationResourceEditor
{
	private final JTextArea textArea = new JTextArea();

	
	@Override
	public void setData(byte[] data)
	{
		this.textArea.setText(data != null ? new String(data) : "");
		// Puts the caret at the start so the view opens at the top of the text.
		this.textArea.setCaretPosition(0);
	}

	@Override
	public byte[] getData()
	{
		return this.textArea.getText().getBytes();
	}
	
	@Override
	public JComponent getEditorComponent()
	{
		return this.textArea;
	}
	
	@Override
	public void setEditable(boolean editable)
	{
		this.textArea.setEditable(editable);
	}

	@Override
	public JMenuBar getMenuBar()
	{
		return null;
	}

	@Override
	public void setLocale(Locale locale)
	{
	}
}
