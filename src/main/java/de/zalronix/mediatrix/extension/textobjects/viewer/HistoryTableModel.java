/*
 * Read-only Swing table model over a list of ITextHistory entries, with one row per entry and five
 * columns indexed by the constants VERSION to FREIGABE. Column headers and placeholder texts come
 * from the viewer resource bundle. Listeners are kept free of duplicates and hear of changes only
 * when fireChangedAll or fireChanged is called. Replacing the list with setData therefore needs a
 * fire call afterwards before views update.
 */
package de.zalronix.mediatrix.extension.textobjects.viewer;

import de.zalronix.base.client.MediatrixClientBundle;
import de.zalronix.mediatrix.api.interfaces.textobjects.ITextHistory;
import de.zalronix.mediatrix.extension.textobjects.viewer.util.Tools;
import de.zalronix.mediatrix.util.ERPSUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

public class HistoryTableModel implements TableModel {

  private final ResourceBundle bundle = MediatrixClientBundle.getBundle("de/zalronix/mediatrix/modules/textobjects/viewer/Viewer", ERPSUtil.myClassLoader);

  /**
   * Both getColumnName and getValueAt switch on these indices, and MAX serves as the column count,
   * one past the last index.
   */
  public static final int VERSION = 0;
  public static final int AKTIVE = 1;
  public static final int GUELTIGVON = 2;
  public static final int GUELTIGBIS = 3;
  public static final int FREIGABE = 4;
  public static final int MAX = 5;

  private final List<TableModelListener> listener = new ArrayList<TableModelListener>();

  private List<ITextHistory> vHistory;

  public HistoryTableModel(List<ITextHistory> list) {
    vHistory = list;
  }

  public int getColumnCount() {
    return MAX;
  }

  public String getColumnName(int i) {
    switch (i) {
    case VERSION:
      return bundle.getString("HistoryPanel.MX1");
    case AKTIVE:
      return bundle.getString("HistoryPanel.MX6");
    case GUELTIGVON:
      return bundle.getString("HistoryPanel.MX7");
    case GUELTIGBIS:
      return bundle.getString("HistoryPanel.MX8");
    case FREIGABE:
      return bundle.getString("HistoryPanel.MX9");
    default:
      return "";
    }
  }

  public Object getValueAt(int ri, int ci) {
    // The row index goes straight into the list, so it must lie in 0..size-1.
    ITextHistory itH = vHistory.get(ri);
    switch (ci) {
    case VERSION:
      // An entry with version 0 or less shows placeholder text in every column instead of its
      // values: MX10 in the version column and MX11 in the others.
      return itH.getVersion() > 0 ? new Integer(itH.getVersion()) : bundle.getString("HistoryPanel.MX10");
    case AKTIVE:
      return itH.getVersion() > 0 ? new Boolean(itH.isActive()) : bundle.getString("HistoryPanel.MX11");
    case GUELTIGVON:
      return itH.getVersion() > 0 ? Tools.toFullTime(itH.getValidFrom()) : bundle.getString("HistoryPanel.MX11");
    case GUELTIGBIS:
      return itH.getVersion() > 0 ? Tools.toFullTime(itH.getValidTo()) : bundle.getString("HistoryPanel.MX11");
    case FREIGABE:
      return itH.getVersion() > 0 ? Tools.toFullTime(itH.getRelease()) : bundle.getString("HistoryPanel.MX11");
    default:
      return "";
    }
  }

  public void addTableModelListener(TableModelListener tml) {
    // contains and remove compare with equals, so a listener added twice is kept only once.
    if (!listener.contains(tml))
      listener.add(tml);
  }

  public void removeTableModelListener(TableModelListener tml) {
    if (listener.contains(tml))
      listener.remove(tml);
  }

  public void fireChangedAll() {
    TableModelEvent tme = new TableModelEvent(this);

    for (int i = 0; i < listener.size(); i++) {
      TableModelListener tml = listener.get(i);
      tml.tableChanged(tme);
    }
  }

  /**
   * Sends the same whole-table event as fireChangedAll.
   */
  public void fireChanged(int r, int c) {
    TableModelEvent tme = new TableModelEvent(this);

    for (int i = 0; i < listener.size(); i++) {
      TableModelListener tml = listener.get(i);
      tml.tableChanged(tme);
    }
  }

  /**
   * Because every column reports Object, JTable uses its default object renderer, so the Boolean
   * in the active column shows as text.
   */
  public Class getColumnClass(int i) {
    return Object.class;
  }

  public int getRowCount() {
    return vHistory.size();
  }

  /**
   * An empty list gives null, while any other out-of-range index throws from List.get.
   */
  public ITextHistory getDataAt(int i) {
    if (vHistory.isEmpty())
      return null;
    return vHistory.get(i);
  }

  public boolean isCellEditable(int i, int j) {
    return false;
  }

  public void setValueAt(Object o, int i, int j) {
  }

  /**
   * A null argument keeps the current list.
   */
  public void setData(List<ITextHistory> data) {
    if (data != null) {
      vHistory = data;
    }
  }

  public List<ITextHistory> getData() {
    if (vHistory == null)
      return Collections.emptyList();
    return vHistory;
  }

  /**
   * Matches with equals and gives -1 when the entry is absent.
   */
  protected int getIndexOfEntry(ITextHistory k) {
    return vHistory.indexOf(k);
  }
}
