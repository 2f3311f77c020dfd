/*
 * Integration tests that drive the desktop client against a running web app over HTTP, using
 * ClientServer to log in and out and TestUnit for direct database access. The login test inserts
 * its own operator row so a refused login leaves admin untouched; the other tests log in through
 * ClientServer.login. The answer test also starts a GreenMail SMTP server, points a fresh project
 * and subproject at it and drives the Swing pages by finding components by type and index, so the
 * order of fields on those pages is part of what it relies on. It needs a display and clears the
 * system properties it sets.
 */
package de.zalronix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import de.zalronix.base.tools.connect.ServerSequencer;
import de.zalronix.base.tools.encoder.Crypter;
import de.zalronix.mediatrix.TestUnit;
import de.zalronix.mediatrix.api.API;
import de.zalronix.mediatrix.api.interfaces.IMenuExtension;
import de.zalronix.mediatrix.api.interfaces.textobjects.ITextObject;
import de.zalronix.mediatrix.client.connect.ClientServer;
import de.zalronix.mediatrix.client.connect.ClientTOPersistence;
import de.zalronix.mediatrix.client.connect.MediatrixClientAPI;
import de.zalronix.mediatrix.client.dialog.MainMenu;
import de.zalronix.mediatrix.client.dialog.MediaTrixShortCutPanel;
import de.zalronix.mediatrix.client.dialog.Start;
import de.zalronix.mediatrix.client.dialog.objects.answer.AnswerEmail;
import de.zalronix.mediatrix.client.dialog.objects.answer.AnswerHeader;
import de.zalronix.mediatrix.client.dialog.operate.QuestionAnswer;
import de.zalronix.mediatrix.client.dialog.util.newmail.NewMailFrame;
import de.zalronix.mediatrix.client.util.Repository;
import de.zalronix.mediatrix.modules.businessrules.DefaultMediatrixClientExtension;
import de.zalronix.mediatrix.modules.businessrules.MXClientExtension;
import de.zalronix.mediatrix.modules.chat.FastAccessBar;
import de.zalronix.mediatrix.modules.openoffice.OpenOffice;
import de.zalronix.mediatrix.server.connect.Inbox;
import de.zalronix.mediatrix.server.connect.ServerProject;
import de.zalronix.mediatrix.server.connect.ServerSubproject;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

import javax.mail.internet.MimeMessage;
import javax.swing.AbstractButton;
import javax.swing.JEditorPane;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Assume;
import org.junit.Test;

/**
 * The client against the web app over HTTP: login as MediatrixClient does it, the session kept by
 * Ping, the client extensions found, registered and set up in the main menu with their permission checks,
 * the operator's next question and a new mail.
 */
public class MediatrixClientTest {

    /**
     * Runs after each test, also after a failed one, so no session outlives its test.
     */
    @After
    public void logout() {
        ClientServer.logout();
    }

    /** A wrong password gets the server's refusal; admin/admin opens a session that Ping keeps. */
    @Test
    public void login() throws Exception {
        String url = ClientServer.url();
        // the refusal locks the operator for a while: an operator of its own, not admin
        int id = ServerSequencer.GetId("mitarbeiter");
        // The operator is active, in rights profile 0, not deleted and not locked, with the digest
        // of "secret"+id as password; only the wrong password makes the login fail.
        try (Connection con = TestUnit.connect(); PreparedStatement ps = con.prepareStatement(
                "INSERT INTO mitarbeiter (id, loginname, kennwort, name, email, rolle, aktiv, rechteprofilid,"
                        + " geloeschtam, gesperrtvon, gesperrtam) VALUES (?, ?, ?, ?, '', '', 1, 0, 0, 0, 0)")) {
            ps.setInt(1, id);
            ps.setString(2, "clientop" + id);
            ps.setString(3, Crypter.getDigestString("secret" + id));
            ps.setString(4, "clientop" + id);
            ps.executeUpdate();
        }
        MediatrixClientAPI api = new MediatrixClientAPI(url);
        MediatrixClient client = new MediatrixClient(api);
        // login returns the refusal text on failure and null on success, which the asserts below
        // rely on.
        String refusal = client.login("clientop" + id, "wrong");
        assertNotNull(refusal);
        assertTrue(refusal, api.getLastLoginPermission().isLoginDenied());
        assertNull(api.getCurrentOperator());

        assertNull(client.login("admin", "admin"));
        API.setClientAPI(api);
        // admin is the operator with id 1.
        assertEquals(1, api.getCurrentOperator().getId());
        // as the client's ping timer sends it
        Hashtable<?, ?> ping = (Hashtable<?, ?>) api.exchange("Ping", "ping", 1,
                new Object[] { api.getCurrentOperator().getId(), api.getCurrentOperator().getSessionId() });
        // A non-null reply shows the server accepted the operator id and session id.
        assertNotNull(ping);
    }

