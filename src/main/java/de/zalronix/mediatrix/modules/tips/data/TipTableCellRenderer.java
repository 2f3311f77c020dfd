/*
 * Sets the colours from the current layout and shows each cell as an icon or as text, for the tip
 * table whose columns TipsTableModel fills.
 */
package de.zalronix.mediatrix.modules.tips.data;

import de.zalronix.layout.api.LayoutFactory;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Renders tip table cells with alternating row colours; text in the first
 * column is shown as HTML.
 */
public class TipTableCellRenderer extends DefaultTableCellRenderer {

  private static final long serialVersionUID = 479529197644075652L;

  @Override
  public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row,
      int column) {
    // The base call sets the default state first. The colours and content below then override it
    // on this same reused component.
    super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
    if (isSelected) {
      setForeground(LayoutFactory.getLayout().getColor("SELECTION_FOREGROUND"));
      setBackground(LayoutFactory.getLayout().getColor("SELECTION_BACKGROUND"));
    } else {
      setForeground(LayoutFactory.getLayout().getColor("BLACK"));
      // Unselected odd rows (1, 3, ...) are grey, even rows white.
      if (row % 2 == 1)
        setBackground(LayoutFactory.getLayout().getColor("GRAU2"));
      else
        setBackground(LayoutFactory.getLayout().getColor("WHITE"));
    }
    if(value instanceof Icon) {
      setIcon((Icon) value);
      // The text is cleared so the lock or language icon shows on its own.
      setText("");
    }
    else if(value instanceof String){
      setIcon(null);
      if(column == 0) {
        // Column 0 holds the tip content, and wrapping it lets the label render its HTML markup.
        super.setValue("<html><body>" + ((String) value) + "</body></html>");  
      } else {
        super.setValue(value);
      }
    }
    else {
      setIcon(null);
      super.setValue(value);
    }
    return this;
  }
}
