package de.zalronix.mediatrix.modules.tools.manual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.GraphicsEnvironment;

import org.junit.Assume;
import org.junit.Test;

/** The context help loads the help set and gives a key's page as plain text; an unknown key keeps the caller's text. */
public class ManualJavaHelpTest {

    @Test
    public void givesHelpPageForKey() throws Exception {
        // the help window needs a display (xvfb-run here)
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        ManualJavaHelp manual = new ManualJavaHelp();
        String tip = manual.getToolTip("Mediatrix", "kein Text");
        assertTrue(tip, tip.startsWith("Mediatrix: "));
        assertEquals("kein Text", manual.getToolTip("Gibt es nicht", "kein Text"));
    }
}
