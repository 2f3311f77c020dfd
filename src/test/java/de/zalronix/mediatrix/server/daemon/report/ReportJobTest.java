/*
 * Checks that running a ReportJob for a scheduled subproject email report writes one CSV file into
 * the report's configured directory, and that a report marked deleted in the database writes
 * nothing. The test creates a project and a subproject, records one incoming mail for the
 * subproject, and stores two otherwise identical reports that point at separate temporary
 * directories. It then stamps the second report as deleted with a direct SQL update. Both jobs run
 * synchronously, and the test inspects each directory.
 */
package de.zalronix.mediatrix.server.daemon.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.zalronix.base.Global;
import de.zalronix.base.dbpooling.DBConnectionPoolFactory;
import de.zalronix.mediatrix.TestUnit;
import de.zalronix.mediatrix.api.API;
import de.zalronix.mediatrix.api.interfaces.IConnectionPool;
import de.zalronix.mediatrix.data.Project;
import de.zalronix.mediatrix.data.ReportElement;
import de.zalronix.mediatrix.data.ScheduledReport;
import de.zalronix.mediatrix.data.Subproject;
import de.zalronix.mediatrix.server.connect.ServerScheduledReport;
import de.zalronix.mediatrix.server.daemon.DaemonFixture;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.List;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

/** A scheduled report run by the report daemon's job is written to its file; a deleted report is not run. */
public class ReportJobTest {

    @BeforeClass
    public static void unit() throws Exception {
        TestUnit.home();
    }

    @Test
    public void reportIsWrittenToFileUnlessDeleted() throws Exception {
        // The nanoTime suffix keeps the project, subproject and report names distinct from rows
        // left on the shared test database by earlier runs.
        String name = "report" + System.nanoTime();
        Project project = DaemonFixture.project(name, "127.0.0.1:1");
        Subproject subproject = DaemonFixture.subproject(project, name, 0);
        try (Connection con = TestUnit.connect()) {
            // Records one incoming mail for the subproject, which is where the expected "1" under
            // "Eingang" in the report's row comes from.
            API.getServerAPI().getEmailReport().incoming(con, subproject.getId());
        }
        // Each report gets its own directory, so the file count of one job cannot be confused with
        // the other's.
        File live = Files.createTempDirectory("report").toFile();
        File deleted = Files.createTempDirectory("report").toFile();
        ScheduledReport report = report(name, subproject, project, live);
        ScheduledReport gone = report(name, subproject, project, deleted);
        // Setting geloeschtam to the current time marks the report deleted, using the id that the
        // stored report carries.
        try (Connection con = TestUnit.connect(); PreparedStatement ps = con.prepareStatement(
                "UPDATE scheduledreport SET geloeschtam = ? WHERE id = ?")) {
            ps.setLong(1, System.currentTimeMillis());
            ps.setInt(2, gone.getId());
            ps.executeUpdate();
        }

        // run() is called directly on this thread, so any file the job writes exists when the call
        // returns.
        new ReportJob(report, Global.DEFAULT_MANDANT_NAME).run();
        // The deletion exists only in the database and not on the gone object, so no file here
        // means the job takes the deleted state from there.
        new ReportJob(gone, Global.DEFAULT_MANDANT_NAME).run();

        File[] files = live.listFiles();
        assertEquals(1, files.length);
        List<String> lines = Files.readAllLines(files[0].toPath(), StandardCharsets.UTF_8);
        assertEquals(2, lines.size()); // the headers' texts, the row of the one time range
        // The message argument prints the actual line when the prefix check fails.
        assertTrue(lines.get(0), lines.get(0).startsWith("\"Eingang\",\"Neue Fragen\""));
        // One incoming mail and no new questions give "1" and "0" as the first two cells.
        assertTrue(lines.get(1), lines.get(1).startsWith("\"1\",\"0\""));
        assertEquals(0, deleted.listFiles().length);
    }

    /**
     * Builds and stores a due daily report: param1 names the subproject, "file" and "filepath"
     * send the output to dir, and emailfromprojectid carries the project id; the connection comes
     * from the pool and goes back to it.
     */
    private static ScheduledReport report(String name, Subproject subproject, Project project, File dir) throws Exception {
        Properties configuration = new Properties();
        configuration.setProperty("param1", String.valueOf(subproject.getId()));
        configuration.setProperty("param2", "");
        configuration.setProperty("file", "true");
        configuration.setProperty("filepath", dir.getPath());
        configuration.setProperty("emailfromprojectid", String.valueOf(project.getId()));
        ReportElement element = new ReportElement();
        element.setClassName("subprojectEmailReport");
        element.setConfiguration(configuration);
        ScheduledReport report = new ScheduledReport();
        report.setName(name);
        report.setInterval(ScheduledReport.DAILY);
        // A next execution one second in the past makes the report already due when its job runs.
        report.setNextExecution(System.currentTimeMillis() - 1000);
        report.setReportElement(element);
        IConnectionPool pool = DBConnectionPoolFactory.getPool();
        Connection con = pool.getCon();
        try {
            ((ServerScheduledReport) API.getServerAPI().getScheduledReportAPI()).store(con, report);
        } finally {
            // Returns the connection to the pool even when store throws.
            pool.releaseCon(con);
        }
        return report;
    }
}
