/*
 * Subproject settings page that lists one subproject's Facebook accounts in a table backed by
 * FacebookTableModel. initialize, reached from the two-argument constructor or from init, lays out
 * the table and an insert/delete bar, loads the accounts through the client social channel and
 * sorts them by position. Rows then change through the buttons, a right-click popup and the
 * Up/Down keys, all acting on the selected row. datatransfer stores the model's list for a
 * subproject. The table starts disabled; enableElements and disableElements switch it and both
 * buttons together.
 */
package de.zalronix.mediatrix.facebook;

import de.zalronix.mediatrix.api.factories.SocialChannelFactory;
import de.zalronix.mediatrix.api.interfaces.channel.social.AbstractSocialChannelPage;
import de.zalronix.mediatrix.client.util.Misc;
import de.zalronix.mediatrix.data.Subproject;
import de.zalronix.mediatrix.data.channel.social.SocialAccount;
import de.zalronix.mediatrix.facebook.extension.ClientFacebook;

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
import javax.swing.tree.DefaultMutableTreeNode;

/**
*
* @see de.zalronix.mediatrix.facebook.extension.ServerFacebook
*/
public class SubprojectFacebook extends AbstractSocialChannelPage implements KeyListener,
		ActionListener, MouseListener {

	private static final long serialVersionUID = 1L;

	private JScrollPane jScrollPane = null;

	private JTable jTable = null;

	private JPanel jPanel = null;

	private JButton jEnableButton = null;

	private JButton jbDisable = null;

	private FacebookTableModel model = null;

	private JButton jbInsert = null;

	private JButton jbDelete = null;

	private JPopupMenu popup = null;

	/**
	 * Subproject whose accounts are loaded; initialize reads its id, and init skips null so this
	 * is set first.
	 */
	private Subproject dat = null;

	/**
	 * Builds nothing; the UI and the model exist only after init.
	 */
	public SubprojectFacebook() {
		super();
	}

	/**
	 * Builds the UI and loads the accounts of subproject right away.
	 */
	public SubprojectFacebook(Subproject subproject, DefaultMutableTreeNode tmpnode) throws Exception {
		super();
		dat = subproject;
		this.initialize();
	}

	/**
	 * This method initializes this
	 */
	private void initialize() throws Exception {
		// The scroll pane in row 0 takes all spare space, while the button bar in row 1 has no
		// weight and gets no extra height.
		GridBagConstraints gridBagConstraints5 = new GridBagConstraints();
		gridBagConstraints5.weighty = 0.0;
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

		// Accounts arrive in a map; copying the values and sorting them by stored position fixes
		// the row order.
		Map<String, SocialAccount> daten = SocialChannelFactory.getCInstance(ClientFacebook.TYPE).load(dat.getId());
		List<SocialAccount> list = new ArrayList<SocialAccount>(daten.values());
		Collections.sort(list, new FacebookCompare());
		model = new FacebookTableModel(list);
		// The model must be set before the widths below, because JTable builds its columns from
		// the model and the ten column indices exist only after this.
		jTable.setModel(model);
		// Listening on the scroll pane as well lets a right-click below the last row open the
		// popup.
		jScrollPane.addMouseListener(this);
		jTable.addMouseListener(this);
		TableColumnModel tm = jTable.getColumnModel();
		// The position and active columns are capped at 40 and 60 pixels; the text columns get
		// minimum widths, 100 pixels for columns 4 to 8.
		tm.getColumn(0).setMaxWidth(40);
		tm.getColumn(1).setMinWidth(50);
		tm.getColumn(2).setMinWidth(50);
		tm.getColumn(3).setMinWidth(50);
		tm.getColumn(4).setMinWidth(100);
		tm.getColumn(5).setMinWidth(100);
		tm.getColumn(6).setMinWidth(100);
		tm.getColumn(7).setMinWidth(100);
		tm.getColumn(8).setMinWidth(100);
		tm.getColumn(9).setMaxWidth(60);

	}
	/**
	 * Orders accounts by ascending position; Integer.compare avoids the overflow that subtracting
	 * positions could cause.
	 */
	private static class FacebookCompare implements Comparator {

		public int compare(Object o1, Object o2) {

			return Integer.compare(((SocialAccount) o1).getPosition(), ((SocialAccount) o2).getPosition());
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
		if (jTable == null) {
			jTable = new JTable();
			jTable.addKeyListener(this);
			// Disabled at creation, so editing and the right-click popup wait for enableElements.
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
			// The bar holds the insert and delete buttons in columns 0 and 1, each with a 5-pixel
			// gap on its right.
			jPanel.add(this.getJbInsert(), new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
					GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 5), 0, 0));
			jPanel.add(this.getJbDelete(), new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
					GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 5), 0, 0));
		}
		return jPanel;
	}

	/**
	 * This method initializes jEnableButton
	 *
	 * @return javax.swing.JButton
	 */
	private JButton getJButton() {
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
			jbInsert.setText(Messages.getString("SubprojectFacebook.TX9")); //$NON-NLS-1$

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
			jbDelete.setText(Messages.getString("SubprojectFacebook.TX10")); //$NON-NLS-1$

			jbDelete.setActionCommand("delete");
			jbDelete.addActionListener(this);

		}
		return jbDelete;
	}

	public void keyPressed(KeyEvent e) {

		if (e.getKeyCode() == KeyEvent.VK_DOWN) {
			// Swaps the selected row with its neighbour, and the model ignores a target outside
			// the table; the selection itself is not moved here.
			model.verschiebeZeile(jTable.getSelectedRow(), jTable.getSelectedRow() + 1);
		} else if (e.getKeyCode() == KeyEvent.VK_UP) {
			model.verschiebeZeile(jTable.getSelectedRow(), jTable.getSelectedRow() - 1);
		}
	}

	public void datatransfer(Subproject dat) throws Exception {
		if (dat != null) {
			// Stores under the subproject passed in, not the field. getData first renumbers
			// positions to 0..n-1, so the saved positions follow the current row order.
			SocialChannelFactory.getCInstance(ClientFacebook.TYPE).store(dat.getId(),
					model.getData());
		}
	}

	public void keyReleased(KeyEvent arg0) {

	}

	public void keyTyped(KeyEvent arg0) {

	}

	/**
	 * disable elements
	 *
	 */
	public void disableElements() {
		jTable.setEnabled(false);
		jbInsert.setEnabled(false);
		jbDelete.setEnabled(false);
	}

	/**
	 * enable elements
	 *
	 */
	public void enableElements() {
		jTable.setEnabled(true);
		jbInsert.setEnabled(true);
		jbDelete.setEnabled(true);
	}

	private void createPopup(MouseEvent e) {
		// A fresh popup is built on each right-click; its items reuse the button commands, so both
		// paths run the same actionPerformed branches.
		if (jTable.isEnabled()) {
			popup = new JPopupMenu();

			// ****** MENUPUNKT entfernen
			JMenuItem loesch = new JMenuItem(Messages.getString("SubprojectFacebook.TX10")); //$NON-NLS-1$
			loesch.setActionCommand("delete"); //$NON-NLS-1$
			loesch.addActionListener(this);

			JMenuItem einfuegen = new JMenuItem(Messages.getString("SubprojectFacebook.TX9")); //$NON-NLS-1$
			einfuegen.setActionCommand("insert"); //$NON-NLS-1$
			einfuegen.addActionListener(this);

			popup.add(einfuegen);
			popup.add(loesch);

			Misc.showPopup(popup, e.getComponent(), e.getX(), e.getY());
		}
	}

	public void actionPerformed(ActionEvent e) {
		String action = e.getActionCommand();

		// Commands are compared ignoring case.
		if (action.equalsIgnoreCase("enable")) {
			jTable.setEnabled(true);
		} else if (action.equalsIgnoreCase("disable")) {
			jTable.setEnabled(false);
		} else if (action.equalsIgnoreCase("insert")) {

			// Without a selection, row is the last index and the new account is appended; with a
			// selection it goes just below the selected row. On an empty table row is -1, so the
			// account becomes the first row.
			int row = model.getRowCount() - 1;
			if (jTable.getSelectedRow() > -1) {
				row = jTable.getSelectedRow();
			}
			model.einfuegen(row);

		} else if (action.equalsIgnoreCase("delete")) {
			// getSelectedRow returns -1 when nothing is selected, which makes the model delete the
			// last row.
			model.delete(jTable.getSelectedRow());
		}
	}

	private void createTokensPanel() {
	}

	public void mouseClicked(MouseEvent arg0) {

	}

	public void mouseEntered(MouseEvent arg0) {

	}

	public void mouseExited(MouseEvent arg0) {

	}

	public void mousePressed(MouseEvent e) {
		// Button 3 is MouseEvent.BUTTON3; the row under the pointer is selected before the popup
		// opens, so the popup's insert and delete act on that row.
		if (e.getButton() == 3) {
			if (jTable.isEnabled()) {
				// rechte MouseTaste gedrückt ?

				Point p = e.getPoint();
				int row = jTable.rowAtPoint(p);

				ListSelectionModel m = jTable.getSelectionModel();
				m.setSelectionInterval(row, row);

				createPopup(e);
			}
		}
	}

	public void mouseReleased(MouseEvent arg0) {

	}

	public void init(Subproject subproject) throws Exception {
		if (subproject != null) {
			dat = subproject;
			this.initialize();
		}
	}

	public String getTabName() {
		// Fixed tab title, not taken from the message bundle.
		return "Facebook";
	}
}
