/*
 * Stacks shortcut components top to bottom in a BoxLayout column, all left-aligned; once they are
 * added, setbuttonGUI sizes each to the widest one so that they form one block of equal-width
 * buttons.
 */
package de.zalronix.mediatrix.client.dialog;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.AbstractButton;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/** Shortcut-Leiste links im Hauptfenster: Knoepfe untereinander, gleich breit. */
public class MediaTrixShortCutPanel extends JPanel {

    private static final long serialVersionUID = 1L;

    public MediaTrixShortCutPanel() {
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
    }

    public void addComponent(JComponent component) {
        // BoxLayout lines children up by their X alignment, so a component with a different
        // alignment would be shifted sideways.
        component.setAlignmentX(Component.LEFT_ALIGNMENT);
        add(component);
    }

    /** Richtet die Knoepfe einheitlich aus: linksbuendig, alle so breit wie der breiteste. */
    public void setbuttonGUI() {
        int width = 0;
        for (Component c : getComponents()) {
            width = Math.max(width, c.getPreferredSize().width);
        }
        for (Component c : getComponents()) {
            if (c instanceof AbstractButton) {
                ((AbstractButton) c).setHorizontalAlignment(SwingConstants.LEFT);
            }
            // Without the capped maximum size, BoxLayout could stretch a component beyond the
            // common width; e.g. preferred widths 80 and 120 both end up 120.
            c.setMaximumSize(new Dimension(width, c.getPreferredSize().height));
            c.setPreferredSize(new Dimension(width, c.getPreferredSize().height));
        }
        revalidate();
        repaint();
    }
}
