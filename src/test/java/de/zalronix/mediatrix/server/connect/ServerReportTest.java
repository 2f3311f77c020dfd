/*
 * Builds a project and subproject of its own, writes three question rows straight into the table
 * (one open, one finished, one finished and then marked deleted) and raises the mail counters, all
 * inside a time range around now. The tests call report methods by name through reflection, each
 * on a freshly borrowed connection. They compare row counts and the quoted, comma-separated row
 * text with what setup wrote. The static fields hold the ids and the range that setup fills and
 * every test reads, so setup must run first.
 */
package de.zalronix.mediatrix.server.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import de.zalronix.base.dbpooling.DBConnectionPoolFactory;
import de.zalronix.base.tools.connect.ServerSequencer;
import de.zalronix.mediatrix.TestUnit;
import de.zalronix.mediatrix.api.API;
import de.zalronix.mediatrix.api.interfaces.IConnectionPool;
import de.zalronix.mediatrix.data.Project;
import de.zalronix.mediatrix.data.ReportData;
import de.zalronix.mediatrix.data.Subproject;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** The on-line reports on questions and e-mail counters the test makes in a project of its own. */
public class ServerReportTest {

    private static Project project;
    private static Subproject subproject;
    private static int open;
    private static int done;
    /**
     * start and end bound the report range from one hour before setup to one minute after, so
     * every time setup writes lies inside.
     */
    private static long start;
    private static long end;
    private static IConnectionPool pool;

    @BeforeClass
    public static void setUp() throws Exception {
        TestUnit.home();
        pool = DBConnectionPoolFactory.getPool();
        Connection con = pool.getCon();
        try {
            // The nanosecond suffix keeps project and subproject names unique, so a name-based
            // report such as capacity sees only this project.
            String name = "report" + System.nanoTime();
            project = new Project();
            project.setName(name);
            ((ServerProject) API.getServerAPI().getProjectAPI()).store(con, project);
            subproject = new Subproject();
            subproject.setProjectId(project.getId());
            subproject.setName(name + "-sub");
            ((ServerSubproject) API.getServerAPI().getSubprojectAPI()).store(con, subproject);

            long now = System.currentTimeMillis();
            start = now - 3600000L;
            end = now + 60000L;
            // The open question arrived a minute ago and its end time is 0; the done one arrived
            // two minutes ago and ended thirty seconds ago.
            open = question(con, "neu", now - 60000L, 0);
            done = question(con, "erledigt", now - 120000L, now - 30000L);
            // a deleted question counts in no report
            TestUnit.execute(con, "UPDATE frage SET geloeschtam = ? WHERE id = ?", now, question(con, "erledigt", now - 90000L, now - 20000L));

            // the counters the mail daemon and the client raise
            API.getServerAPI().getEmailReport().incoming(con, subproject.getId());
            // With the call above, the incoming count is two; then one completed and one escalated
            // follow, the figures projectEmailReport must show.
            API.getServerAPI().getEmailReport().incoming(con, subproject.getId());
            API.getServerAPI().getEmailReport().completed(con, subproject.getId());
            API.getServerAPI().getEmailReport().escalated_1(con, subproject.getId(), 1);
        } finally {
            pool.releaseCon(con);
        }
    }

    /** A question row as the mail daemon writes it (storing a new question is licensed). */
    private static int question(Connection con, String status, long received, long finished) throws Exception {
        // The id is drawn from ServerSequencer under the table name and returned so the tests can
        // look for it.
        int id = ServerSequencer.GetId("frage");
        try (PreparedStatement ps = con.prepareStatement("INSERT INTO frage (id, teilprojektid, email_subject, status, email_date, "
                + "bearbeitungsende, geloeschtam, whitekey) VALUES (?, ?, ?, ?, ?, ?, 0, 'test')")) {
            ps.setInt(1, id);
            ps.setInt(2, subproject.getId());
            ps.setString(3, "subject " + id);
            ps.setString(4, status);
            ps.setLong(5, received);
            ps.setLong(6, finished);
            ps.executeUpdate();
        }
        return id;
    }

    private static ReportData.Client client(String param1, String param2, String param4) {
        // The three strings fill the report's first, second and fourth parameter; every client
        // uses the range set up above.
        return new ReportData.Client(param1, param2, param4, 0, 0, 1, new ReportData.Client.TimeRange(start, end));
    }

