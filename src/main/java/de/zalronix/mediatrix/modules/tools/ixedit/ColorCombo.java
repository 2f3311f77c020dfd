/*
 * Combo box for picking a Color, whose items are expected to be Color objects. Its renderer paints
 * each cell in the item's color and sets a text from the Ixedit bundle, and setSelectedColor
 * selects the item equal to the given color.
 */
package de.zalronix.mediatrix.modules.tools.ixedit;

import de.zalronix.base.client.MediatrixClientBundle;
import de.zalronix.mediatrix.util.ERPSUtil;

import java.awt.Color;
import java.awt.Component;
import java.util.ResourceBundle;

import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.plaf.basic.BasicComboBoxRenderer;

public class ColorCombo extends JComboBox {
	
  private ResourceBundle bundle = MediatrixClientBundle.getBundle("de/zalronix/mediatrix/modules/tools/ixedit/Ixedit", ERPSUtil.myClassLoader);
  
  public void setSelectedColor(Color col){
    super.setSelectedItem(col);
  }
  
  /**
   * Builds a new renderer on every call, and that renderer builds a new component for every cell;
   * value is cast to Color, so a non-Color item throws ClassCastException.
   */
  public ListCellRenderer getRenderer(){
    return new ListCellRenderer(){
      public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        BasicComboBoxRenderer render = new BasicComboBoxRenderer();
        render.setText(bundle.getString("ColorCombo.TX1"));  //$NON-NLS-1$
        // The cell reads its color from value. Foreground and background
        // match, so the bundle text is hidden and only the color shows.
        Color col = (Color)value;
        render.setForeground(col);
        render.setBackground(col);
        return render;
      }
    };
    
  }
  
}
