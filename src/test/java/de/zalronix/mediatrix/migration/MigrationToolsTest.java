/*
 * Tests migration tools by calling each one's main() in this JVM with --config set to the class's
 * own database home. Rows are inserted with update() beforehand and results are read with
 * longValue() afterwards. The static helpers newProject, newSubproject, update and longValue are
 * also used by MigrationProgramsTest, and each opens its own connection through TestUnit.connect()
 * and closes it. Ids come from ServerSequencer.GetId for the matching table, so every test filters
 * on ids that no other test uses, even in whole-table migrations.
 */
package de.zalronix.mediatrix.migration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import de.zalronix.base.tools.connect.ServerSequencer;
import de.zalronix.mediatrix.TestUnit;

import java.io.ByteArrayInputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The migrations that end without System.exit, each run through its main() on rows written first. */
public class MigrationToolsTest {

    /**
     * Set before any test; each main() call receives it through --config.
     */
    private static String home;

    /** The migrations change whole tables: a database of their own. */
    @BeforeClass
    public static void unit() throws Exception {
        // The tools rewrite whole tables, so this class switches to a home with its own database
        // and sharedUnit() switches back.
        home = TestUnit.ownHome().getPath();
    }

    @AfterClass
    public static void sharedUnit() throws Exception {
        TestUnit.home();
    }

    @Test
    public void copyHolidaysStoresTheDateAsMilliseconds() throws Exception {
        int subproject = ServerSequencer.GetId("teilprojekt");
        // The holiday column starts at 0. Afterwards it must equal the feiertag date's
        // java.sql.Date value in milliseconds, which is local midnight of that day.
        update("INSERT INTO feiertage (teilprojektid, feiertag, holiday) VALUES (?, '2026-12-25', 0)", subproject);
        CopyHolidays.main(new String[] {"--config", home});
        assertEquals(java.sql.Date.valueOf("2026-12-25").getTime(),
                longValue("SELECT holiday FROM feiertage WHERE teilprojektid=?", subproject));
    }

    @Test
    public void deleteDoubleKeepsOneCopyOfEachDuplicate() throws Exception {
        int textobject = ServerSequencer.GetId("textbaustein");
        // Three identical rows with tb_status 1 plus one with tb_status 2. One row of each status
        // must remain, so rows that differ only in tb_status do not count as duplicates.
        for (int i = 0; i < 3; i++) {
            update("INSERT INTO textbaustein_kategorie (t_id, k_id, tb_status) VALUES (?, 7, 1)", textobject);
        }
        update("INSERT INTO textbaustein_kategorie (t_id, k_id, tb_status) VALUES (?, 7, 2)", textobject);
        int project = ServerSequencer.GetId("projekt");
        for (int i = 0; i < 2; i++) {
            // Two identical ptmelog rows must shrink to one.
            update("INSERT INTO ptmelog (projectid, stamp, txt) VALUES (?, 5, 'twice')", project);
        }
        DeleteDouble.main(new String[] {"--config", home});
        assertEquals(1, longValue("SELECT COUNT(*) FROM textbaustein_kategorie WHERE t_id=? AND tb_status=1", textobject));
        assertEquals(1, longValue("SELECT COUNT(*) FROM textbaustein_kategorie WHERE t_id=? AND tb_status=2", textobject));
        assertEquals(1, longValue("SELECT COUNT(*) FROM ptmelog WHERE projectid=?", project));
    }

    @Test
    public void regenerateAccountsAddsTheMissingAccountToTheQuestionsProjectOnly() throws Exception {
        // Two projects, each with a subproject. Only the project that owns the question's
        // subproject may receive the new konto row, and the other project's count must stay 0.
        int project = newProject();
        int other = newProject();
        int subproject = newSubproject(project);
        newSubproject(other);
        // Adding the project id makes the account name differ between runs against the same
        // database.
        String account = "j5account" + project;
        int email = ServerSequencer.GetId("email");
        update("INSERT INTO email (id, kontoname) VALUES (?, '" + account + "')", email);
        update("INSERT INTO frage (id, emailid, teilprojektid) VALUES (?, " + email + ", " + subproject + ")",
                ServerSequencer.GetId("frage"));
        RegenerateAccounts.main(new String[] {"--config", home});
        assertEquals(1, longValue("SELECT COUNT(*) FROM konto WHERE projekt=? AND kontoname='" + account + "'", project));
        assertEquals(0, longValue("SELECT COUNT(*) FROM konto WHERE projekt=? AND kontoname='" + account + "'", other));
    }

