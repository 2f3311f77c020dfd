/*
 * Edits config text as key-value properties. setText parses the text into a Properties object and
 * builds a new PropertyEditorPanel from it, and getText writes the panel's properties back as
 * properties-file text. setText must run before getText, getEditorComponent or setEditable,
 * because the panel field stays null until then.
 */
package de.zalronix.mediatrix.extension.validation.gui;

import de.zalronix.mediatrix.extension.validation.interfaces.IValidationConfigFileEditor;
import de.zalronix.mediatrix.modules.tools.logger.Log;
import de.zalronix.ocr.view.PropertyEditorPanel;

import java.io.StringReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Properties;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Properties editor for validation config files, based on a
 * {@link PropertyEditorPanel}.
 */
public class DefaultPropertiesEditor extends JPanel implements IValidationConfigFileEditor
{
	private static final long serialVersionUID = 1L;

	
	private PropertyEditorPanel propertyEditorPanel;
	
	
	@Override
	public void setText(String text)
	{
		Properties properties = new Properties();
		// Properties.load(Reader) reads the characters directly, so no charset conversion occurs.
		StringReader reader = new StringReader(text);
		try {
			properties.load(reader);
		}
		catch (IOException ex) {
			Log.exception(ex);
		}
		// Each call replaces the panel, so a component fetched earlier from getEditorComponent is
		// no longer the one being edited.
		propertyEditorPanel = new PropertyEditorPanel(properties);
	}

	@Override
	public String getText()
	{
		Properties properties = propertyEditorPanel.getProperties(true);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			properties.store(baos, "");
			return baos.toString();
		}
		catch (IOException ex) {
			Log.exception(ex);
			return "";
		}
	}

	@Override
	public JComponent getEditorComponent()
	{
		return propertyEditorPanel;
	}
	
	@Override
	public void setEditable(boolean editable)
	{
		propertyEditorPanel.setEnabled(editable);
	}
}
