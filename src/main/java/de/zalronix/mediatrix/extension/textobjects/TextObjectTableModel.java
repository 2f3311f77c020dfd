/*
 * Presents a list of text objects as a read-only Swing table with eight columns: id, lock holder,
 * two short descriptions, document count, project, category count and language. getValueAt formats
 * one cell per call. sort orders the underlying list in place with the inner comparator and then
 * tells every registered listener that the whole table changed. setData swaps in a new list and
 * reapplies the column and direction of the last sort, so the chosen order survives a reload. The
 * static columnht map is shared by all instances and is read by both getColumnName and the
 * comparator.
 */
package de.zalronix.mediatrix.extension.textobjects;

import de.zalronix.base.client.MediatrixClientBundle;
import de.zalronix.mediatrix.api.API;
import de.zalronix.mediatrix.api.interfaces.textobjects.ITextObject;
import de.zalronix.mediatrix.util.ERPSUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

public class TextObjectTableModel implements TableModel {

	/**
	 * Column headers come from the viewer bundle, so every key used in getColumnName must exist
	 * there or getString throws MissingResourceException.
	 */
	private final ResourceBundle bundle =
		MediatrixClientBundle.getBundle("de/zalronix/mediatrix/modules/textobjects/viewer/Viewer", ERPSUtil.myClassLoader);

	public static final int COL_ID = 0;
	public static final int COL_SPERRE = 1;
	public static final int COL_TITEL = 2;
	public static final int COL_SELFTITEL = 3;
	public static final int COL_DOCUMENTS = 4;
	public static final int COL_PROJEKT = 5;
	public static final int COL_CAT = 6;
	public static final int COL_LANG = 7;

	/**
	 * Column count reported to the table; it must stay one above the highest COL_ constant,
	 * because indexes 0 to 7 are all handled in the switches below.
	 */
	public static final int COL_MAX = 8;

	/**
	 * Registered listeners, kept free of duplicates by addTableModelListener and notified in the
	 * order they were added.
	 */
	private final Vector listener = new Vector();

	/**
	 * Rows in display order; the list passed in is held by reference, so sorting here reorders the
	 * caller's list too.
	 */
	private List<ITextObject> vTObjs = new ArrayList<ITextObject>();

	/**
	 * Maps each column index to itself; getColumnName and the comparator look every index up here,
	 * so an index with no entry unboxes null and throws NullPointerException. It is static, so
	 * every constructor call rewrites the same eight entries.
	 */
	public static Hashtable columnht = new Hashtable();

	/**
	 * Project id to name, used only for the project cell text; the comparator looks names up
	 * through the project API instead.
	 */
	private final Hashtable<Integer, String> projectNames;

	public TextObjectTableModel(List<ITextObject> vec, Hashtable<Integer, String> projectNames) {
		this.projectNames = projectNames;

		columnht.put(new Integer(COL_ID), new Integer(COL_ID));
		columnht.put(new Integer(COL_SPERRE), new Integer(COL_SPERRE));
		columnht.put(new Integer(COL_TITEL), new Integer(COL_TITEL));
		columnht.put(new Integer(COL_SELFTITEL), new Integer(COL_SELFTITEL));
		columnht.put(new Integer(COL_DOCUMENTS), new Integer(COL_DOCUMENTS));
		columnht.put(new Integer(COL_PROJEKT), new Integer(COL_PROJEKT));
		columnht.put(new Integer(COL_CAT), new Integer(COL_CAT));
		columnht.put(new Integer(COL_LANG), new Integer(COL_LANG));

		vTObjs = vec;

	}

	@Override
	public int getColumnCount() {
		return COL_MAX;
	}