    private static Object report(String kind, ReportData.Client client) throws Throwable {
        Object reports = API.getServerAPI().getReportAPI();
        // Looks the method up by name with a (Connection, ReportData.Client) signature; a
        // misspelled kind fails with NoSuchMethodException.
        Method method = reports.getClass().getMethod(kind, Connection.class, ReportData.Client.class);
        Connection con = pool.getCon();
        try {
            return method.invoke(reports, con, client);
        } catch (InvocationTargetException e) {
            // Rethrows the report's own exception instead of the reflection wrapper, so a failure
            // names its real cause.
            throw e.getCause();
        } finally {
            pool.releaseCon(con);
        }
    }

    private static List<String> lines(Object report) {
        List<String> lines = new ArrayList<String>();
        for (Enumeration<ReportData.ReportRow> rows = ((ReportData) report).rows(); rows.hasMoreElements();) {
            // Each row's toString is the quoted, comma-separated form the assertions compare.
            lines.add(rows.nextElement().toString());
        }
        return lines;
    }

    @Test
    public void everyReportKindAnswers() throws Throwable {
        String p = String.valueOf(project.getId());
        String s = String.valueOf(subproject.getId());
        // Each entry is the method name, then parameters one, two and four; most take the project
        // or subproject id, the capacity ones the project name.
        String[][] kinds = {
            {"generateCaseReport", "0", null, null}, {"mailboxActivity", p, null, null},
            {"mailboxActivityRestricted", p, null, null}, {"allstate", null, null, null},
            {"mailboxRouting", s, null, null}, {"projectStock", p, null, null},
            {"projectActivity", p, null, null}, {"projectActivityRestricted", p, null, null},
            {"keyword", p, "", s}, {"textUsage", p, null, null}, {"allemails", s, "", null},
            {"subprojectActivity", s, null, null}, {"subprojectActivity2", s, null, null},
            {"agentActivity", s, null, null}, {"agentState", s, null, null},
            {"keywordHitlist", p, "", null}, {"keywordTime", p, "", null}, {"keywordCross", p, "", null},
            {"realtime1", p, null, null}, {"realtime2", p, null, null}, {"realtime3", p, "60", null},
            {"capacity", project.getName(), null, null}, {"capacityRestricted", project.getName(), null, null},
            {"projectEmailReport", p, null, null}, {"projektEscalationReport", p, null, null},
            {"subprojectEmailReport", s, null, null}, {"welcomeReportOne", "1", s, null},
            {"welcomeReportTwo", "1", s, null}, {"welcomeReportThree", "1", s, null},
        };
        for (String[] kind : kinds) {
            // Only a non-null result is checked here; the kind names the failing entry.
            assertNotNull(kind[0], report(kind[0], client(kind[1], kind[2], kind[3])));
        }
        // welcome report three: one header per value of its row (own and team average time)
        assertEquals(2, ((ReportData) report("welcomeReportThree", client("1", s, null))).getColumnCount());
    }

    @Test
    public void questionsAreCountedAndListed() throws Throwable {
        List<String> all = lines(report("allemails", client(String.valueOf(subproject.getId()), "", null)));
        // Two rows, the open and the done question; the deleted one must be left out.
        assertEquals(2, all.size());
        assertTrue(all.toString(), all.toString().contains("\"" + open + "\"") && all.toString().contains("\"" + done + "\""));

        List<String> capacity = lines(report("capacity", client(project.getName(), null, null)));
        assertEquals(1, capacity.size());
        // The row must begin with the subproject's name followed by the counts 2, 1 and 1.
        assertTrue(capacity.get(0), capacity.get(0).startsWith("\"" + subproject.getName() + "\",\"2\",\"1\",\"1\""));
    }

    @Test
    public void emailCountersShowInTheProjectReport() throws Throwable {
        List<String> lines = lines(report("projectEmailReport", client(String.valueOf(project.getId()), null, null)));
        assertEquals(1, lines.size());
        // name, incoming, new, answered, completed, intermediate, replies, forwarded, requeued, escalated, deleted
        assertEquals("\"" + subproject.getName() + "\",\"2\",\"0\",\"0\",\"1\",\"0\",\"0\",\"0\",\"0\",\"1\",\"0\"", lines.get(0));
        // one time range: its row is the summary line
        ReportData sub = (ReportData) report("subprojectEmailReport", client(String.valueOf(subproject.getId()), null, null));
        // The summary line carries the same ten counts as the project row, without the name.
        assertEquals("\"2\",\"0\",\"0\",\"1\",\"0\",\"0\",\"0\",\"0\",\"1\",\"0\"", sub.getSummaryLine().toString());
    }
}
