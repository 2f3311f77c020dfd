/*
 * Draws the main icon at the origin and overlays the attached icon flush with the bottom-right
 * corner; each side of the combined size is the larger of the two icons' sides, and a null icon
 * counts as zero.
 */
package de.zalronix.mediatrix.client.util;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/** An icon with a second, smaller icon attached at its lower right corner (e.g. the channel of a message). */
public class AttachedIcon implements Icon {

    private final Icon icon;
    private final Icon attached;

    public AttachedIcon(Icon icon, Icon attached) {
        this.icon = icon;
        this.attached = attached;
    }

    public void paintIcon(Component c, Graphics g, int x, int y) {
        if (icon != null) {
            icon.paintIcon(c, g, x, y);
        }
        if (attached != null) {
            // With a 16x16 main icon and an 8x8 attached icon, the overlay starts at x+8, y+8.
            attached.paintIcon(c, g, x + getIconWidth() - attached.getIconWidth(), y + getIconHeight() - attached.getIconHeight());
        }
    }

    public int getIconWidth() {
        int w = icon == null ? 0 : icon.getIconWidth();
        return Math.max(w, attached == null ? 0 : attached.getIconWidth());
    }

    public int getIconHeight() {
        int h = icon == null ? 0 : icon.getIconHeight();
        return Math.max(h, attached == null ? 0 : attached.getIconHeight());
    }
}
