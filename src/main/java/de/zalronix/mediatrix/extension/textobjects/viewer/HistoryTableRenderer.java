/*
 * Colors history table rows by the state of their ITextHistory entry. Version 0 rows get one
 * highlight, and active entries whose validity window contains the current time get another. All
 * other rows alternate shades by row parity, and each case uses a different shade when the row is
 * selected.
 */
package de.zalronix.mediatrix.extension.textobjects.viewer;

import de.zalronix.mediatrix.api.interfaces.textobjects.ITextHistory;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class HistoryTableRenderer extends DefaultTableCellRenderer {

  public HistoryTableRenderer() {
    super();
  }

  public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
      int row, int column) {

    JLabel l = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
    // Assumes the table's model is a HistoryTableModel and that row indexes straight into its
    // list.
    HistoryTableModel htm = (HistoryTableModel) table.getModel();
    ITextHistory th = htm.getDataAt(row);
    if (th.getVersion() == 0) {
      l.setBackground(isSelected ? Color.decode("#ff8800") : Color.decode("#ff8866"));
    } else {
      // validFrom is inclusive and validTo exclusive: with validFrom 100 and validTo 200, an entry
      // counts as current at time 100 but not at 200.
      if (th.isActive() && th.getValidFrom() <= System.currentTimeMillis()
          && th.getValidTo() > System.currentTimeMillis()) {
        l.setBackground(isSelected ? Color.decode("#008800") : Color.decode("#aaffaa"));
      } else {
        if (isSelected) {
          l.setBackground((row % 2) == 0 ? Color.decode("#666666") : Color.decode("#888888"));
        } else {
          l.setBackground((row % 2) == 0 ? Color.decode("#ffffff") : Color.decode("#eeeeee"));
        }
      }
    }

    return l;
  }
}