    /** Every part's client extension and menu extension is loaded; the permitted ones enter the main menu. */
    @Test
    public void extensionsLoaded() throws Exception {
        MediatrixClientAPI api = ClientServer.login();
        MediatrixClient client = new MediatrixClient(api);
        // Fills client.extensions and client.menuExtensions, both read below.
        client.loadExtensions();
        Set<String> prefixes = new HashSet<String>();
        for (DefaultMediatrixClientExtension extension : client.extensions) {
            prefixes.add(extension.getClass().getAnnotation(MXClientExtension.class).prefix());
        }
        // Each of these six prefixes must be present; the assertion message lists the ones found.
        for (String prefix : new String[] { "tox", "val", "tko", "tips", "facebook_", "twitter_" }) {
            assertTrue(prefixes.toString(), prefixes.contains(prefix));
        }
        Set<String> menus = new HashSet<String>();
        for (IMenuExtension extension : client.menuExtensions) {
            menus.add(extension.getClass().getSimpleName());
        }
        assertTrue(menus.toString(), menus.contains("TipEditorMenuExtension"));
        assertTrue(menus.toString(), menus.contains("ServiceCenterMenuExtension"));

        MainMenu menu = new MainMenu(null, null);
        for (DefaultMediatrixClientExtension extension : client.extensions) {
            // Each extension adds its actions to the menu through setupActions, with a fresh fast
            // access bar and shortcut panel.
            extension.setupActions(menu, new FastAccessBar(), new MediaTrixShortCutPanel());
        }
        menu.addMenuExtensions(client.menuExtensions);
        // admin holds every right: the tip editor and the service centre; no phone entry while no project offers
        // phone contact to him
        assertEquals(2, menu.getStartMenu().getItemCount());
        // The third menu, index 2, must be Extras with exactly two entries.
        JMenu extras = menu.getMenu(2);
        assertEquals("Extras", extras.getText());
        assertEquals(2, extras.getItemCount());
    }

