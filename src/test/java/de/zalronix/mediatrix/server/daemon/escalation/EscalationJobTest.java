/*
 * Three tests each run EscalationJob once against a GreenMail SMTP server on loopback, with frage
 * rows whose eskalationstart lies a set number of minutes back. The job input comes from
 * ProjectSubprojectWrapper.Builder: the first two tests pass project and subproject, the third
 * only the project. Afterwards eskstufe is read per question with the level helper, and the mails
 * GreenMail received are counted. Two tests set a key in Global's config only around the run.
 */
package de.zalronix.mediatrix.server.daemon.escalation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import de.zalronix.base.Global;
import de.zalronix.base.tools.connect.ServerSequencer;
import de.zalronix.mediatrix.TestUnit;
import de.zalronix.mediatrix.data.Project;
import de.zalronix.mediatrix.data.Subproject;
import de.zalronix.mediatrix.server.daemon.DaemonFixture;
import de.zalronix.mediatrix.server.daemon.helper.ProjectSubprojectWrapper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Calendar;

import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** A question waiting longer than the subproject's first escalation age reaches level 1 and is mailed to the level-1 escalation person. */
public class EscalationJobTest {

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
    public void overdueQuestionIsEscalatedAndMailed() throws Exception {
        int smtp = DaemonFixture.freePort();
        mail = new GreenMail(new ServerSetup(smtp, "127.0.0.1", "smtp"));
        mail.start();
        String name = "escalation" + System.nanoTime();
        Project project = DaemonFixture.project(name, "127.0.0.1:" + smtp);
        // The two questions below start 61 and 59 minutes back, one minute on each side of this
        // 60, and only the older one is expected to reach level 1.
        Subproject subproject = DaemonFixture.subproject(project, name, 60);
        int operator = ServerSequencer.GetId("mitarbeiter");
        int question = ServerSequencer.GetId("frage");
        int waiting = ServerSequencer.GetId("frage");
        long now = System.currentTimeMillis();
        try (Connection con = TestUnit.connect()) {
            // The operator's email is the address the escalation mail must reach; the
            // eskalationsperson row below ties that operator to the subproject at stufe 1.
            try (PreparedStatement st = con.prepareStatement(
                    "INSERT INTO mitarbeiter (id, loginname, name, email, aktiv) VALUES (?, ?, ?, ?, 1)")) {
                st.setInt(1, operator);
                st.setString(2, name);
                st.setString(3, name);
                st.setString(4, name + "@escalation.example.org");
                st.executeUpdate();
            }
            try (PreparedStatement st = con.prepareStatement(
                    "INSERT INTO eskalationsperson (teilprojektid, mitarbeiterid, stufe) VALUES (?, ?, 1)")) {
                st.setInt(1, subproject.getId());
                st.setInt(2, operator);
                st.executeUpdate();
            }
            int questionMail = ServerSequencer.GetId("email");
            int waitingMail = ServerSequencer.GetId("email");
            // Each frage gets its own email row; the subjects differ only by the id.
            try (PreparedStatement st = con.prepareStatement("INSERT INTO email (id, sender, subject) VALUES (?, ?, ?)")) {
                for (int id : new int[] {questionMail, waitingMail}) {
                    st.setInt(1, id);
                    st.setString(2, "customer@example.org");
                    st.setString(3, "Parcel " + id);
                    st.executeUpdate();
                }
            }
            try (PreparedStatement st = con.prepareStatement("INSERT INTO frage (id, emailid, teilprojektid, status,"
                    + " eskalationstart, whitekey) VALUES (?, ?, ?, 'neu', ?, 'registered')")) {
                st.setInt(1, question);
                st.setInt(2, questionMail);
                st.setInt(3, subproject.getId());
                // The L makes the arithmetic long: 61 minutes is 3,660,000 ms before now, and 59
                // minutes is 3,540,000 ms.
                st.setLong(4, now - 61 * 60 * 1000L);
                st.executeUpdate();
                // The statement is reused, and JDBC keeps bound parameters, so teilprojektid stays
                // bound from the first insert while id, emailid and start change.
                st.setInt(1, waiting);
                st.setInt(2, waitingMail);
                st.setLong(4, now - 59 * 60 * 1000L);
                st.executeUpdate();
            }
        }

        new EscalationJob(Global.DEFAULT_MANDANT_NAME, new ProjectSubprojectWrapper.Builder().withProject(project)
                .withSubproject(subproject).build()).run();

        try (Connection con = TestUnit.connect();
                PreparedStatement st = con.prepareStatement("SELECT eskstufe FROM frage WHERE id = ?")) {
            assertEquals(1, level(st, question));
            // Level 0 for the 59-minute question shows the age threshold is applied, not merely
            // that every question is raised.
            assertEquals(0, level(st, waiting));
        }
        MimeMessage[] received = mail.getReceivedMessages();
        assertEquals(1, received.length);
        assertEquals(name + "@escalation.example.org", received[0].getAllRecipients()[0].toString());
        // The subject is only checked to contain the run's unique name, not an exact text.
        assertTrue(received[0].getSubject(), received[0].getSubject().contains(name));
    }

