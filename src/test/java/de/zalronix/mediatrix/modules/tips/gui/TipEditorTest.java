/*
 * Drives the tip editor from the client's main window on the Swing event thread, then asks the
 * tips extension whether the server holds the new tip. The test logs in before it builds the
 * window and opens the editor through its menu item. It fills and saves the tip through components
 * found by a recursive search, disposes the window, and logs out after each run. It is skipped
 * when no display is available.
 */
package de.zalronix.mediatrix.modules.tips.gui;

import static org.junit.Assert.assertNotNull;

import de.zalronix.base.client.MediatrixClientBundle;
import de.zalronix.mediatrix.client.connect.ClientServer;
import de.zalronix.mediatrix.client.dialog.MainMenu;
import de.zalronix.mediatrix.client.dialog.Start;
import de.zalronix.mediatrix.modules.tips.data.Tip;
import de.zalronix.mediatrix.modules.tips.extension.TipsClientExtension;
import de.zalronix.mediatrix.util.ERPSUtil;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.util.ResourceBundle;

import javax.swing.AbstractButton;
import javax.swing.JEditorPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Assume;
import org.junit.Test;

/** The tip editor as its menu entry opens it in the main window: a tip written there and saved is on the server. */
public class TipEditorTest {

    @After
    public void logout() {
        // Runs after every test, failed ones included, so a failing assertion does not leave the
        // session logged in.
        ClientServer.logout();
    }

    @Test
    public void addTipThroughEditor() throws Exception {
        // Swing windows cannot be built without a display, so the test is marked skipped there
        // rather than failed.
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        ClientServer.login();
        // The buttons are found by their label from this bundle, so the search follows the
        // bundle's text instead of a fixed string.
        final ResourceBundle bundle = MediatrixClientBundle.getBundle("de/zalronix/mediatrix/modules/tips/Tips",
                ERPSUtil.myClassLoader);
        // The nanoTime suffix makes the text unique, so a tip left by an earlier run cannot
        // satisfy the check below.
        final String text = "tipeditor" + System.nanoTime();
        final Start start = new Start("TipEditorTest", new MainMenu(null, null), "");
        try {
            // invokeAndWait returns only after run has finished on the event thread, so the server
            // query below starts after the last click has returned.
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    new TipEditorMenuExtension().getMenuItem().doClick();
                    // The editor is expected as the right component of the split screen once the
                    // menu item has been clicked.
                    Container editor = (Container) start.getSplitScreen().getRightComponent();
                    find(editor, AbstractButton.class, bundle.getString("Tips.TX10")).doClick();
                    find(editor, JEditorPane.class, null).setText(text);
                    find(editor, AbstractButton.class, bundle.getString("Tips.TX12")).doClick();
                }
            });
        } finally {
            // Disposed in finally, so the window closes even when a search or a click throws.
            start.dispose();
        }
        Tip stored = null;
        for (Tip tip : TipsClientExtension.getAllTips()) {
            // The check uses contains rather than equals, so it still holds if the stored content
            // wraps the typed text.
            if (tip.getContent().contains(text)) {
                stored = tip;
            }
        }
        assertNotNull(stored);
    }

    /** The first component of the type (with the text, if given) below the container. */
    private static <T extends Component> T find(Container container, Class<T> type, String text) {
        for (Component c : container.getComponents()) {
            // A non-null text is compared with AbstractButton.getText, so a text may only be given
            // together with a button type.
            if (type.isInstance(c) && (text == null || text.equals(((AbstractButton) c).getText()))) {
                return type.cast(c);
            }
            // The search is depth first: each component is tested before its children, and the
            // first match in component order wins.
            if (c instanceof Container) {
                T found = find((Container) c, type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        // Returns null when nothing in this subtree matches, so the caller's loop goes on with the
        // next sibling.
        return null;
    }
}
