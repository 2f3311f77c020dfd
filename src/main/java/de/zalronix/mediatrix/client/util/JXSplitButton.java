/*
 * Turns a button into a split button: a press in the rightmost 12 pixels pops the menu up below
 * the button and marks the press, so the following action event is swallowed; presses elsewhere
 * act normally. The right margin is widened by the arrow width so the text does not run into the
 * painted divider and triangle.
 */
package de.zalronix.mediatrix.client.util;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPopupMenu;

/**
 * Button with a drop-down part: a click on the arrow at the right edge opens the menu, a click
 * elsewhere fires the button's action.
 */
public class JXSplitButton extends JButton {

    private static final long serialVersionUID = 1L;
    private static final int ARROW_WIDTH = 12;

    private JPopupMenu dropDownMenu;
    private boolean arrowPressed;

    public JXSplitButton(String text, Icon icon, Icon rolloverIcon, JPopupMenu dropDownMenu) {
        super(text, icon);
        setRolloverIcon(rolloverIcon);
        this.dropDownMenu = dropDownMenu;
        Insets m = getMargin();
        setMargin(new Insets(m.top, m.left, m.bottom, m.right + ARROW_WIDTH));
        addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                // On a 100-pixel-wide button, presses at x 88 and beyond count as the arrow; a
                // disabled button never opens the menu.
                arrowPressed = isEnabled() && e.getX() >= getWidth() - ARROW_WIDTH;
                if (arrowPressed && JXSplitButton.this.dropDownMenu != null) {
                    JXSplitButton.this.dropDownMenu.show(JXSplitButton.this, 0, getHeight());
                }
            }
        });
    }

    public void setDropDownMenu(JPopupMenu menu) {
        this.dropDownMenu = menu;
    }

    /** A click on the arrow only opens the menu. */
    protected void fireActionPerformed(ActionEvent event) {
        if (!arrowPressed) {
            super.fireActionPerformed(event);
        }
    }

    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        int x = getWidth() - ARROW_WIDTH;
        // The triangle spans x+3 to x+9 and from 2 pixels above to 2 below the middle, so it sits
        // centred in the arrow strip.
        int y = getHeight() / 2 - 2;
        g.setColor(isEnabled() ? Color.darkGray : Color.gray);
        g.drawLine(x, 4, x, getHeight() - 5);
        g.fillPolygon(new int[] { x + 3, x + 9, x + 6 }, new int[] { y, y, y + 4 }, 3);
    }
}