    /** With "eschour" set to the current hour, each subproject's job escalates once, not only the first job of the hour. */
    @Test
    public void everySubprojectIsEscalatedInTheConfiguredHour() throws Exception {
        int smtp = DaemonFixture.freePort();
        mail = new GreenMail(new ServerSetup(smtp, "127.0.0.1", "smtp"));
        mail.start();
        String name = "eschour" + System.nanoTime();
        Project project = DaemonFixture.project(name, "127.0.0.1:" + smtp);
        Subproject first = DaemonFixture.subproject(project, name + "a", 60);
        Subproject second = DaemonFixture.subproject(project, name + "b", 60);
        int firstQuestion = overdueQuestion(first, name + "a");
        int secondQuestion = overdueQuestion(second, name + "b");
        // Waits while the clock is in the last ten seconds of an hour, so the hour read next is
        // still the current hour while both jobs run.
        while (Calendar.getInstance().get(Calendar.MINUTE) == 59 && Calendar.getInstance().get(Calendar.SECOND) > 50) {
            Thread.sleep(1000);
        }
        // The hour of day goes in as a decimal string; for example, at 14:20 eschour becomes "14".
        Global.putProperty("eschour", String.valueOf(Calendar.getInstance().get(Calendar.HOUR_OF_DAY)));
        try {
            // Both jobs run within the same hour under the same eschour value. Each is expected to
            // raise its own subproject's question, which the two level checks and the count of two
            // mails verify.
            for (Subproject subproject : new Subproject[] {first, second}) {
                new EscalationJob(Global.DEFAULT_MANDANT_NAME, new ProjectSubprojectWrapper.Builder().withProject(project)
                        .withSubproject(subproject).build()).run();
            }
        } finally {
            // Removed in finally so the setting cannot reach later tests, even when a job throws.
            Global.getConfig().remove("eschour");
        }

        try (Connection con = TestUnit.connect();
                PreparedStatement st = con.prepareStatement("SELECT eskstufe FROM frage WHERE id = ?")) {
            assertEquals(1, level(st, firstQuestion));
            assertEquals(1, level(st, secondQuestion));
        }
        assertEquals(2, mail.getReceivedMessages().length);
    }

    /** A project-based job with "cleanescalation" gives its questions without a start one and still escalates the overdue ones. */
    @Test
    public void projectBasedJobCleansEscalationStartAndEscalates() throws Exception {
        int smtp = DaemonFixture.freePort();
        mail = new GreenMail(new ServerSetup(smtp, "127.0.0.1", "smtp"));
        mail.start();
        String name = "escclean" + System.nanoTime();
        Project project = DaemonFixture.project(name, "127.0.0.1:" + smtp);
        Subproject subproject = DaemonFixture.subproject(project, name, 60);
        int question = overdueQuestion(subproject, name);
        int unstarted = ServerSequencer.GetId("frage");
        try (Connection con = TestUnit.connect()) {
            // eskalationstart 0 gives this frage no start; it has no email row and is only checked
            // afterwards for a start above zero.
            TestUnit.execute(con, "INSERT INTO frage (id, teilprojektid, status, eskalationstart, whitekey) VALUES (?, ?, 'neu', 0, 'registered')",
                    unstarted, subproject.getId());
        }
        Global.putProperty("cleanescalation", "1");
        try {
            // Only the project goes into the wrapper, giving the project-based form of the job
            // that this test is about.
            new EscalationJob(Global.DEFAULT_MANDANT_NAME, new ProjectSubprojectWrapper.Builder().withProject(project).build()).run();
        } finally {
            Global.getConfig().remove("cleanescalation");
        }

        try (Connection con = TestUnit.connect();
                PreparedStatement st = con.prepareStatement("SELECT eskstufe FROM frage WHERE id = ?");
                PreparedStatement start = con.prepareStatement("SELECT eskalationstart FROM frage WHERE id = ?")) {
            assertEquals(1, level(st, question));
            start.setInt(1, unstarted);
            ResultSet rs = start.executeQuery();
            rs.next();
            // Any positive start is accepted; the exact time written is not checked.
            assertTrue(rs.getLong(1) > 0);
        }
        // One mail is expected: the overdue question's. The question whose start was just set is
        // not expected to escalate in the same run.
        assertEquals(1, mail.getReceivedMessages().length);
    }

    /** A question of the subproject waiting 61 minutes, and a level-1 escalation person of its own. */
    private static int overdueQuestion(Subproject subproject, String name) throws Exception {
        // Each call draws fresh ids, so two calls in one test give two independent operators,
        // mails and questions. The operator's login and address reuse name, which is why callers
        // pass a distinct name per call.
        int operator = ServerSequencer.GetId("mitarbeiter");
        int question = ServerSequencer.GetId("frage");
        int questionMail = ServerSequencer.GetId("email");
        try (Connection con = TestUnit.connect()) {
            TestUnit.execute(con, "INSERT INTO mitarbeiter (id, loginname, name, email, aktiv) VALUES (?, ?, ?, ?, 1)", operator, name, name,
                    name + "@escalation.example.org");
            TestUnit.execute(con, "INSERT INTO eskalationsperson (teilprojektid, mitarbeiterid, stufe) VALUES (?, ?, 1)", subproject.getId(),
                    operator);
            TestUnit.execute(con, "INSERT INTO email (id, sender, subject) VALUES (?, 'customer@example.org', ?)", questionMail,
                    "Parcel " + questionMail);
            TestUnit.execute(con, "INSERT INTO frage (id, emailid, teilprojektid, status, eskalationstart, whitekey)"
                    + " VALUES (?, ?, ?, 'neu', ?, 'registered')", question, questionMail, subproject.getId(),
                    System.currentTimeMillis() - 61 * 60 * 1000L);
        }
        return question;
    }

    /**
     * Reads eskstufe of the first row for the id; JDBC getInt returns 0 for SQL NULL, so a NULL
     * column also reads as 0.
     */
    private static int level(PreparedStatement st, int id) throws Exception {
        st.setInt(1, id);
        ResultSet rs = st.executeQuery();
        rs.next();
        return rs.getInt(1);
    }
}
