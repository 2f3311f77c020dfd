/* Stand-in for the view tools library (outside code): places windows on the screen. */
package de.zalronix.tools.view;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;

/** Centres windows on the screen or over another component. */
public class WindowsTool {

    protected WindowsTool() {
    }

    /** Centres the window on the screen's usable area. */
    public static void centerWindow(Component window) {
        Rectangle screen = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
        Dimension size = window.getSize();
        window.setLocation(screen.x + (screen.width - size.width) / 2, screen.y + (screen.height - size.height) / 2);
    }

    /** Centres the window over the parent; without a visible parent, on the screen. */
    public static void centerWindowToParent(Component window, Component parent) {
        if (parent == null || !parent.isShowing()) {
            centerWindow(window);
            return;
        }
        Point origin = parent.getLocationOnScreen();
        Dimension parentSize = parent.getSize();
        Dimension size = window.getSize();
        int x = origin.x + (parentSize.width - size.width) / 2;
        int y = origin.y + (parentSize.height - size.height) / 2;
        // keep the window on the screen
        Rectangle screen = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
        x = Math.max(screen.x, Math.min(x, screen.x + screen.width - size.width));
        y = Math.max(screen.y, Math.min(y, screen.y + screen.height - size.height));
        window.setLocation(x, y);
    }
}