    @Test
    public void scheduledReportsFillsTheMissingProjectId() throws Exception {
        int project = newProject();
        // Gives the project an active konto row. The report element starts without
        // email.from.project.id, and afterwards its title must be unchanged and the id positive.
        update("INSERT INTO konto (id, projekt, name, kontoname, aktiv) VALUES (?, " + project + ", 'j5', 'j5', 1)",
                ServerSequencer.GetId("konto"));
        int report = ServerSequencer.GetId("scheduledreport");
        try (Connection con = TestUnit.connect();
                PreparedStatement st = con.prepareStatement("INSERT INTO reportelement (reportid, id, configuration) VALUES (?, 1, ?)")) {
            st.setInt(1, report);
            // ISO-8859-1 is the encoding Properties.load(InputStream) uses to read the bytes back.
            st.setBytes(2, "title=j5\n".getBytes("ISO-8859-1"));
            st.executeUpdate();
        }
        ScheduledReports.main(new String[] {"--config", home});
        Properties config = new Properties();
        try (Connection con = TestUnit.connect();
                PreparedStatement st = con.prepareStatement("SELECT configuration FROM reportelement WHERE reportid=?")) {
            st.setInt(1, report);
            ResultSet rs = st.executeQuery();
            assertTrue(rs.next());
            config.load(new ByteArrayInputStream(rs.getBytes(1)));
        }
        assertEquals("j5", config.getProperty("title"));
        assertTrue(Integer.parseInt(config.getProperty("email.from.project.id")) > 0);
    }

    @Test
    public void setFiltersUuidGivesEveryFilterTermAUuid() throws Exception {
        int filter = ServerSequencer.GetId("filter");
        // Both filter terms start with uuid 0, and each must end up with a non-zero uuid.
        update("INSERT INTO inhaltfilter (filter, begriff, uuid) VALUES (?, 'j5content', 0)", filter);
        update("INSERT INTO titelfilter (filter, begriff, filtertype, uuid) VALUES (?, 'j5title', 1, 0)", filter);
        SetFiltersUuid.main(new String[] {"--config", home});
        assertNotEquals(0, longValue("SELECT uuid FROM inhaltfilter WHERE filter=?", filter));
        assertNotEquals(0, longValue("SELECT uuid FROM titelfilter WHERE filter=?", filter));
    }

    @Test
    public void setKeywordFilterMovesKeywordTermsToKeywordFilter() throws Exception {
        int filter = ServerSequencer.GetId("filter");
        // A titelfilter row of filtertype 3 with term 4711 must move to keyword_filter as
        // keywordid 4711, keep its uuid 99, and leave no titelfilter row behind.
        update("INSERT INTO titelfilter (filter, begriff, filtertype, uuid) VALUES (?, '4711', 3, 99)", filter);
        SetKeywordFilter.main(new String[] {"--config", home});
        assertEquals(99, longValue("SELECT uuid FROM keyword_filter WHERE filterid=? AND keywordid=4711", filter));
        assertEquals(0, longValue("SELECT COUNT(*) FROM titelfilter WHERE filter=?", filter));
    }

    @Test
    public void setNewPrioritySetsPriorityTen() throws Exception {
        int subproject = newSubproject(newProject());
        // Priority 1 before the run must become 10 after it.
        update("UPDATE teilprojekt SET prio=1 WHERE id=?", subproject);
        SetNewPriority.main(new String[] {"--config", home});
        assertEquals(10, longValue("SELECT prio FROM teilprojekt WHERE id=?", subproject));
    }

