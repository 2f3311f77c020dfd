/*
 * Swing panel with two combo boxes for picking a master and one of that master's extag trees, both
 * fed by an IManagedServer looked up when the view is created. The constructor fills the master
 * list behind a blank first entry. setData selects a master by name, then loads that master's tree
 * titles and selects one by title. getPanelData writes the current choices back under "mastername"
 * and "treename". The view does not refresh the trees by itself when the master changes; a
 * listener registered through setMasterItemListener has to call setTreeModel or clear treeCb.
 */
package de.zalronix.mediatrix.extension.validation.impl.view;

import de.zalronix.contex.data.extag.ExtagTreeDescriptor;
import de.zalronix.contex.dba.TransactionException;
import de.zalronix.contex.dbo.adminstration.Contex_master;
import de.zalronix.contex.interfaces.management.IManagedServer;
import de.zalronix.contex.service.ContexServiceLocator;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.apache.log4j.Logger;

/**
 * View for validation extag configuration controller
 */
public class ValidationExtagView {

	private static final Logger logger = Logger.getLogger(ValidationExtagView.class);

	/**
	 * Field initialisers run before the constructor body, so service is already set when initGUI
	 * uses it.
	 */
	IManagedServer service = (IManagedServer) ContexServiceLocator.getInstance().getService(IManagedServer.class);
	JPanel panel;
	final JComboBox<Object> masterCb;
	final JComboBox<Object> treeCb;

	public ValidationExtagView() {
		panel = new JPanel();
		masterCb = new JComboBox<Object>();
		treeCb = new JComboBox<Object>();
		initGUI();

	}

	/**
	 * Any exception is only logged; an unknown or null master leaves the tree list empty.
	 */
	public void setData(String master, String tree) {
		try {
			Contex_master selectedItem = getAndSetMasterForTree(master);

			if (selectedItem != null) {
				setTreeModel(selectedItem, tree);
			}

		} catch (Exception e) {
			logger.fatal(e);
		}

	}

	/**
	 * Only Contex_master entries are compared, so the blank placeholder is skipped; the first
	 * entry whose name matches is selected.
	 */
	private Contex_master getAndSetMasterForTree(String master) {
		if (master != null) {
			for (int i = 0; i < masterCb.getItemCount(); i++) {
				if (masterCb.getItemAt(i) instanceof Contex_master) {
					Contex_master element = (Contex_master) masterCb.getItemAt(i);
					if (element.getName().equals(master)) {
						masterCb.setSelectedItem(element);
						return element;

					}
				}
			}
		}

		return null;
	}

	public void setTreeModel(Contex_master selectedItem, String tree) throws TransactionException {
		// Each call replaces the tree model completely with the titles of the given master's
		// trees.
		Object[] extagTrees = service.getExtagTrees(selectedItem.getId()).toArray();
		treeCb.setModel(new DefaultComboBoxModel(getNamesofTrees(extagTrees)));
		if (tree != null) {
			for (int i = 0; i < treeCb.getItemCount(); i++) {
				// Items are the String titles built by getNamesofTrees, so this cast holds for
				// models set here.
				String element = (String) treeCb.getItemAt(i);
				if (element.equals(tree)) {
					treeCb.setSelectedItem(element);
					break;
				}
			}
		}

	}

	/**
	 * Get String titles from ExtagTreeDescriptor
	 * 
	 * @param extagTrees
	 * @return the titles of the given trees
	 */
	private Object[] getNamesofTrees(Object[] extagTrees) {
		List<String> result = new ArrayList<String>();
		for (Object exTag : extagTrees) {
			// Assumes every element the service returns is an ExtagTreeDescriptor; any other type
			// throws ClassCastException.
			result.add(((ExtagTreeDescriptor) exTag).getTitle());
		}
		return result.toArray();
	}

	private void initGUI() {
		try {
			DefaultComboBoxModel aModel = new DefaultComboBoxModel(service.getMasterList().toArray());
			// The blank entry at index 0 stands for "no master"; if loading fails, it is the only
			// entry.
			aModel.insertElementAt("", 0);
			masterCb.setModel(aModel);

		} catch (Exception e) {
			logger.fatal(e);
			masterCb.setModel(new DefaultComboBoxModel(new Object[] { "" }));
		}
		masterCb.setSelectedIndex(0);
		treeCb.setModel(new DefaultComboBoxModel());

		// Add master to panel JCombobox
		panel.setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();

		c.fill = GridBagConstraints.HORIZONTAL;

		c.gridx = 0;
		c.gridy = 0;
		panel.add(new JLabel("Master "), c);

		c.gridx = 1;
		c.gridy = 0;
		// Fixes the width at 250 pixels and keeps the default height.
		masterCb.setPreferredSize(new Dimension(250, (int) masterCb.getPreferredSize().getHeight()));
		panel.add(masterCb, c);

		c.gridx = 0;
		c.gridy = 1;
		panel.add(new JLabel("EX Tag Tree "), c);

		c.gridx = 1;
		c.gridy = 1;
		treeCb.setPreferredSize(new Dimension(250, (int) treeCb.getPreferredSize().getHeight()));
		panel.add(treeCb, c);

	}

	/**
	 * Keys are only written when something is selected, so an empty selection leaves them out of
	 * props; a blank master is never written.
	 */
	public void getPanelData(Properties props) {
		Contex_master selectedMaster = (masterCb.getSelectedItem() instanceof Contex_master) ? (Contex_master) masterCb
			.getSelectedItem() : null;
		if (selectedMaster != null)
			props.put("mastername", selectedMaster.getName());
		String selectedTree = (String) treeCb.getSelectedItem();
		if (selectedTree != null)
			props.put("treename", selectedTree);

	}

	public JComponent getView() {
		return panel;
	}

	/**
	 * Disables both boxes together; the panel itself stays enabled.
	 */
	public void setEnabled(boolean editable) {
		masterCb.setEnabled(editable);
		treeCb.setEnabled(editable);
	}

	public JComboBox<Object> getTreeCb() {
		return treeCb;
	}

	public void setMasterItemListener(ItemListener listener) {
		masterCb.addItemListener(listener);
	}

}
