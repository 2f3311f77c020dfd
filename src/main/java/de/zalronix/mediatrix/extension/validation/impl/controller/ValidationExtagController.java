package de.zalronix.mediatrix.extension.validation.impl.controller;

import de.zalronix.contex.dba.TransactionException;
import de.zalronix.contex.dbo.adminstration.Contex_master;
import de.zalronix.mediatrix.extension.validation.impl.model.ValidationExtagModel;
import de.zalronix.mediatrix.extension.validation.impl.view.ValidationExtagView;
import de.zalronix.validation.editor.ValidationResourceEditor;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.Properties;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComponent;
import javax.swing.JMenuBar;

import org.apache.log4j.Logger;

/**
 * Controller to generate view for validation extags of Mediatrix Designer. it
 * follows MVC Approach
 */
public class ValidationExtagController implements ValidationResourceEditor {

	ValidationExtagView view;
	ValidationExtagModel model;
	private final static Logger logger = Logger.getLogger(ValidationExtagController.class);

	public ValidationExtagController() {
	}

	/**
	 * Set Properties to the view
	 * 
	 * @param utf8Bytes
	 */
	public void setData(byte[] utf8Bytes) {
		view = new ValidationExtagView();
		model = new ValidationExtagModel(utf8Bytes);
		// Set MasterCombobox list with the values from Model
		view.setData(model.getValue("mastername"), model.getValue("treename"));
		// The listener is attached after the preselection, so restoring saved data does not fire
		// it and rebuild the tree list without the saved tree.
		view.setMasterItemListener(new MasterItemListener());
	}

	/**
	 * get Properties from view
	 * 
	 * @return array of byte after serialization
	 */
	public byte[] getData() {
		// New object of Properties
		Properties props = new Properties();

		// setData must have run first, since view is created there.
		view.getPanelData(props);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// The output includes a header comment line and a timestamp line.
			props.store(out, "");
			out.close();
			return out.toByteArray();
		} catch (IOException e) {
			logger.fatal(e);
		}

		// Returned only when storing failed.
		return null;
	}

	public JMenuBar getMenuBar() {

		return null;
	}

	public JComponent getEditorComponent() {
		return view.getView();
	}

	/**
	 * enable /disable view if the extags are not editable;
	 * 
	 * @see de.zalronix.validation.editor.ValidationResourceEditor#setEditable(boolean)
	 */
	@Override
	public void setEditable(boolean editable) {
		view.setEnabled(editable);
	}

	class MasterItemListener implements ItemListener {
		@Override
		public void itemStateChanged(ItemEvent e) {
			// Only SELECTED events are handled, so the DESELECTED event for the previous master
			// does not rebuild the list a second time.
			if (e.getStateChange() == ItemEvent.SELECTED) {
				try {
					if (e.getItem() instanceof Contex_master) {
						Contex_master item = (Contex_master) e.getItem();
						view.setTreeModel(item, null);
					} else {
						// The blank first entry, or any other non-master item, empties the tree
						// list.
						view.getTreeCb().setModel(new DefaultComboBoxModel());
					}
				} catch (TransactionException e1) {

					logger.fatal(e1);
					view.getTreeCb().setModel(new DefaultComboBoxModel());
				}
			}

		}
	}

	@Override
	public void setLocale(Locale l) {

	}

}