    @Test
    public void textobjectCategoryGivesTheCategoryTheTextobjectsVersion() throws Exception {
        int textobject = ServerSequencer.GetId("textbaustein");
        update("INSERT INTO textbaustein (id) VALUES (?)", textobject);
        // The category row starts at version 0 and the text object's history log holds version 3.
        // Afterwards exactly one category row must remain, carrying version 3.
        update("INSERT INTO textbaustein_kategorie (t_id, k_id, tb_status, version) VALUES (?, 5, 2, 0)", textobject);
        update("INSERT INTO history_tb_log (id, tbid, version) VALUES (?, " + textobject + ", 3)",
                ServerSequencer.GetId("history_tb_log"));
        TextobjectCategory.main(new String[] {"--config", home});
        assertEquals(1, longValue("SELECT COUNT(*) FROM textbaustein_kategorie WHERE t_id=?", textobject));
        assertEquals(3, longValue("SELECT version FROM textbaustein_kategorie WHERE t_id=? AND k_id=5 AND tb_status=2", textobject));
    }

    /** A second category of the same text object also gets its versioned row before its version 0 row goes. */
    @Test
    public void textobjectCategoryKeepsEveryCategoryOfTheTextobject() throws Exception {
        int textobject = ServerSequencer.GetId("textbaustein");
        update("INSERT INTO textbaustein (id) VALUES (?)", textobject);
        // Two categories at version 0; category 6 must also receive its row with version 3.
        update("INSERT INTO textbaustein_kategorie (t_id, k_id, tb_status, version) VALUES (?, 5, 2, 0)", textobject);
        update("INSERT INTO textbaustein_kategorie (t_id, k_id, tb_status, version) VALUES (?, 6, 2, 0)", textobject);
        update("INSERT INTO history_tb_log (id, tbid, version) VALUES (?, " + textobject + ", 3)",
                ServerSequencer.GetId("history_tb_log"));
        TextobjectCategory.main(new String[] {"--config", home});
        assertEquals(1, longValue("SELECT COUNT(*) FROM textbaustein_kategorie WHERE t_id=? AND k_id=6 AND version=3", textobject));
    }

    @Test(expected = IllegalArgumentException.class)
    public void anUnknownArgumentIsRefused() {
        // SetNewPriority rejects -c with IllegalArgumentException, while MigrationStarter accepts
        // -c.
        SetNewPriority.main(new String[] {"-c", home});
    }

    static int newProject() throws Exception {
        int id = ServerSequencer.GetId("projekt");
        // Including the id in the name gives each project a distinct name.
        update("INSERT INTO projekt (id, name, excat_type) VALUES (?, 'j5project" + id + "', 'NONE')", id);
        return id;
    }

    static int newSubproject(int project) throws Exception {
        int id = ServerSequencer.GetId("teilprojekt");
        update("INSERT INTO teilprojekt (id, projektid, name) VALUES (?, " + project + ", 'j5subproject" + id + "')", id);
        return id;
    }

    /**
     * Binds only the first parameter to id; any other values must already be concatenated into
     * sql.
     */
    static void update(String sql, int id) throws Exception {
        try (Connection con = TestUnit.connect(); PreparedStatement st = con.prepareStatement(sql)) {
            st.setInt(1, id);
            st.executeUpdate();
        }
    }

    /**
     * Returns the first column of the first row as a long and fails, naming the statement, if no
     * row comes back. A COUNT(*) query always returns a row, so 0 is a valid result there.
     */
    static long longValue(String sql, int id) throws Exception {
        try (Connection con = TestUnit.connect(); PreparedStatement st = con.prepareStatement(sql)) {
            st.setInt(1, id);
            ResultSet rs = st.executeQuery();
            assertTrue("no row: " + sql, rs.next());
            return rs.getLong(1);
        }
    }

    /**
     * Runs a statement without parameters on its own connection.
     */
    static void execute(String sql) throws Exception {
        try (Connection con = TestUnit.connect(); Statement st = con.createStatement()) {
            st.execute(sql);
        }
    }
}
