/*
 * Runs the legacy daemon's MonitorThread once, on the test thread, against a local GreenMail SMTP
 * server, and checks which supervised mails it sends. Each test starts GreenMail on a free port,
 * points a new project's mail server at it, and gives the subproject a maximum supervision time of
 * 1000, so supervision of the fixture's answer has ended by the time the thread runs. The second
 * test gives a supervised question the same id as the supervised answer to check that both go out.
 * The parent daemon comes from ReceiveThreadTest.parent(), and stop() shuts GreenMail down after
 * each test.
 */
package de.zalronix.mediatrix.server.demon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import de.zalronix.base.tools.connect.ServerSequencer;
import de.zalronix.mediatrix.TestUnit;
import de.zalronix.mediatrix.data.Project;
import de.zalronix.mediatrix.data.Subproject;
import de.zalronix.mediatrix.server.daemon.DaemonFixture;

import java.sql.Connection;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The legacy daemon's monitor thread sends a supervised answer whose supervision time has ended; its
 * parent daemon is made behind the licence check (see ReceiveThreadTest.parent()).
 */
public class MonitorThreadTest {

    /**
     * Kept in a field so that stop() can shut the server down even when the test body fails.
     */
    private GreenMail mail;

    @BeforeClass
    public static void unit() throws Exception {
        TestUnit.home();
    }

    @After
    public void stop() {
        // mail is null when a test failed before creating the server.
        if (mail != null) {
            mail.stop();
        }
    }

    @Test
    public void supervisedAnswerIsSentWhenItsTimeEnds() throws Exception {
        // A free port lets GreenMail bind without clashing with other servers on the machine.
        int smtp = DaemonFixture.freePort();
        mail = new GreenMail(new ServerSetup(smtp, "127.0.0.1", "smtp"));
        mail.start();
        String name = "monitorthread" + System.nanoTime();
        // The project's mail server is the GreenMail address, so anything the monitor thread sends
        // lands in mail.
        Project project = DaemonFixture.project(name, "127.0.0.1:" + smtp);
        Subproject subproject = DaemonFixture.subproject(project, name, 0);
        try (Connection con = TestUnit.connect()) {
            // here a supervision time of 0 means: supervised until released by hand
            TestUnit.execute(con, "UPDATE teilprojekt SET maxueberwachungsdauer = 1000 WHERE id = ?", subproject.getId());
        }
        int answer = DaemonFixture.supervisedAnswer(subproject, name);

        // run() is called directly rather than started as a thread, so all sends are done when it
        // returns.
        new MonitorThread(project, ReceiveThreadTest.parent()).run();

        MimeMessage[] received = mail.getReceivedMessages();
        assertEquals(1, received.length);
        // The supervised answer from the fixture is addressed to the name-based customer address.
        assertEquals(name + "@customer.example.org", received[0].getAllRecipients()[0].toString());
        assertTrue(GreenMailUtil.getBody(received[0]).contains("It is on its way."));
        // Once sent, the answer must have left the supervised state.
        assertNotEquals("ueberwacht", DaemonFixture.answerStatus(answer));
    }

    @Test
    public void supervisedQuestionIsSentBesideAnAnswerOfTheSameId() throws Exception {
        int smtp = DaemonFixture.freePort();
        mail = new GreenMail(new ServerSetup(smtp, "127.0.0.1", "smtp"));
        mail.start();
        String name = "monitorsameid" + System.nanoTime();
        Project project = DaemonFixture.project(name, "127.0.0.1:" + smtp);
        Subproject subproject = DaemonFixture.subproject(project, name, 0);
        int answer = DaemonFixture.supervisedAnswer(subproject, name);
        // an id free in both tables, taken by the answer and by a supervised question
        int id = ServerSequencer.GetId("frage");
        int other = ServerSequencer.GetId("antwort");
        // Draws again from whichever sequence returned the smaller number until both match; for
        // example, frage 40 and antwort 37 take three more antwort draws if each draw is one
        // higher than the last.
        while (other != id) {
            if (other < id) {
                other = ServerSequencer.GetId("antwort");
            } else {
                id = ServerSequencer.GetId("frage");
            }
        }
        // Fresh ids for the operator who owns the question's mail, the mail itself, the customer
        // and the case.
        int operator = ServerSequencer.GetId("mitarbeiter");
        int questionMail = ServerSequencer.GetId("email");
        int customer = ServerSequencer.GetId("kunde");
        int ccase = ServerSequencer.GetId("vorgang");
        try (Connection con = TestUnit.connect()) {
            TestUnit.execute(con, "UPDATE teilprojekt SET maxueberwachungsdauer = 1000 WHERE id = ?", subproject.getId());
            // Moves the supervised answer onto the shared id, so an answer and a question with the
            // same id exist together.
            TestUnit.execute(con, "UPDATE antwort SET id = ? WHERE id = ?", id, answer);
            TestUnit.execute(con, "INSERT INTO mitarbeiter (id, loginname, name, email, aktiv) VALUES (?, ?, ?, ?, 1)", operator,
                    name + "q", name + "q", name + "q@operator.example.org");
            TestUnit.execute(con, "INSERT INTO kunde (id, projektid, name, email) VALUES (?, ?, ?, ?)", customer,
                    project.getId(), name, name + "@other.example.org");
            TestUnit.execute(con, "INSERT INTO vorgang (id, kundenid, titel) VALUES (?, ?, 'Invoice')", ccase, customer);
            // The mail's mid points at the operator inserted above, and its date lies a minute
            // back.
            TestUnit.execute(con, "INSERT INTO email (id, mid, sender, receiver, subject, body, headers, messageid, returnpath, cc, bcc,"
                    + " referenz, contenttype, emaildate) VALUES (?, ?, ?, ?, ?, 'Your invoice is attached.', '', '', '', '', '', '',"
                    + " 'text/plain', ?)", questionMail, operator, name + "@example.org", name + "@other.example.org",
                    "Invoice " + name, System.currentTimeMillis() - 60000);
            // a supervised question goes out as a forward to weitergeleitetan
            TestUnit.execute(con, "INSERT INTO frage (id, emailid, vorgangid, teilprojektid, status, globalerstatus, whitekey, weitergeleitetan)"
                    + " VALUES (?, ?, ?, ?, 'ueberwacht', 'ueberwacht', 'registered', ?)", id, questionMail, ccase, subproject.getId(),
                    name + "@other.example.org");
        }

        // Same synchronous run as in the first test, now with a supervised answer and a supervised
        // question sharing one id.
        new MonitorThread(project, ReceiveThreadTest.parent()).run();

        // A set of first recipients makes the check independent of send order; equality with the
        // two addresses means both items went out and nothing else did.
        Set<String> to = new HashSet<String>();
        for (MimeMessage m : mail.getReceivedMessages()) {
            to.add(m.getAllRecipients()[0].toString());
        }
        assertEquals(new HashSet<String>(Arrays.asList(name + "@customer.example.org", name + "@other.example.org")), to);
    }
}
