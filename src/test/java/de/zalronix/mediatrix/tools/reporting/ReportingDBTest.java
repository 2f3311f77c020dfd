/*
 * Creates a reporting database named after the unit's with an _rdb suffix, lets MediatrixUpdate
 * build its tables from ReportingDB.xml before the tests, and drops it after them. Each test
 * writes source rows with sequencer ids over TestUnit.connect(), runs ReportingDB.main or
 * TestReporting.main with the arguments from arguments(), and reads the target back through
 * count(). The home from TestUnit.ownHome() is kept in a static field so every run is given the
 * same configuration.
 */
package de.zalronix.mediatrix.tools.reporting;

import static org.junit.Assert.assertEquals;

import de.zalronix.base.dbpooling.DBConnectionPoolFactory;
import de.zalronix.base.tools.connect.ServerSequencer;
import de.zalronix.contex.impl.document.CDocumentContainer;
import de.zalronix.contex.interfaces.document.CDocument;
import de.zalronix.contex.interfaces.extag.TagMatch;
import de.zalronix.mediatrix.TestUnit;
import de.zalronix.mediatrix.api.API;
import de.zalronix.mediatrix.api.factories.MetaInformationFactory;
import de.zalronix.mediatrix.api.interfaces.IConnectionPool;
import de.zalronix.mediatrix.data.metainformation.MetaInformationInt;
import de.zalronix.mediatrix.db.updater.MediatrixUpdate;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** ReportingDB's main() (and TestReporting's, tag matches only) copies the report window of the unit's database into a reporting database made by the updater. */
public class ReportingDBTest {

    /**
     * Set once in reportingDatabase() and handed to every run as -config.
     */
    private static File home;
    /**
     * Used for CREATE, the updater's -d, each run's -d, the URL in count() and the final DROP, so
     * all of them point at the same database.
     */
    private static String target;

    @BeforeClass
    public static void reportingDatabase() throws Exception {
        // the report window takes every row of the unit's database: one of its own
        home = TestUnit.ownHome();
        // If dbName() returned unit7, the target would be unit7_rdb.
        target = TestUnit.dbName() + "_rdb";
        try (Connection con = DriverManager.getConnection(TestUnit.URL, TestUnit.USER, TestUnit.PASSWORD);
                Statement st = con.createStatement()) {
            // The database must exist first: the updater is pointed at it by -d and only fills it
            // from the XML.
            st.execute("CREATE DATABASE " + target + " CHARACTER SET utf8mb4");
        }
        MediatrixUpdate.main(new String[] {"-t", "mysql", "-h", "127.0.0.1", "-P", "3306", "-d", target, "-u", TestUnit.USER,
                "-p", TestUnit.PASSWORD, "-xml", "src/main/resources/de/zalronix/mediatrix/tools/reporting/ReportingDB.xml"});
    }

    @AfterClass
    public static void dropReportingDatabase() throws Exception {
        try (Connection con = DriverManager.getConnection(TestUnit.URL, TestUnit.USER, TestUnit.PASSWORD);
                Statement st = con.createStatement()) {
            st.execute("DROP DATABASE " + target);
        }
        TestUnit.home();
    }

    @Test
    public void copiesTheQuestionItsAnswerAndEmailOnceOnEveryRun() throws Exception {
        // Builds a full chain: projekt, its teilprojekt, the question's email, the frage in that
        // teilprojekt and an antwort whose own email id gets no email row.
        long now = System.currentTimeMillis();
        int project = ServerSequencer.GetId("projekt");
        int subproject = ServerSequencer.GetId("teilprojekt");
        int email = ServerSequencer.GetId("email");
        int question = ServerSequencer.GetId("frage");
        int answer = ServerSequencer.GetId("antwort");
        int answerEmail = ServerSequencer.GetId("email");
        try (Connection con = TestUnit.connect(); Statement st = con.createStatement()) {
            st.executeUpdate("INSERT INTO projekt (id, name, excat_type) VALUES (" + project + ", 'j5report', 'NONE')");
            st.executeUpdate("INSERT INTO teilprojekt (id, projektid, name) VALUES (" + subproject + ", " + project + ", 'j5report')");
            st.executeUpdate("INSERT INTO email (id, emaildate, subject, kontoname) VALUES (" + email + ", " + now + ", 'j5 report', 'j5')");
            st.executeUpdate("INSERT INTO frage (id, emailid, teilprojektid, globalerstatus, status, bearbeitungsende)"
                    + " VALUES (" + question + ", " + email + ", " + subproject + ", 'in Bearbeitung', 'neu', " + now + ")");
            st.executeUpdate("INSERT INTO antwort (id, frageid, emailid, status, sendtime) VALUES (" + answer + ", " + question + ", "
                    + answerEmail + ", 'erledigt', " + now + ")");
        }
        String[] args = arguments();
        // Run twice on the same rows: each count of 1 below shows the second run adds no
        // duplicates.
        ReportingDB.main(args);
        ReportingDB.main(args);
        assertEquals(1, count("SELECT COUNT(*) FROM frage WHERE id=?", question));
        // The target keeps answers in answer with questionid, where the source has antwort with
        // frageid.
        assertEquals(1, count("SELECT COUNT(*) FROM answer WHERE questionid=?", question));
        assertEquals(1, count("SELECT COUNT(*) FROM email WHERE id=?", email));
        // the question's mail is written under its own id, not under the answer's mail id
        assertEquals(1, count("SELECT COUNT(*) FROM answer WHERE emailid=?", answerEmail));
        // answerEmail was never inserted into the source email table, so no email row may appear
        // for it in the target.
        assertEquals(0, count("SELECT COUNT(*) FROM email WHERE id=?", answerEmail));
        assertEquals(1, count("SELECT COUNT(*) FROM teilprojekt WHERE id=?", subproject));
    }

