/*
 * Runs one scheduled report through its whole cycle on a real database and a local GreenMail SMTP
 * server. The test stores a project and subproject that point at that server, writes a question
 * dated within the last day, and stores a daily "allemails" report that is already due. The report
 * is found among the due ones, generated and mailed. Afterwards the mail's subject and CSV content
 * are checked, and so are the new execution times in the scheduledreport table.
 */
package de.zalronix.mediatrix.server.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import de.zalronix.base.dbpooling.DBConnectionPoolFactory;
import de.zalronix.base.tools.connect.ServerSequencer;
import de.zalronix.mediatrix.TestUnit;
import de.zalronix.mediatrix.api.API;
import de.zalronix.mediatrix.api.interfaces.IConnectionPool;
import de.zalronix.mediatrix.data.Project;
import de.zalronix.mediatrix.data.ReportElement;
import de.zalronix.mediatrix.data.ScheduledReport;
import de.zalronix.mediatrix.data.Subproject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Properties;

import javax.mail.internet.MimeMessage;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** A due scheduled report is found, run, mailed as CSV by SMTP and rescheduled. */
public class ServerScheduledReportTest {

    private static GreenMail mail;

    @BeforeClass
    public static void setUp() throws Exception {
        TestUnit.home();
        // Port 0 lets the system choose a free port, which is read back from getSmtp() once the
        // server has started.
        mail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        mail.start();
    }

    @AfterClass
    public static void tearDown() {
        if (mail != null) {
            mail.stop();
        }
    }

    @Test
    public void dueReportIsMailedAndRescheduled() throws Exception {
        IConnectionPool pool = DBConnectionPoolFactory.getPool();
        Connection con = pool.getCon();
        try {
            String name = "scheduled" + System.nanoTime();
            // The same host:port is used as the project's and the subproject's mail server, so the
            // report mail reaches GreenMail.
            String smtp = "127.0.0.1:" + mail.getSmtp().getPort();
            Project project = new Project();
            project.setName(name);
            project.setEmailServerIn(smtp);
            ((ServerProject) API.getServerAPI().getProjectAPI()).store(con, project);
            Subproject subproject = new Subproject();
            subproject.setProjectId(project.getId());
            subproject.setName(name);
            subproject.setEmailIn(smtp);
            subproject.setEmailOut("reports@" + name + ".test");
            subproject.setSenderAnswerAddress("reports@" + name + ".test");
            ((ServerSubproject) API.getServerAPI().getSubprojectAPI()).store(con, subproject);

            long now = System.currentTimeMillis();
            // a question of the last day, as the mail daemon writes it
            try (PreparedStatement ps = con.prepareStatement("INSERT INTO frage (id, teilprojektid, email_subject, status, email_date, "
                    + "geloeschtam, whitekey) VALUES (?, ?, 'Invoice missing', 'neu', ?, 0, 'test')")) {
                ps.setInt(1, ServerSequencer.GetId("frage"));
                ps.setInt(2, subproject.getId());
                // One hour before now (3600000 ms), which places the question inside the last day
                // that the report covers.
                ps.setLong(3, now - 3600000L);
                ps.executeUpdate();
            }

            // The report reads its settings from these keys: param1 and emailfromsubprojectid both
            // carry the subproject id, and email/emailto turn on mailing to the given recipient.
            Properties configuration = new Properties();
            configuration.setProperty("param1", String.valueOf(subproject.getId()));
            configuration.setProperty("param2", "");
            configuration.setProperty("email", "true");
            configuration.setProperty("emailto", "boss@example.test");
            configuration.setProperty("emailfromsubprojectid", String.valueOf(subproject.getId()));
            ReportElement element = new ReportElement();
            element.setClassName("allemails");
            element.setConfiguration(configuration);
            ScheduledReport report = new ScheduledReport();
            report.setName(name);
            report.setInterval(ScheduledReport.DAILY);
            // The last run was one day ago (86400000 ms) and the next run was due one second ago,
            // so getScheduled(con, now) must return this report.
            report.setLastExecution(now - 86400000L);
            report.setNextExecution(now - 1000);
            report.setReportElement(element);
            ServerScheduledReport scheduled = (ServerScheduledReport) API.getServerAPI().getScheduledReportAPI();
            scheduled.store(con, report);

            // Other due reports may sit in the shared database, so this report is picked out by
            // id. If it is missing, due stays null and the next line fails.
            ScheduledReport due = null;
            for (ScheduledReport sr : scheduled.getScheduled(con, now)) {
                if (sr.getId() == report.getId()) {
                    due = sr;
                }
            }
            assertEquals("allemails", due.getReportElement().getClassName());
            assertEquals("boss@example.test", due.getReportElement().getEmailTo());

            // Generation is expected to send exactly one mail. waitForIncomingEmail waits up to
            // 5000 ms for it.
            scheduled.generateReport(con, due, null);

            assertTrue(mail.waitForIncomingEmail(5000, 1));
            MimeMessage sent = mail.getReceivedMessages()[0];
            // The report name becomes the mail subject, and the question's subject must appear
            // somewhere in the whole raw message, CSV part included.
            assertEquals(name, sent.getSubject());
            assertTrue(GreenMailUtil.getWholeMessage(sent).contains("Invoice missing"));
            try (PreparedStatement ps = con.prepareStatement("SELECT lastexec, firstexec FROM scheduledreport WHERE id = ?")) {
                ps.setInt(1, report.getId());
                ResultSet rs = ps.executeQuery();
                assertTrue(rs.next());
                // After the run, lastexec takes the old next-execution value (now - 1000) and
                // firstexec holds a time after now, so the report has been rescheduled into the
                // future.
                assertEquals(now - 1000, rs.getLong(1));
                assertTrue(rs.getLong(2) > now);
            }
        } finally {
            pool.releaseCon(con);
        }
    }
}
