package de.zalronix.mediatrix.modules.tools.ixedit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.zalronix.mediatrix.api.API;
import de.zalronix.mediatrix.modules.tools.ixedit.test.TestIXEdit;

import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.util.Arrays;

import org.junit.Assume;
import org.junit.Test;

/**
 * The editor takes HTML in, keeps its bold and colour while text is typed into it, and gives HTML back; its manual
 * test frame opens around an editor.
 */
public class ExtendedEditorTest {

    @Test
    public void editsTextWithTagsAndConvertsBackToHtml() throws Exception {
        ExtendedEditor editor = ExtendedEditor.getInstance();
        editor.setText("", true);
        editor.insertText("<HTML><BODY>Hallo <B>fett</B> und <FONT COLOR=\"#ff0000\">rot</FONT></BODY></HTML>", 0, false);
        String text = editor.getTextPane().getText();
        assertTrue(text, text.startsWith("Hallo fett und rot"));
        editor.insertText("Neu: ", 0, true);
        String html = editor.getText();
        assertTrue(html, html.contains("Neu: Hallo "));
        assertTrue(html, html.matches("(?is).*<B>(<FONT[^>]*>)?fett(</FONT>)?</B>.*"));
        assertTrue(html, html.matches("(?is).*<FONT[^>]*COLOR=\"#ff0000\"[^>]*>rot</FONT>.*"));
    }

    // replacing a word by a text that contains it ends after one pass over the text
    @Test(timeout = 10000)
    public void replaceAllEndsWhenTheNewTextContainsTheOld() throws Exception {
        ExtendedEditor editor = ExtendedEditor.getInstance();
        editor.setText("a b", true);
        editor.replaceAll("a", "aa");
        assertEquals("aa b", editor.getText());
    }

    // a question mark in styled text stays a question mark in the HTML
    @Test
    public void questionMarkInStyledTextStaysInHtml() throws Exception {
        ExtendedEditor editor = ExtendedEditor.getInstance();
        editor.setText("", true);
        editor.insertText("<HTML><BODY>Wie <B>geht</B> es?</BODY></HTML>", 0, false);
        String html = editor.getText();
        assertTrue(html, html.contains("es?"));
        assertFalse(html, html.contains("&szlig;"));
    }

    @Test
    public void testFrameOpensAroundAnEditor() throws Exception {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        try {
            TestIXEdit.main(new String[0]);
            Frame frame = Arrays.stream(Frame.getFrames()).filter(TestIXEdit.class::isInstance).findFirst().get();
            // the editor's panel and the button panel
            assertEquals(2, ((TestIXEdit) frame).getContentPane().getComponentCount());
            frame.dispose();
        } finally {
            API.setClientAPI(null);
        }
    }
}
