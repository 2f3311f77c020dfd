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
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The legacy daemon's monitor thread sends a supervised answer whose supervision time has ended; its
 * parent daemon is made behind the licence check (see ReceiveThreadTest.parent()).
 */
public class MonitorThreadTest {

    private GreenMail mail;

    @BeforeClass
    public static void unit() throws Exception {
        TestUnit.home();
    }

    @After
    public void stop() {
        if (mail != null) {
            mail.stop();
        }
    }

    @Test
    public void supervisedAnswerIsSentWhenItsTimeEnds() throws Exception {
        int smtp = DaemonFixture.freePort();
        mail = new GreenMail(new ServerSetup(smtp, "127.0.0.1", "smtp"));
        mail.start();
        String name = "monitorthread" + System.nanoTime();
        Project project = DaemonFixture.project(name, "127.0.0.1:" + smtp);
        Subproject subproject = DaemonFixture.subproject(project, name, 0);
        int operator = ServerSequencer.GetId("mitarbeiter");
        int question = ServerSequencer.GetId("frage");
        int questionMail = ServerSequencer.GetId("email");
        int answerMail = ServerSequencer.GetId("email");
        int answer = ServerSequencer.GetId("antwort");
        int customer = ServerSequencer.GetId("kunde");
        int ccase = ServerSequencer.GetId("vorgang");
        try (Connection con = TestUnit.connect()) {
            // here a supervision time of 0 means: supervised until released by hand
            execute(con, "UPDATE teilprojekt SET maxueberwachungsdauer = 1000 WHERE id = ?", subproject.getId());
            execute(con, "INSERT INTO mitarbeiter (id, loginname, name, email, aktiv) VALUES (?, ?, ?, ?, 1)", operator, name, name,
                    name + "@operator.example.org");
            execute(con, "INSERT INTO email (id, sender, receiver, subject, body) VALUES (?, ?, ?, 'Parcel', 'Where is it?')",
                    questionMail, name + "@customer.example.org", name + "@example.org");
            execute(con, "INSERT INTO kunde (id, projektid, name, email) VALUES (?, ?, ?, ?)", customer, project.getId(), name,
                    name + "@customer.example.org");
            execute(con, "INSERT INTO vorgang (id, kundenid, titel) VALUES (?, ?, 'Parcel')", ccase, customer);
            execute(con, "INSERT INTO frage (id, emailid, vorgangid, teilprojektid, status, globalerstatus, whitekey)"
                    + " VALUES (?, ?, ?, ?, 'beantwortet', 'beantwortet', 'registered')", question, questionMail, ccase,
                    subproject.getId());
            execute(con, "INSERT INTO email (id, mid, sender, receiver, subject, body, headers, messageid, returnpath, cc, bcc,"
                    + " referenz, contenttype) VALUES (?, ?, ?, ?, ?, ?, '', '', '', '', '', '', 'text/plain')",
                    answerMail, operator, name + "@example.org", name + "@customer.example.org", "Re: Parcel " + name,
                    "It is on its way.");
            execute(con, "INSERT INTO antwort (id, frageid, emailid, status, sendtime) VALUES (?, ?, ?, 'ueberwacht', ?)", answer,
                    question, answerMail, System.currentTimeMillis() - 60000);
        }

        new MonitorThread(project, ReceiveThreadTest.parent()).run();

        MimeMessage[] received = mail.getReceivedMessages();
        assertEquals(1, received.length);
        assertEquals(name + "@customer.example.org", received[0].getAllRecipients()[0].toString());
        assertTrue(GreenMailUtil.getBody(received[0]).contains("It is on its way."));
        try (Connection con = TestUnit.connect();
                PreparedStatement st = con.prepareStatement("SELECT status FROM antwort WHERE id = ?")) {
            st.setInt(1, answer);
            ResultSet rs = st.executeQuery();
            rs.next();
            assertNotEquals("ueberwacht", rs.getString(1));
        }
    }

    private static void execute(Connection con, String sql, Object... values) throws Exception {
        try (PreparedStatement st = con.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                st.setObject(i + 1, values[i]);
            }
            st.executeUpdate();
        }
    }
}
