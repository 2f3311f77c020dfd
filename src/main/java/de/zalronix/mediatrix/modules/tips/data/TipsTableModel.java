/*
 * Turns Tip objects into five-column rows: content, a lock icon or empty string, activation date
 * text, last editor, and a language icon. Rows hold only display values, not the Tip itself, so
 * callers pass the row index along with the Tip for updates and removals. No cell can be edited.
 */
package de.zalronix.mediatrix.modules.tips.data;

import de.zalronix.layout.api.LayoutFactory;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

import javax.swing.table.DefaultTableModel;

public class TipsTableModel extends DefaultTableModel {

  private static final long serialVersionUID = -2667530457022834076L;

  public TipsTableModel(Vector<Tip> data, Vector<String> columnNames) {
    setDataVector(data, columnNames);
  }

  public void setDataVector(Vector dataVector, Vector columnIdentifiers) {
    // A null data vector leaves the model unchanged. Every element must be a Tip, or the cast
    // fails.
    if(dataVector != null) {
      Vector<Vector<Object>> rows = new Vector<Vector<Object>>();
      for(int i=0; i < dataVector.size(); i++) {
        Tip t = (Tip) dataVector.get(i);
        Vector<Object> vecData = new Vector<Object>();
        vecData = setData(t, vecData);
        rows.add(vecData);
      }
      super.setDataVector(rows, columnIdentifiers);
    }
  }

  public void addTip(Tip t) {
    if(t != null) {
      Vector<Object> row = new Vector<Object>();
      row = setData(t, row);
      addRow(row);  
    }
  }

  public void removeTip(Tip t, int row) {
    if(t != null) {
      // t is only checked for null. The row index alone decides which row is removed, and the
      // event keeps attached tables in sync.
      Vector<Vector<Object>> vec = getDataVector();
      vec.remove(row);
      fireTableRowsDeleted(row, row);
    }
  }

  public void updateTip(Tip t, int row) {
    setValueAt(t.getContent(), row, 0);
    if(t.isLocked()) {
      setValueAt(LayoutFactory.getLayout().getIcon("LOCK"), row, 1);  
    } else {
      setValueAt("", row, 1);
    }
    setValueAt(convertToDate(t.getActiveAt()), row, 2);
    setValueAt(t.getLastEditedBy(), row, 3);
    // Uses the part of the locale before the underscore, so de_DE gives icon key LANG_DE. A locale
    // without an underscore throws StringIndexOutOfBoundsException.
    setValueAt(LayoutFactory.getLayout().getIcon("LANG_" + t.getLocale().substring(0, t.getLocale().indexOf("_")).toUpperCase()), row, 4);
    fireTableRowsUpdated(row, row);
  }

  public boolean isCellEditable(int row, int col) {
    return false;
  }

  /**
   * Must append the values in the same column order that updateTip writes them.
   */
  private Vector<Object> setData(Tip t, Vector<Object> vec) {
    vec.add(t.getContent());
    if(t.isLocked()) {
      vec.add(LayoutFactory.getLayout().getIcon("LOCK"));  
    } else {
      vec.add("");
    }
    vec.add(convertToDate(t.getActiveAt()));
    vec.add(t.getLastEditedBy());
    vec.add(LayoutFactory.getLayout().getIcon("LANG_" + t.getLocale().substring(0, t.getLocale().indexOf("_")).toUpperCase()));
    return vec;
  }

  private String convertToDate(long activeAt) {
    // Zero means no activation time and shows as ---. Other values are epoch milliseconds,
    // formatted as year-month-day in the default time zone.
    if(activeAt == 0) {
      return "---";
    } else {
      SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
      Date d = new Date(activeAt);
      return df.format(d);  
    }
  }
}
