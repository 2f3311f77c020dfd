package de.zalronix.mediatrix.servicecenterpanel.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import de.zalronix.mediatrix.servicecenterpanel.view.MediatrixServiceCenterView;
import de.zalronix.mediatrix.servicecenterpanel.view.MediatrixServiceCenterViewRead;

import java.awt.GraphicsEnvironment;
import java.awt.Window;

import javax.swing.JFrame;
import javax.swing.JTabbedPane;

import org.junit.Assume;
import org.junit.Test;

/** The service-centre menu entry's windows come from the locator's bean files: the full one and the read-only one. */
public class MediatrixServiceLocatorTest {

    @Test
    public void handsOutBothServiceCenterViews() {
        // the views are frames that show themselves (xvfb-run here)
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        Object view = MediatrixServiceLocator.getService("serviceCenterView");
        Object read = MediatrixServiceLocator.getService("serviceCenterViewRead");
        try {
            assertTrue(view instanceof MediatrixServiceCenterView);
            assertTrue(read instanceof MediatrixServiceCenterViewRead);
            assertEquals(3, tabs((JFrame) view).getTabCount());
            assertEquals("Process-Orders", tabs((JFrame) view).getTitleAt(2));
            assertEquals(2, tabs((JFrame) read).getTabCount());
            assertTrue(((Window) view).isVisible());
            // a closed window is disposed: the next click gets a new one
            assertNotSame(read, MediatrixServiceLocator.getService("serviceCenterViewRead"));
        } finally {
            for (Window window : Window.getWindows()) {
                if (window instanceof MediatrixServiceCenterView || window instanceof MediatrixServiceCenterViewRead) {
                    window.dispose();
                }
            }
        }
    }

    private static JTabbedPane tabs(JFrame frame) {
        return (JTabbedPane) frame.getContentPane().getComponent(0);
    }
}
