package de.zalronix.mediatrix.util;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Window;

import javax.swing.SwingUtilities;

import de.zalronix.mediatrix.modules.tools.logger.Log;

/** Shows the wait cursor while the client works, and the normal cursor again afterwards. */
public final class CursorUtil {

    private CursorUtil() {
    }

    /** Wait cursor on (or off) for every open window of the client; the text says what it waits for. */
    public static void setWait(boolean wait, String text) {
        for (Window window : Window.getWindows()) {
            if (!wait || window.isShowing()) {
                window.setCursor(cursor(wait));
            }
        }
        log(wait, text);
    }

    /** Wait cursor on (or off) for the window of the component (the component itself if it has none). */
    public static void setWait(Component component, boolean wait, String text) {
        Window window = SwingUtilities.getWindowAncestor(component);
        if (window != null) {
            window.setCursor(cursor(wait));
        } else {
            component.setCursor(cursor(wait));
        }
        log(wait, text);
    }

    private static Cursor cursor(boolean wait) {
        return Cursor.getPredefinedCursor(wait ? Cursor.WAIT_CURSOR : Cursor.DEFAULT_CURSOR);
    }

    private static void log(boolean wait, String text) {
        if (wait && text != null && text.length() > 0) {
            Log.debug(text);
        }
    }
}
