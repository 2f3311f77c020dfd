/*
 * Builds a tab page that shows a subproject's Twitter social accounts in a table, sorted by
 * position, with insert and delete buttons underneath. Call order matters: the constructor only
 * records an id, and init(subproject) builds the components and loads the accounts.
 * disableElements, enableElements and datatransfer touch those components and the model, so they
 * need init to have run first. The table starts disabled. While enabled, a right click opens an
 * insert/delete popup and the arrow keys move the selected row. The insert and delete actions,
 * from both the buttons and the popup, all go through actionPerformed. datatransfer writes the
 * table's rows back through the same social channel factory that loaded them.
 */
package de.zalronix.mediatrix.twitter;

import de.zalronix.mediatrix.api.factories.SocialChannelFactory;
import de.zalronix.mediatrix.api.interfaces.channel.social.AbstractSocialChannelPage;
import de.zalronix.mediatrix.client.util.Misc;
import de.zalronix.mediatrix.data.Subproject;
import de.zalronix.mediatrix.data.channel.social.SocialAccount;
import de.zalronix.mediatrix.twitter.extension.ClientTwitter;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.TableColumnModel;

public class SubprojectTwitter extends AbstractSocialChannelPage implements KeyListener, ActionListener, MouseListener {
	
	private static final long serialVersionUID = 1L;
	
	private JScrollPane jScrollPane = null;
	private JTable jTable = null;
	private JPanel jPanel = null;
	private JButton jEnableButton = null;
	private JButton jbDisable = null;
	private TwitterTableModel model = null;
	private JButton jbInsert = null;
	private JButton jbDelete = null;
	
	private JPopupMenu popup = null;
	/**
	 * Starts as the constructor argument and is replaced by the subproject's own id in init, just
	 * before the accounts are loaded.
	 */
	private int subprojectId = 0;
	
	public SubprojectTwitter(int subprojectId) {
		this.subprojectId = subprojectId;
	}

	/**
	 * The scroll pane (row 0) takes all extra space through weight 1.0, and the button panel (row
	 * 1) keeps its preferred height. Getting the scroll pane also creates jTable, which is why
	 * jTable is non-null when the model is set below.
	 */
	private void initialize() throws Exception {

		GridBagConstraints gridBagConstraints5 = new GridBagConstraints();
		gridBagConstraints5.weighty = 0;
		gridBagConstraints5.fill = GridBagConstraints.BOTH;
		gridBagConstraints5.weightx = 0.0;
		gridBagConstraints5.gridx = 0;
		gridBagConstraints5.gridy = 1;
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.weighty = 1.0;
		gridBagConstraints.gridwidth = 1;
		gridBagConstraints.gridx = 0;
		this.setSize(487, 224);
		this.setLayout(new GridBagLayout());
		this.add(getJScrollPane(), gridBagConstraints);
		this.add(getJPanel(), gridBagConstraints5);
		
		Map<String, SocialAccount> daten = SocialChannelFactory.getCInstance(ClientTwitter.TYPE).load(subprojectId);
		List<SocialAccount> list = new ArrayList<SocialAccount>(daten.values());
		// Ascending position order makes the table rows follow the stored positions. For example,
		// positions 5, 1, 3 are shown as 1, 3, 5.
		Collections.sort(list, new AccountCompare());

		model = new TwitterTableModel(list);
		jTable.setModel(model);
		jScrollPane.addMouseListener(this);
		jTable.addMouseListener(this);
		
		// Columns 0 to 8 are sized by index. getColumn throws if the model has fewer than nine
		// columns.
		TableColumnModel tm = jTable.getColumnModel();
		tm.getColumn(0).setMaxWidth(40);
		tm.getColumn(1).setMinWidth(50);
		tm.getColumn(2).setMinWidth(50);
		tm.getColumn(3).setMinWidth(50);
		tm.getColumn(4).setMinWidth(100);
		tm.getColumn(5).setMinWidth(100);
		tm.getColumn(6).setMinWidth(100);
		tm.getColumn(7).setMinWidth(100);
		tm.getColumn(8).setMaxWidth(60);
				
	}


