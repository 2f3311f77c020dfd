/*
 * Points the office install, library and temp paths at the temp directory and builds the
 * OpenOffice letter dialog for a question with an e-mail answer. The dialog's first panel must
 * hold a label carrying the start error. The editor container must be an OpenOfficeEditor that
 * returns itself as its main panel. The test's properties and noa.native.lib.path are cleared
 * afterwards, and both windows are disposed.
 */
package de.zalronix.mediatrix.modules.openoffice;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import de.zalronix.mediatrix.client.connect.ClientServer;
import de.zalronix.mediatrix.client.dialog.objects.answer.AnswerEmail;
import de.zalronix.mediatrix.data.Answer;
import de.zalronix.mediatrix.data.Question;

import java.awt.Component;
import java.awt.GraphicsEnvironment;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/** The letter dialog of a question: the office suite cannot be started, so its panel shows the error and the editor stays empty. */
public class OpenOfficeTest {

    /**
     * A failed assumption in class setup skips every test of the class, and it also keeps login
     * from running without a display.
     */
    @BeforeClass
    public static void login() throws Exception {
        // the dialog needs a display (xvfb-run here)
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        ClientServer.login();
    }

    @AfterClass
    public static void logout() {
        // Logout runs only when login could have run, mirroring the assumption in login.
        if (!GraphicsEnvironment.isHeadless()) {
            ClientServer.logout();
        }
    }

    @Test
    public void showsErrorLabelWhenOfficeCannotStart() throws Exception {
        // The separator is appended so the value ends as a directory path.
        String temp = System.getProperty("java.io.tmpdir") + "/";
        System.setProperty("oop.path.temp", temp);
        System.setProperty("oop.path.install", temp);
        System.setProperty("oop.path.lib", temp);
        Question question = new Question();
        question.setSubject("Brief");
        JFrame parent = new JFrame();
        // The dialog stays null until its constructor returns, so the finally disposes only a
        // dialog that exists.
        OpenOffice office = null;
        try {
            office = new OpenOffice(parent, question, new AnswerEmail(question, new Answer()));
            JPanel noaPanel = (JPanel) office.getContentPane().getComponent(0);
            String error = null;
            // If the panel holds several labels, the last one's text is checked.
            for (Component c : noaPanel.getComponents()) {
                if (c instanceof JLabel) {
                    error = ((JLabel) c).getText();
                }
            }
            assertNotNull("no error label", error);
            assertTrue(error, error.startsWith("An error occured while creating the NOA panel: "));
            assertTrue(error, error.contains("cannot be started"));
            OpenOfficeEditor editor = (OpenOfficeEditor) office.getEditorContainer();
            // The editor container must be the OpenOfficeEditor itself, returned again as its own
            // main panel.
            assertSame(editor, editor.getMainPanel());
        } finally {
            System.clearProperty("oop.path.temp");
            System.clearProperty("oop.path.install");
            System.clearProperty("oop.path.lib");
            System.clearProperty("noa.native.lib.path");
            if (office != null) {
                office.dispose();
            }
            parent.dispose();
        }
    }
}
