/*
 * Runs an ECatJob for a project with external forwarding on a database of its own, set up by
 * TestUnit.ownHome() and switched back to the shared one after the class. A GreenMail SMTP server
 * on a free local port receives the forwarded mail. The subproject gets an external address and a
 * reply address, is stored again and attached to the project, and a new question with its mail is
 * inserted. An anonymous subclass records what the real import returns, which must be empty, and
 * then returns the inserted question loaded by id, so the job forwards exactly that one.
 * Afterwards the question row must still read 'neu' with gesperrtvon 0.
 */
package de.zalronix.mediatrix.server.daemon.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import de.zalronix.base.Global;
import de.zalronix.base.dbpooling.DBConnectionPoolFactory;
import de.zalronix.base.tools.connect.ServerSequencer;
import de.zalronix.mediatrix.TestUnit;
import de.zalronix.mediatrix.api.API;
import de.zalronix.mediatrix.data.Project;
import de.zalronix.mediatrix.data.Question;
import de.zalronix.mediatrix.data.Subproject;
import de.zalronix.mediatrix.server.connect.ServerSubproject;
import de.zalronix.mediatrix.server.daemon.DaemonFixture;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The categorizer job of a project. The external categorizer is not reachable here (its stand-in hands back no mail),
 * so the import locks and changes nothing; the test then hands the waiting question on as the categorizer would, and
 * the job forwards it by SMTP to its subproject's external address. Storing it afterwards ends in the licence refusal.
 */
public class ECatJobTest {

    /**
     * Mail server of the running test; stop() ends it after each test, also when the test fails.
     */
    private GreenMail mail;

    /** Forwarding looks through every project's and subproject's address: a database of its own. */
    @BeforeClass
    public static void unit() throws Exception {
        TestUnit.ownHome();
    }

    /**
     * Switches back to the shared database, so that later test classes do not run on this class's
     * own one.
     */
    @AfterClass
    public static void sharedUnit() throws Exception {
        TestUnit.home();
    }

    @After
    public void stop() {
        if (mail != null) {
            mail.stop();
        }
    }

    @Test
    public void importLeavesQuestionAndImportedOneIsForwarded() throws Exception {
        int smtp = DaemonFixture.freePort();
        mail = new GreenMail(new ServerSetup(smtp, "127.0.0.1", "smtp"));
        mail.start();
        String name = "ecat" + System.nanoTime();
        final Project project = DaemonFixture.project(name, "127.0.0.1:" + smtp);
        // Set on the object handed to the job; the project itself is not stored again.
        project.setExternalForwarding(true);
        Subproject subproject = DaemonFixture.subproject(project, name, 0);
        subproject.setExternalEmail(name + "@external.example.org");
        subproject.setReplyAddress(name + "@example.org");
        Connection pooled = DBConnectionPoolFactory.getPool().getCon();
        try {
            // Stored through a new ServerSubproject so that the external and reply addresses reach
            // the database, and committed when auto-commit is off.
            new ServerSubproject().store(pooled, subproject);
            if (!pooled.getAutoCommit()) {
                pooled.commit();
            }
        } finally {
            DBConnectionPoolFactory.getPool().releaseCon(pooled);
        }
        // Attached in memory, so the project the job is given carries just this subproject.
        project.setSubprojects(Collections.singletonList(subproject));
        final int question = ServerSequencer.GetId("frage");
        int questionMail = ServerSequencer.GetId("email");
        try (Connection con = TestUnit.connect()) {
            TestUnit.execute(con, "INSERT INTO email (id, sender, receiver, subject, body, headers, messageid, returnpath, cc, bcc, referenz,"
                    + " contenttype) VALUES (?, ?, ?, 'Vertrag', 'Bitte kuendigen', '', '', '', '', '', '', 'text/plain')",
                    questionMail, name + "@customer.example.org", name + "@example.org");
            TestUnit.execute(con, "INSERT INTO frage (id, emailid, teilprojektid, status, globalerstatus, whitekey)"
                    + " VALUES (?, ?, ?, 'neu', 'neu', 'registered')", question, questionMail, subproject.getId());
        }
        final List<Question> fromCategorizer = new ArrayList<Question>();
        // The override keeps the real import call and records its result, then substitutes the
        // question loaded by id with the flag true.
        new ECatJob(Global.DEFAULT_MANDANT_NAME, project, new UnitModel()) {
            @Override
            public List<Question> importFromExternalCategorizer() {
                fromCategorizer.addAll(super.importFromExternalCategorizer());
                Connection con = DBConnectionPoolFactory.getPool().getCon();
                try {
                    List<Question> imported = new ArrayList<Question>();
                    imported.add(API.getServerAPI().getQuestionAPI().load(con, question, true));
                    return imported;
                } catch (Exception e) {
                    // The overriding method declares no checked exceptions, so a failed load is
                    // wrapped.
                    throw new IllegalStateException(e);
                } finally {
                    DBConnectionPoolFactory.getPool().releaseCon(con);
                }
            }
        }.run();

        // The real import must have returned nothing.
        assertTrue(fromCategorizer.isEmpty());
        MimeMessage[] received = mail.getReceivedMessages();
        assertEquals(1, received.length);
        // Exactly one mail, sent to the subproject's external address and keeping the question's
        // subject.
        assertEquals(name + "@external.example.org", received[0].getAllRecipients()[0].toString());
        assertEquals("Vertrag", received[0].getSubject());
        // storing the forwarded question is refused by the licence stand-in, so its row stays as it was
        try (Connection con = TestUnit.connect();
                PreparedStatement st = con.prepareStatement("SELECT status, gesperrtvon FROM frage WHERE id = ?")) {
            st.setInt(1, question);
            ResultSet rs = st.executeQuery();
            rs.next();
            // Status 'neu' and gesperrtvon 0 mean the import left no lock and the question was not
            // changed.
            assertEquals("neu", rs.getString(1));
            assertEquals(0, rs.getInt(2));
        }
    }
}