	/**
	 * Orders accounts by their position.
	 */
	private static class AccountCompare implements Comparator {
		/**
		 * Compares positions directly instead of subtracting them. For example, positions 3 and 5
		 * give -1, and equal positions give 0. The casts throw ClassCastException for anything
		 * that is not a SocialAccount.
		 */
		@Override
		public int compare(Object o1, Object o2) {
			SocialAccount a1 = (SocialAccount)o1;
			SocialAccount a2 = (SocialAccount)o2;
			if (a1.getPosition() > a2.getPosition()) return 1;
			if (a1.getPosition() < a2.getPosition()) return -1;
			return 0;
		}
	}

	/**
	 * This method initializes jScrollPane	
	 * 	
	 * @return javax.swing.JScrollPane	
	 */
	private JScrollPane getJScrollPane() {
		if (jScrollPane == null) {
			jScrollPane = new JScrollPane();
			jScrollPane.setViewportView(getJTable());
		}
		return jScrollPane;
	}
	/**
	 * This method initializes jTable	
	 * 	
	 * @return javax.swing.JTable	
	 */
	private JTable getJTable() {
		// The table is created disabled, so nothing can be edited until enableElements or an
		// "enable" action turns it on. The key listener drives row reordering.
		if (jTable == null) {
			jTable = new JTable();
			jTable.addKeyListener(this);
			jTable.setEnabled(false);
		}
		return jTable;
	}
	/**
	 * This method initializes jPanel	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getJPanel() {
		if (jPanel == null) {
			GridBagConstraints gridBagConstraints4 = new GridBagConstraints();
			gridBagConstraints4.gridx = 5;
			gridBagConstraints4.gridy = 0;
			GridBagConstraints gridBagConstraints3 = new GridBagConstraints();
			gridBagConstraints3.gridx = 4;
			gridBagConstraints3.gridy = 0;
			GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
			gridBagConstraints2.gridx = 3;
			gridBagConstraints2.gridy = 0;
			GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
			gridBagConstraints1.gridx = 2;
			gridBagConstraints1.gridy = 0;
			jPanel = new JPanel();
			jPanel.setLayout(new GridBagLayout());
			// Insert goes in column 0 and delete in column 1, both anchored left with a 5-pixel
			// gap on the right.
			jPanel.add(getJbInsert(), new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,0,0,5), 0, 0));
			jPanel.add(getJbDelete(), new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,0,0,5), 0, 0));		
		}
		return jPanel;
	}

	/**
	 * This method initializes jButton	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getJButton() {
		// Fires the "enable" action command. In actionPerformed that command only switches the
		// table on, not the buttons.
		if (jEnableButton == null) {
			jEnableButton = new JButton();
			jEnableButton.setText("enable");
			jEnableButton.setActionCommand("enable");
			jEnableButton.addActionListener(this);
		}
		return jEnableButton;
	}

	/**
	 * This method initializes jbDisable	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getJbDisable() {
		if (jbDisable == null) {
			jbDisable = new JButton();
			jbDisable.setText("disable");
			jbDisable.setActionCommand("disable");
			jbDisable.addActionListener(this);
		}
		return jbDisable;
	}

	/**
	 * This method initializes jbInsert	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getJbInsert() {
		if (jbInsert == null) {
			jbInsert = new JButton();
			jbInsert.setText(Messages.getString("SubprojectTwitter.TX10")); //$NON-NLS-1$
			jbInsert.setActionCommand("insert");
			jbInsert.addActionListener(this);
		}
		return jbInsert;
	}

	/**
	 * This method initializes jbDelete	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getJbDelete() {
		if (jbDelete == null) {
			jbDelete = new JButton();
			jbDelete.setText(Messages.getString("SubprojectTwitter.TX11")); //$NON-NLS-1$
			jbDelete.setActionCommand("delete");
			jbDelete.addActionListener(this);
		}
		return jbDelete;
	}



	@Override
	public void keyPressed(KeyEvent e) {
		// Down asks the model to move the selected row to the next index, and Up to the previous
		// one. With no selection, getSelectedRow is -1 and that value is passed on, so bounds
		// checking is left to verschiebeZeile.
		if (e.getKeyCode() == KeyEvent.VK_DOWN) model.verschiebeZeile(jTable.getSelectedRow(), jTable.getSelectedRow()+1);
		else if (e.getKeyCode() == KeyEvent.VK_UP) model.verschiebeZeile(jTable.getSelectedRow(), jTable.getSelectedRow()-1);		
	}

	@Override
	public void keyReleased(KeyEvent e) {
	}

	@Override
	public void keyTyped(KeyEvent e) {
	}

	/**
	 * Stores the model rows under the id of the subproject passed in, not under subprojectId. A
	 * null subproject stores nothing.
	 */
	public void datatransfer(Subproject dat) throws Exception {	
		if (dat != null) {
			SocialChannelFactory.getCInstance(ClientTwitter.TYPE).store(dat.getId(), model.getData());
		}
	}

