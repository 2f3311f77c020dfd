/*
 * Runs ArchiveJob once for a project whose archive settings ask for finished cases of minimum age
 * 30 days, with a fresh temp directory as base path. Two cases with finished questions are
 * inserted, one finished 31 days ago and one 29 days ago. An answer and a note are added to the
 * old case, plus a note on a case whose id equals the answer's id. After the run, the old case is
 * flagged archived, written to base/projectId/caseId.case and stripped of its question, answer and
 * note, while the young case and the other note stay. A restore attempt is then expected to fail
 * with an SQLException and to leave the archive file in place.
 */
package de.zalronix.mediatrix.server.daemon.archive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.zalronix.base.Global;
import de.zalronix.base.dbpooling.DBConnectionPoolFactory;
import de.zalronix.base.tools.connect.ServerSequencer;
import de.zalronix.mediatrix.TestUnit;
import de.zalronix.mediatrix.api.API;
import de.zalronix.mediatrix.api.factories.CaseArchiveFactory;
import de.zalronix.mediatrix.api.interfaces.IConnectionPool;
import de.zalronix.mediatrix.data.Case;
import de.zalronix.mediatrix.data.Project;
import de.zalronix.mediatrix.data.Subproject;
import de.zalronix.mediatrix.server.daemon.DaemonFixture;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.junit.BeforeClass;
import org.junit.Test;

/** Finished cases older than the project's minimum age are archived to its base path and their questions deleted; younger ones stay. */
public class ArchiveJobTest {

    @BeforeClass
    public static void unit() throws Exception {
        TestUnit.home();
    }

    @Test
    public void oldFinishedCaseIsArchived() throws Exception {
        String name = "archive" + System.nanoTime();
        File base = Files.createTempDirectory(name).toFile();
        Project stored = DaemonFixture.project(name, "127.0.0.1:1");
        Subproject subproject = DaemonFixture.subproject(stored, name, 0);
        // One day in ms as a long: 24 * 3600 * 1000 = 86400000.
        long day = 24L * 3600 * 1000;
        int oldCase = ServerSequencer.GetId("vorgang");
        int youngCase = ServerSequencer.GetId("vorgang");
        int oldQuestion = ServerSequencer.GetId("frage");
        int youngQuestion = ServerSequencer.GetId("frage");
        int answer = ServerSequencer.GetId("antwort");
        // The second note must belong to a case other than the old one; if the answer sequence
        // returns the old case's number, another id is drawn.
        while (answer == oldCase) { // the sequences may run level
            answer = ServerSequencer.GetId("antwort");
        }
        try (Connection con = TestUnit.connect()) {
            // minalter 30 sets the cut between the two cases: 31 days is older than the minimum
            // and 29 days is younger.
            TestUnit.execute(con, "INSERT INTO projektarchiv (id, projektid, aktiv, minalter, basepath) VALUES (?, ?, 1, 30, ?)",
                    ServerSequencer.GetId("projektarchiv"), stored.getId(), base.getPath());
            // Each triple is case id, question id and days since bearbeitungsende; for the old
            // case that is 31 * 86400000 ms before now.
            for (int[] c : new int[][] {{oldCase, oldQuestion, 31}, {youngCase, youngQuestion, 29}}) {
                TestUnit.execute(con, "INSERT INTO vorgang (id, titel) VALUES (?, ?)", c[0], name);
                int email = ServerSequencer.GetId("email");
                TestUnit.execute(con, "INSERT INTO email (id, sender, subject) VALUES (?, 'customer@example.org', ?)", email, name);
                TestUnit.execute(con, "INSERT INTO frage (id, emailid, vorgangid, teilprojektid, status, globalerstatus, whitekey,"
                        + " bearbeitungsende) VALUES (?, ?, ?, ?, 'erledigt', 'erledigt', 'registered', ?)",
                        c[1], email, c[0], subproject.getId(), System.currentTimeMillis() - c[2] * day);
            }
            // the old question is answered; its case has a note, and so has another case whose id is the answer's
            int email = ServerSequencer.GetId("email");
            TestUnit.execute(con, "INSERT INTO email (id, sender, subject) VALUES (?, 'team@example.org', ?)", email, name);
            TestUnit.execute(con, "INSERT INTO antwort (id, frageid, emailid, status) VALUES (?, ?, ?, 'gesendet')", answer, oldQuestion, email);
            // The note on the case whose id equals the answer's id must survive, so notes are
            // expected to be matched by case id alone.
            for (int caseId : new int[] {oldCase, answer}) {
                TestUnit.execute(con, "INSERT INTO annotation (annotationid, caseid, comment_col) VALUES (?, ?, ?)",
                        ServerSequencer.GetId("annotation"), caseId, name);
            }
        }
        Project project;
        IConnectionPool pool = DBConnectionPoolFactory.getPool();
        Connection con = pool.getCon();
        try {
            // The project is reloaded and loadArchiveSettings puts the archive settings onto the
            // object that ArchiveJob is given.
            project = API.getServerAPI().getProjectAPI().load(con, stored.getId());
            API.getServerAPI().getProjectAPI().loadArchiveSettings(con, project);
        } finally {
            pool.releaseCon(con);
        }

        // run() is called directly, so the job finishes in this thread before the checks.
        new ArchiveJob(Global.DEFAULT_MANDANT_NAME, project).run();

        try (Connection check = TestUnit.connect()) {
            // count() reads the first column as a number, so it serves both for the archiv flag
            // and for COUNT(*).
            assertEquals(1, count(check, "SELECT archiv FROM vorgang WHERE id = ?", oldCase));
            assertEquals(0, count(check, "SELECT COUNT(*) FROM frage WHERE id = ?", oldQuestion));
            assertEquals(0, count(check, "SELECT archiv FROM vorgang WHERE id = ?", youngCase));
            assertEquals(1, count(check, "SELECT COUNT(*) FROM frage WHERE id = ?", youngQuestion));
            assertEquals(0, count(check, "SELECT COUNT(*) FROM antwort WHERE id = ?", answer));
            assertEquals(0, count(check, "SELECT COUNT(*) FROM annotation WHERE caseid = ?", oldCase));
            assertEquals(1, count(check, "SELECT COUNT(*) FROM annotation WHERE caseid = ?", answer));
        }
        // The archive file lies in the base directory, in a folder named by the project id, as the
        // case id plus ".case".
        File archived = new File(base, stored.getId() + File.separator + oldCase + ".case");
        assertTrue(archived.length() > 0);

        // Restoring writes the question again, which the licence refuses; the archive stays.
        con = pool.getCon();
        // With auto-commit off, the rollback in finally undoes whatever the restore wrote before
        // it failed.
        con.setAutoCommit(false);
        try {
            Case vorgang = API.getServerAPI().getCaseAPI().load(con, oldCase);
            CaseArchiveFactory.getCaseArchive(con, project).restoreFromArchive(con, project, vorgang);
            fail("restored without a licence");
        } catch (SQLException refused) {
            // The restore must end in an SQLException with vendor error code 666, and the archive
            // file must still exist.
            assertEquals(666, refused.getErrorCode());
            assertTrue(archived.isFile());
        } finally {
            con.rollback();
            con.setAutoCommit(true);
            pool.releaseCon(con);
        }
    }


    /**
     * Returns the first column of the first row as a long; the query must return at least one row.
     */
    private static long count(Connection con, String sql, int id) throws Exception {
        try (PreparedStatement st = con.prepareStatement(sql)) {
            st.setInt(1, id);
            ResultSet rs = st.executeQuery();
            rs.next();
            return rs.getLong(1);
        }
    }
}