    /**
     * The operator takes the next question of his subproject from the main window's entry, answers it with a text
     * module typed as "#id#" and sends it: the answer reaches the mail server and the question is done. The letter
     * button opens the office letter. A new e-mail from the subproject reaches the server, whose licence check
     * refuses to store it (as ServerQuestion.store says), so nothing is sent.
     */
    @Test
    public void nextQuestionAnsweredAndNewMail() throws Exception {
        // Without a display the test is skipped rather than failed, since it opens Swing windows.
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        // Port 0 lets GreenMail take a free port, which is read back for the smtp address.
        GreenMail mail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        mail.start();
        String temp = System.getProperty("java.io.tmpdir") + "/";
        try (Connection con = TestUnit.connect()) {
            MediatrixClientAPI api = ClientServer.login();
            Inbox inbox = new Inbox(con, "nextquestion");
            String smtp = "127.0.0.1:" + mail.getSmtp().getPort();
            // Project and subproject both send over the test SMTP server; each store must succeed
            // before the question is created.
            inbox.project.setEmailServerIn(smtp);
            inbox.project.setEmailSenderAddress("support@" + inbox.project.getName() + ".test");
            assertTrue(new ServerProject().store(con, inbox.project));
            inbox.subproject.setEmailIn(smtp);
            inbox.subproject.setSenderAnswerAddress("support@" + inbox.project.getName() + ".test");
            assertTrue(new ServerSubproject().store(con, inbox.subproject));
            // The id of the new question, compared later with the question on the page the client
            // opens.
            int id = inbox.question(con, "customer@example.test", "Where is my parcel?");
            ClientTOPersistence persistence = new ClientTOPersistence();
            ITextObject text = persistence.getNewTextObject();
            text.setProjectId(inbox.project.getId());
            text.setShortDescription("parcel");
            text.setLongDescription("It is on its way.");
            text.setEmailText(true);
            // Long.MAX_VALUE keeps the text module valid for the whole test.
            text.setValidTo(Long.MAX_VALUE);
            // The stored object carries the id that is typed into the editor below.
            text = persistence.storeTextObject(text);
            // the operator works on the new subproject alone
            api.getCurrentOperator().getResponsibilities().clear();
            api.getCurrentOperator().addResponsibility(inbox.subproject);

            MediatrixClient client = new MediatrixClient(api);
            Start start = new Start("MediatrixClientTest", new MainMenu(null, null), "");
            // The client's private start field is set by reflection so nextQuestion opens its page
            // in this window.
            Field field = MediatrixClient.class.getDeclaredField("start");
            field.setAccessible(true);
            field.set(client, start);
            client.nextQuestion();
            // The question page sits in the right half of the split screen.
            QuestionAnswer page = (QuestionAnswer) start.getSplitScreen().getRightComponent();
            assertEquals(id, page.getQuestion().getId());
            // The first JEditorPane inside the first AnswerEmail of the page.
            JEditorPane editor = ClientServer.component(ClientServer.component(page, AnswerEmail.class, 0), JEditorPane.class, 0);
            editor.setText("#" + text.getId());
            // With the caret at the end, the typed '#' closes "#id#", and the listeners put the
            // module's long description in its place.
            editor.setCaretPosition(editor.getDocument().getLength());
            // the closing "#" as typed (its listeners, as the focus manager hands it to them)
            KeyEvent hash = new KeyEvent(editor, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, '#');
            for (KeyListener listener : editor.getKeyListeners()) {
                listener.keyTyped(hash);
            }
            assertEquals("It is on its way.", editor.getText().trim());
            // The second text field of the answer header takes the address later asserted as the
            // Cc header of the sent mail.
            ClientServer.component(ClientServer.component(page, AnswerHeader.class, 0), JTextField.class, 1).setText("accounting@example.test");

            // The office paths point at the temp folder for the letter; the finally block clears
            // them again.
            System.setProperty("oop.path.temp", temp);
            System.setProperty("oop.path.install", temp);
            System.setProperty("oop.path.lib", temp);
            page.getButton("brief").doClick();
            Window letter = null;
            // Keeps the last showing OpenOffice window; the letter button must have opened one.
            for (Window window : Window.getWindows()) {
                letter = window instanceof OpenOffice && window.isShowing() ? window : letter;
            }
            assertNotNull(letter);
            letter.dispose();

            page.getButton("senden").doClick();
            // one delivery to An, one to CC
            assertTrue(mail.waitForIncomingEmail(5000, 2));
            // The first of the two messages: the customer is its first recipient, and the Cc
            // header joins its addresses with ",".
            MimeMessage sent = mail.getReceivedMessages()[0];
            assertEquals("customer@example.test", sent.getAllRecipients()[0].toString());
            assertEquals("accounting@example.test", sent.getHeader("Cc", ","));
            assertTrue(GreenMailUtil.getBody(sent).contains("It is on its way."));
            // Sending marks the question "erledigt" and leaves no OperatorModus in the repository.
            assertEquals("erledigt", api.getQuestionAPI().load(id).getStatus());
            assertNull(Repository.getObject("OperatorModus"));
            start.dispose();

            final NewMailFrame frame = client.newMail(null);
            // Text fields 0 and 1 are recipient and subject, the first text area holds the body.
            ClientServer.component(frame, JTextField.class, 0).setText("someone@example.test");
            ClientServer.component(frame, JTextField.class, 1).setText("News");
            ClientServer.component(frame, JTextArea.class, 0).setText("A new mail");
            // The send click runs later on the event thread, so this thread stays free to look for
            // the dialog the click opens.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    ((AbstractButton) frame.getContentPane().getComponent(2)).doClick();
                }
            });
            JOptionPane refusal = null;
            // Polls up to 100 times at 100 ms, about ten seconds, and keeps the first JOptionPane
            // found in a showing window.
            for (int i = 0; i < 100 && refusal == null; i++) {
                Thread.sleep(100);
                for (Window window : Window.getWindows()) {
                    refusal = window.isShowing() && refusal == null ? ClientServer.component(window, JOptionPane.class, 0) : refusal;
                }
            }
            String message = String.valueOf(refusal.getMessage());
            SwingUtilities.getWindowAncestor(refusal).dispose();
            frame.dispose();
            // The refusal names the licence, and the mail count is still 2, so the new mail was
            // not sent.
            assertTrue(message, message.contains("License"));
            assertEquals(2, mail.getReceivedMessages().length);
        } finally {
            // Clears the properties, also noa.native.lib.path, and stops the mail server even when
            // an assertion failed.
            System.clearProperty("oop.path.temp");
            System.clearProperty("oop.path.install");
            System.clearProperty("oop.path.lib");
            System.clearProperty("noa.native.lib.path");
            mail.stop();
        }
    }
}
