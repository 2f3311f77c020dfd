package de.zalronix.mediatrix.modules.tools.ixedit;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The editor takes HTML in, keeps its bold and colour while text is typed into it, and gives HTML back. */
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
}