	@Override
	public String getColumnName(int column) {

		// With the identity entries the index comes back unchanged, e.g. 5 stays COL_PROJEKT.
		column = ((Integer) columnht.get(new Integer(column))).intValue();
		switch (column) {

		case COL_ID:
			return bundle.getString("TextObjectTableModel.MX1");
		case COL_SPERRE:
			return bundle.getString("TextObjectTableModel.MX2");
		case COL_TITEL:
			return bundle.getString("TextObjectTableModel.MX3");
		case COL_SELFTITEL:
			return bundle.getString("TextObjectTableModel.MX4");
		case COL_DOCUMENTS:
			return bundle.getString("TextObjectTableModel.MX5");
		case COL_PROJEKT:
			return bundle.getString("TextObjectTableModel.MX6");
		case COL_CAT:
			return bundle.getString("TextObjectTableModel.MX8");
		case COL_LANG:
			return bundle.getString("TextObjectTableModel.MX9");
		}
		return "";
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {

		ITextObject itobj = null;
		// A row outside the list is only printed to standard error, and itobj then stays null for
		// the switch below.
		try {
			itobj = vTObjs.get(rowIndex);
		}
		catch (Exception ex) {
			System.err.println(ex);
		}

		switch (columnIndex) {

		case COL_ID:
			return Integer.toString(itobj.getId());
		case COL_SPERRE:
			// Zero means unlocked and shows as an empty cell; any other value is shown as the
			// locking id, e.g. 17 becomes "17".
			return (itobj.getLockedBy() != 0) ? Integer.toString(itobj.getLockedBy()) : "";
		case COL_TITEL:
			return itobj.getShortDescription();
		case COL_SELFTITEL:
			return itobj.getSelfServiceShortDescription();
		case COL_DOCUMENTS:
			return new Integer(itobj.getDocuments().size());
		case COL_PROJEKT:
			// Three cases: project id -1 shows the MX7 label, an id missing from projectNames
			// shows the bare number (42 becomes "42"), and a known id shows its name.
			if (this.projectNames.get(new Integer(itobj.getProjectId())) == null && itobj.getProjectId() != -1) {
				return String.valueOf(itobj.getProjectId());
			};
			return new String((itobj.getProjectId() == -1) ? bundle.getString("TextObjectTableModel.MX7") :
					this.projectNames.get(new Integer(itobj.getProjectId())));
		case COL_CAT:
			return itobj.getCategoryIds().size();
		case COL_LANG:
			return itobj.getLanguage();
		}
		return "";
	}

	@Override
	public void addTableModelListener(TableModelListener tml) {
		if (!listener.contains(tml)) {
			listener.add(tml);
		}
	}

	@Override
	public void removeTableModelListener(TableModelListener tml) {
		if (listener.contains(tml)) {
			listener.remove(tml);
		}
	}

	/**
	 * The event is built from the source alone, which tells listeners that all rows and the
	 * structure may have changed.
	 */
	public void fireChangedAll() {

		TableModelEvent tme = new TableModelEvent(this);

		TableModelListener tml;

		for (int i = 0; i < listener.size(); i++) {
			tml = (TableModelListener) listener.elementAt(i);
			tml.tableChanged(tme);

		}
	}

	/**
	 * Builds the same whole-table event as fireChangedAll; row and column do not narrow it.
	 */
	public void fireChanged(int row, int column) {

		TableModelEvent tme = new TableModelEvent(this);

		TableModelListener tml;

		for (int i = 0; i < listener.size(); i++) {
			tml = (TableModelListener) listener.elementAt(i);
			tml.tableChanged(tme);

		}
	}

	@Override
	@SuppressWarnings("rawtypes")
	public Class getColumnClass(int columnIndex) {

		// Every column is Object, so JTable renders each value, Integers included, with its
		// toString text.
		return Object.class;
	}

	@Override
	public int getRowCount() {
		return vTObjs.size();

	}

	public ITextObject getDataAt(int index) {

		// An empty list answers null for any index; otherwise an index outside the list throws
		// from get.
		if (vTObjs.isEmpty()) {
			return null;
		}
		return vTObjs.get(index);
	}

	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {

		return false;
	}

	@Override
	public void setValueAt(Object value, int rowIndex, int columnIndex) {

	}

	public void setData(List<ITextObject> list) {
		// A null list is ignored and the current rows stay.
		if (list != null) {
			vTObjs = list;
			sort(lastCol, lastAsc);
			// sort returns without notifying when the list is empty, so this call is what tells
			// the table that the rows are gone.
			if (list.isEmpty()) {
				fireChangedAll();
			}
		}
	}

	public List<ITextObject> getData() {

		// Returns the live list rather than a copy; the empty-list fallback covers a model built
		// with a null list.
		if (vTObjs == null) {
			return Collections.emptyList();
		}

		return vTObjs;
	}

	protected int getIndexOfEntry(ITextObject k) {

		return vTObjs.indexOf(k);
	}

	/**
	 * Sort state remembered for setData; before any sort is requested, rows are ordered by
	 * document count ascending.
	 */
	private int lastCol = COL_DOCUMENTS;
	private boolean lastAsc = true;

	@SuppressWarnings("unchecked")
	public void sort(int col, boolean asc) {

		lastAsc = asc;
		lastCol = col;

		// Column and direction are stored before this check, so a sort requested on an empty list
		// still applies once setData brings rows.
		if (vTObjs == null || vTObjs.size() == 0) {
			return;
		}

		TextObjectComparator comparator = new TextObjectComparator(this, col, asc);
		Collections.sort(vTObjs, comparator);
		fireChangedAll();

	}

	/**
	 * Orders text objects by one column; when asc is false each result is negated, so the same
	 * comparison gives descending order.
	 */
	class TextObjectComparator implements Comparator {
		TextObjectTableModel toTableModel;
		int col;
		boolean asc = false;

		@SuppressWarnings("unused")
		public TextObjectComparator(TextObjectTableModel tm, int c, boolean a) {

			toTableModel = tm;
			this.col = c;
			this.asc = a;
		}

		@Override
		public int compare(Object o1, Object o2) {
			int result = 0;
			String str1 = "";
			String str2 = "";
			if (o1 == null || o2 == null) {
				return -1;
			}

			ITextObject s1 = (ITextObject) o1;
			ITextObject s2 = (ITextObject) o2;

			col = ((Integer) columnht.get(new Integer(col))).intValue();

			switch (col) {

			case COL_ID:
				// Ids and lock holders compare by subtraction, e.g. ids 3 and 10 give -7 ascending
				// and 7 descending.
				return asc ? s1.getId() - s2.getId() : s2.getId() - s1.getId();
			case COL_SPERRE:
				return asc ? s1.getLockedBy() - s2.getLockedBy() : s2.getLockedBy() - s1.getLockedBy();
			case COL_TITEL:
				// Titles compare lowercased, so "apple" sorts before "Banana"; self-service titles
				// below compare case-sensitively.
				str1 = s1.getShortDescription().toLowerCase();
				str2 = s2.getShortDescription().toLowerCase();
				result = (str1.compareTo(str2));
				return asc ? result : -result;
			case COL_SELFTITEL:
				str1 = s1.getSelfServiceShortDescription();
				str2 = s2.getSelfServiceShortDescription();
				result = (str1.compareTo(str2));
				return asc ? result : -result;
			case COL_DOCUMENTS:
				result = new Integer(s1.getDocuments().size()).compareTo(new Integer(s2.getDocuments().size()));
				return asc ? result : -result;
			case COL_PROJEKT:
				// Text objects without a project sort under a padded "All" label
				String proName1 = "";
				int id1 = s1.getProjectId();
				// Each comparison loads both project names through the project API, two loads per
				// comparison. The leading spaces of the fallback label sort before any name
				// starting with a letter or digit, so ascending order puts rows without a project
				// first.
				if (id1 > 0) {
					proName1 = API.getClientAPI().getProjectAPI().load(id1).getName();
				}
				else {
					proName1 = "   All";
				}

				String proName2 = "";
				int id2 = s2.getProjectId();
				if (id2 > 0) {
					proName2 = API.getClientAPI().getProjectAPI().load(id2).getName();
				}
				else {
					proName2 = "   All";
				}

				proName1 = proName1.toLowerCase();
				proName2 = proName2.toLowerCase();

				str1 = proName1;
				str2 = proName2;

				result = (str1.compareToIgnoreCase(str2));
				return asc ? result : -result;
			case COL_CAT:
				result = new Integer(s1.getCategoryIds().size()).compareTo(new Integer(s2.getCategoryIds().size()));
				return asc ? result : -result;
			case COL_LANG:
				// Languages compare as Integer values.
				result = new Integer(s1.getLanguage()).compareTo(Integer.valueOf(s2.getLanguage()));
				return asc ? result : -result;

			}

			return 0;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + getOuterType().hashCode();
			result = prime * result + (asc ? 1231 : 1237);
			result = prime * result + col;
			result = prime * result + ((toTableModel == null) ? 0 : toTableModel.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}
			TextObjectComparator other = (TextObjectComparator) obj;
			if (!getOuterType().equals(other.getOuterType())) {
				return false;
			}
			if (asc != other.asc) {
				return false;
			}
			if (col != other.col) {
				return false;
			}
			if (toTableModel == null) {
				if (other.toTableModel != null) {
					return false;
				}
			}
			else if (!toTableModel.equals(other.toTableModel)) {
				return false;
			}
			return true;
		}

		private TextObjectTableModel getOuterType() {
			return TextObjectTableModel.this;
		}
	}
}