    @Test
    public void correctsTheEscalationOfAQuestionOutsideTheWindow() throws Exception {
        // Ten days is 10 × 24 × 60 × 60 × 1000 = 864,000,000 ms back, well before the window's
        // start two days ago given by -td 2.
        long earlier = System.currentTimeMillis() - 10L * 24 * 60 * 60 * 1000;
        int email = ServerSequencer.GetId("email");
        int question = ServerSequencer.GetId("frage");
        try (Connection con = TestUnit.connect(); Statement st = con.createStatement()) {
            st.executeUpdate("INSERT INTO email (id, emaildate) VALUES (" + email + ", " + earlier + ")");
            st.executeUpdate("INSERT INTO frage (id, emailid, bearbeitungsende, eskstufe) VALUES (" + question + ", " + email + ", "
                    + earlier + ", 2)");
            // A mitarbeiterlog entry with aktion 24, stamped now and so inside the window, is the
            // only recent row tied to this question.
            st.executeUpdate("INSERT INTO mitarbeiterlog (frageid, aktion, zeit) VALUES (" + question + ", 24, "
                    + System.currentTimeMillis() + ")");
        }
        // copied by an earlier run, before the question was escalated
        try (Connection con = DriverManager.getConnection(TestUnit.URL + target, TestUnit.USER, TestUnit.PASSWORD);
                Statement st = con.createStatement()) {
            // The target already holds the question with eskstufe 1, against 2 in the source.
            st.executeUpdate("INSERT INTO frage (id, eskstufe) VALUES (" + question + ", 1)");
        }
        ReportingDB.main(arguments());
        // count() returns whatever int is in the first column, so it reads the plain eskstufe
        // value here.
        assertEquals(2, count("SELECT eskstufe FROM frage WHERE id=?", question));
    }

    @Test
    public void testReportingCopiesTheTagMatchesOfTheQuestionsDocuments() throws Exception {
        long now = System.currentTimeMillis();
        int email = ServerSequencer.GetId("email");
        int question = ServerSequencer.GetId("frage");
        try (Connection con = TestUnit.connect(); Statement st = con.createStatement()) {
            st.executeUpdate("INSERT INTO email (id, emaildate) VALUES (" + email + ", " + now + ")");
            st.executeUpdate("INSERT INTO frage (id, emailid, bearbeitungsende) VALUES (" + question + ", " + email + ", " + now + ")");
        }
        // One page-0 tag match in a container stored as meta information for the question's email;
        // the pooled connection is released in finally even if store fails.
        CDocumentContainer<CDocument> container = new CDocumentContainer<CDocument>();
        container.getPage0Tags().add(new TagMatch("j5tag", "j5 value"));
        MetaInformationInt meta = MetaInformationFactory.createMetaInformation("DocumentContainer");
        meta.setEmailId(email);
        meta.setContent(container);
        IConnectionPool pool = DBConnectionPoolFactory.getPool();
        Connection con = pool.getCon();
        try {
            API.getServerAPI().getMetaInformationAPI().store(con, meta);
        } finally {
            pool.releaseCon(con);
        }
        TestReporting.main(arguments());
        // Exactly one row with this key and value must arrive under the question's id.
        assertEquals(1, count("SELECT COUNT(*) FROM tagmatch WHERE frageid=? AND tmkey='j5tag' AND tmvalue='j5 value'", question));
    }

    /** The window: from two days ago to the end of tomorrow (given, as the end is kept from an earlier run in this JVM). */
    private static String[] arguments() throws Exception {
        // Now plus 86,400,000 ms, formatted as two-digit day, month and year for -te.
        String tomorrow = new SimpleDateFormat("dd.MM.yy").format(new Date(System.currentTimeMillis() + 24L * 60 * 60 * 1000));
        // -td 2 sets the window's start two days back; -te sets its end to tomorrow.
        return new String[] {"-config", home.getPath(), "-h", "127.0.0.1", "-P", "3306", "-d", target,
                "-u", TestUnit.USER, "-p", TestUnit.PASSWORD, "-td", "2", "-te", tomorrow};
    }

    /**
     * Connects by appending the target name to TestUnit.URL and returns the first column of the
     * first row as an int.
     */
    private static int count(String sql, int id) throws Exception {
        try (Connection con = DriverManager.getConnection(TestUnit.URL + target, TestUnit.USER, TestUnit.PASSWORD);
                PreparedStatement st = con.prepareStatement(sql)) {
            st.setInt(1, id);
            ResultSet rs = st.executeQuery();
            rs.next();
            return rs.getInt(1);
        }
    }
}
