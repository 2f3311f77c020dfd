/*
 * Panel that edits which categories a text object belongs to, using two side-by-side lists:
 * assigned categories on the left and available ones on the right. initTab loads the object's
 * category ids through the parent's persistence, then fills the available list with all categories
 * except the assigned ones. Clicking an entry, or pressing Enter on it, moves the selected
 * category to the other list and re-sorts both lists. Changes stay in the panel until
 * datenabgleich writes the assigned ids into a text object.
 */
package de.zalronix.mediatrix.extension.textobjects.viewer;

import de.zalronix.base.client.MediatrixClientBundle;
import de.zalronix.mediatrix.api.interfaces.textobjects.ITextCategory;
import de.zalronix.mediatrix.api.interfaces.textobjects.ITextObject;
import de.zalronix.mediatrix.client.util.Misc;
import de.zalronix.mediatrix.util.ERPSUtil;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.border.TitledBorder;

@SuppressWarnings({ "unchecked", "rawtypes" })
public class CategoryPanel extends JPanel implements KeyListener, FocusListener {
	
	private static final long serialVersionUID = 6420284545121031287L;
	// Available categories. Not final, because initTab replaces it with the list returned by
	// persistence.
	private List<ITextCategory> auswahlListe = new ArrayList<ITextCategory>();
	// Assigned categories. Their order after sorting is the order datenabgleich writes.
	private final List<ITextCategory> zustaendigkeitListe = new ArrayList<ITextCategory>();
	private final ITextObject dat;
	private final JPanel jPanel1 = new JPanel();
	private final GridLayout gridLayout1 = new GridLayout();
	private final JScrollPane jScrollPaneZustaendigkeitsliste = new JScrollPane();
	private final JScrollPane jScrollPaneAuswahlliste = new JScrollPane();
	private final JList jListZustaendigkeiten = new JList();
	private final JList jListAuswahl = new JList();
	private final JLabel jLabel1 = new JLabel();
	private TitledBorder titledBorder1;
	private TitledBorder titledBorder2;
	private final GridBagLayout gridBagLayout1 = new GridBagLayout();
    private final ResourceBundle bundle = MediatrixClientBundle.getBundle("de/zalronix/mediatrix/modules/textobjects/viewer/dialog/Dialog", ERPSUtil.myClassLoader);
    private final SelfServicePanel parent;

	/**
	 * 
	 * 
	 * @param obj
	 *            Textobjekt
	 * @param parent 
	 *            SelfServicePanel
	 */
	public CategoryPanel(ITextObject obj, SelfServicePanel parent) {
		super();
		dat = obj;
        this.parent = parent;
		jbInit();
		initTab();
	}