	/**
	 * jTable, jbInsert and jbDelete are created only by init, so calling this earlier throws
	 * NullPointerException.
	 */
	public void disableElements() {
		jTable.setEnabled(false);
		jbInsert.setEnabled(false);
		jbDelete.setEnabled(false);
	}

	public void enableElements() {
		jTable.setEnabled(true);
		jbInsert.setEnabled(true);
		jbDelete.setEnabled(true);			
	}	


	/**
	 * A new popup is built on each call, and only while the table is enabled. Its items reuse the
	 * buttons' action commands, so actionPerformed handles both sources the same way.
	 */
	private void createPopup(MouseEvent e) {
		if (jTable.isEnabled()) {
			popup = new JPopupMenu();
			JMenuItem loesch = new JMenuItem(Messages.getString("SubprojectTwitter.TX11")); //$NON-NLS-1$
			loesch.setActionCommand("delete");
			loesch.addActionListener(this);
			JMenuItem einfuegen = new JMenuItem(Messages.getString("SubprojectTwitter.TX10")); //$NON-NLS-1$
			einfuegen.setActionCommand("insert");
			einfuegen.addActionListener(this);

			popup.add(einfuegen);
			popup.add(loesch);

			Misc.showPopup(popup, e.getComponent(), e.getX(), e.getY());
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		String action = e.getActionCommand();

		// Commands are matched ignoring case.
		if (action.equalsIgnoreCase("enable")) jTable.setEnabled(true); //$NON-NLS-1$
		else if (action.equalsIgnoreCase("disable")) jTable.setEnabled(false); //$NON-NLS-1$
		else if (action.equalsIgnoreCase("insert")) {
			// With no selection, the insert index is the last row. For example, 4 rows give 3, and
			// an empty table gives -1. A selected row takes precedence over this default.
			int row = model.getRowCount()-1;
			if (jTable.getSelectedRow() > -1) row = jTable.getSelectedRow();
			model.einfuegen(row);
		}
		else if (action.equalsIgnoreCase("delete")) model.delete(jTable.getSelectedRow());

	}


	@Override
	public void mouseClicked(MouseEvent arg0) {

	}


	@Override
	public void mouseEntered(MouseEvent arg0) {

	}


	@Override
	public void mouseExited(MouseEvent arg0) {

	}


	@Override
	public void mousePressed(MouseEvent e) {
		// Selects the row under the pointer before the popup appears, so insert and delete from
		// the popup act on that row.
		if (e.getButton() == MouseEvent.BUTTON3 && jTable.isEnabled()) {
			Point p = e.getPoint();
			int row = jTable.rowAtPoint(p);
			ListSelectionModel m = jTable.getSelectionModel();
			m.setSelectionInterval(row, row);
			createPopup(e);
		}	
	}


	@Override
	public void mouseReleased(MouseEvent arg0) {

	}


	/**
	 * A null subproject leaves the page unbuilt.
	 */
	public void init(Subproject subproject) throws Exception {
		if (subproject != null) {
			this.subprojectId = subproject.getId();
			initialize();
		}	
	}
	
	/**
	 * The tab title is fixed text, not a Messages lookup.
	 */
	public String getTabName() {return "Twitter";}
}