	// Both lists use single selection, so getSelectedValues holds at most one item. The panel
	// itself serves as key and focus listener for both lists.
	private void jbInit() {
        titledBorder1 = new TitledBorder(bundle.getString("CategoryPanel.MX1"));
        titledBorder2 = new TitledBorder(bundle.getString("CategoryPanel.MX2"));
		setLayout(gridBagLayout1);
		jPanel1.setLayout(gridLayout1);
		gridLayout1.setColumns(2);
		gridLayout1.setHgap(10);
		jLabel1.setText(" " + bundle.getString("CategoryPanel.MX3"));
		jScrollPaneZustaendigkeitsliste.setBorder(titledBorder1);
		jScrollPaneAuswahlliste.setBorder(titledBorder2);
		jListZustaendigkeiten.addMouseListener(new java.awt.event.MouseAdapter() {
					public void mouseClicked(MouseEvent e) {
						jListZustaendigkeiten_mouseClicked(e);
					}
				});
		jListZustaendigkeiten.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		jListZustaendigkeiten.addKeyListener(this);
		jListZustaendigkeiten.addFocusListener(this);
		jListAuswahl.addMouseListener(new java.awt.event.MouseAdapter() {
					public void mouseClicked(MouseEvent e) {
						jListAuswahl_mouseClicked(e);
					}
				});
		jListAuswahl.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		jListAuswahl.addKeyListener(this);
		jListAuswahl.addFocusListener(this);
		add(jPanel1, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(3, 0, 0, 0), -142, 136));
		jPanel1.add(jScrollPaneZustaendigkeitsliste, null);
		jScrollPaneZustaendigkeitsliste.getViewport().add(
				jListZustaendigkeiten, null);
		jPanel1.add(jScrollPaneAuswahlliste, null);
		add(jLabel1, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(3, 0, 3, 0), 129, 0));
		jScrollPaneAuswahlliste.getViewport().add(jListAuswahl, null);
	}

	// Moves the selected assigned category to the available list. setListData drops the selection,
	// so it is then set again to the same row, or to the last row if that row is gone. Example:
	// with 3 entries, removing index 2 leaves size 2, 2 > 2 is false, so index 1 is selected. Once
	// the list is empty, the index becomes -1.
	private void deleteEntry() {
		if (jListZustaendigkeiten.isSelectionEmpty()) {
			return;
		} else {
			int firstSelected = this.jListZustaendigkeiten.getSelectedIndex();
			if (firstSelected == -1) {
				return;
			}
			Object[] categories = this.jListZustaendigkeiten.getSelectedValues();
			for (int i = 0; i < categories.length; i++) {
				auswahlListe.add((ITextCategory) categories[i]);
				zustaendigkeitListe.remove(categories[i]);
			}
			Misc.sortDataAsString(auswahlListe);
			jListAuswahl.setListData(auswahlListe.toArray());
			Misc.sortDataAsString(zustaendigkeitListe);
			jListZustaendigkeiten.setListData(zustaendigkeitListe.toArray());
			
			// gleiche Zeile markieren, sonst die letzte
			jListZustaendigkeiten.setSelectedIndex(
					(jListZustaendigkeiten.getModel().getSize() > firstSelected)
							? firstSelected : jListZustaendigkeiten.getModel().getSize() - 1);
		}
	}

	// Mirror of deleteEntry: moves the selected available category into the assigned list and
	// selects the same row again, or the last row.
	private void addEntry() {
		if (jListAuswahl.isSelectionEmpty()) {
			return;
		} else {
			int firstSelected = this.jListAuswahl.getSelectedIndex();
			if (firstSelected == -1) {
				return;
			}
			Object[] categories = this.jListAuswahl.getSelectedValues();
			for (int i = 0; i < categories.length; i++) {
				auswahlListe.remove(categories[i]);
				zustaendigkeitListe.add((ITextCategory) categories[i]);
			}
			Misc.sortDataAsString(auswahlListe);
			jListAuswahl.setListData(auswahlListe.toArray());
			Misc.sortDataAsString(zustaendigkeitListe);
			jListZustaendigkeiten.setListData(zustaendigkeitListe.toArray());
			
			// gleiche Zeile markieren, sonst die letzte
			jListAuswahl
					.setSelectedIndex((jListAuswahl.getModel().getSize() > firstSelected)
							? firstSelected : jListAuswahl.getModel().getSize() - 1);
		}
	}

	// The assigned list is rebuilt only when the object has category ids. Ids whose category no
	// longer loads are skipped.
	public void initTab() {
		if (!dat.getCategoryIds().isEmpty()) {
			zustaendigkeitListe.clear();
			for(Integer categoryId: dat.getCategoryIds()) {
				ITextCategory category = this.parent.getPersistence().loadTextCategory(categoryId);
				if (category != null) {
					zustaendigkeitListe.add(category);
				}
			}
			
			Misc.sortDataAsString(zustaendigkeitListe);
			jListZustaendigkeiten.setListData(zustaendigkeitListe.toArray());
		}

		// A null result from getAllCategories becomes an empty list. removeAll matches by equals,
		// so an assigned category drops out of the available list only if the separately loaded
		// instances compare equal.
		auswahlListe = this.parent.getPersistence().getAllCategories();
		if (auswahlListe != null) {
			auswahlListe.removeAll(zustaendigkeitListe);
			Misc.sortDataAsString(auswahlListe);
		} else {
			auswahlListe = new ArrayList<ITextCategory>();
		}
		jListAuswahl.setListData(auswahlListe.toArray());

	}

	public void disableElements() {
		jListZustaendigkeiten.setEnabled(false);
		jListAuswahl.setEnabled(false);
	}

	public void enableElements() {
		jListZustaendigkeiten.setEnabled(true);
		jListAuswahl.setEnabled(true);
	}

	// A null object is ignored. Otherwise the object's category ids are replaced by a new list
	// built from the assigned entries in displayed order.
	public void datenabgleich(ITextObject textobject) {
		if (textobject != null) {
			List<Integer> categories = new ArrayList<Integer>();
			for (ITextCategory category : zustaendigkeitListe) {
				categories.add(new Integer(category.getId()));
			}
			textobject.setCategoryIds(categories);
		}
	}

	// Ausfuehren Remove
	void jListZustaendigkeiten_mouseClicked(MouseEvent e) {
		// Clicks are ignored while disableElements is in effect.
		if (!jListZustaendigkeiten.isEnabled()) {
			return;
		}
		// locationToIndex returns the nearest row and returns -1 only for an empty list, so a
		// click below the last row still moves the current selection.
		if (jListZustaendigkeiten.locationToIndex(e.getPoint()) != -1) {
			deleteEntry();
		}
	}

	// Ausfuehren Add
	void jListAuswahl_mouseClicked(MouseEvent e) {
		if (!jListAuswahl.isEnabled()) {
			return;
		}
		if (jListAuswahl.locationToIndex(e.getPoint()) != -1) {
			addEntry();
		}
	}

	public void keyTyped(KeyEvent e) {

	}

	// Enter has the same effect as a click: it adds from the available list or removes from the
	// assigned list. Unlike a click, it does not check whether the list is enabled.
	public void keyPressed(KeyEvent e) {
		if (e.getSource() == jListAuswahl) {
			if (e.getKeyCode() == KeyEvent.VK_ENTER) {
				addEntry();
			}
		} else if (e.getSource() == jListZustaendigkeiten) {
			if (e.getKeyCode() == KeyEvent.VK_ENTER) {
				deleteEntry();
			}
		}
	}

	public void keyReleased(KeyEvent e) {
	}

	// On permanent focus with no selection, the first row is selected, so Enter has something to
	// move.
	public void focusGained(FocusEvent e) {
		if (e.getSource() instanceof JList && !e.isTemporary()) {
			if (((JList) e.getSource()).getSelectedIndex() == -1) {
				if (((JList) e.getSource()).getModel().getSize() > 0) {
					((JList) e.getSource()).setSelectedIndex(0);
				} else {
					((JList) e.getSource()).setSelectedIndex(-1);
				}
			}
		}
	}

	// A permanent focus loss clears the selection, so only the focused list shows a selected row.
	public void focusLost(FocusEvent e) {
		if (e.getSource() instanceof JList && !e.isTemporary()) {
			((JList) e.getSource()).getSelectionModel().clearSelection();
		}

	}
}
