package de.zalronix.mediatrix.modules.tools.ExportTest;

import static org.junit.Assert.assertTrue;

import de.zalronix.base.tools.connect.ServerSequencer;
import de.zalronix.mediatrix.TestUnit;
import de.zalronix.mediatrix.modules.tools.logger.MediatrixLog;

import java.io.StringWriter;
import java.sql.Connection;
import java.sql.Statement;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.After;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/** ExportTest loads project "Test" from both databases (here twice the same, named by settings) and finds them equal. */
public class ExportTestTest {

    @BeforeClass
    public static void unit() throws Exception {
        TestUnit.home();
    }

    /** main collects into the shared instance; each run starts from empty lists, on the shared unit. */
    @After
    public void fresh() throws Exception {
        ExportTest.ex = new ExportTest();
        TestUnit.home();
    }

    @Test
    public void comparesProjectInTwoDatabases() throws Exception {
        try {
            // the comparison reads the fields of java.util objects in lists (dates) by reflection
            java.util.Vector.class.getDeclaredField("elementData").setAccessible(true);
        } catch (RuntimeException e) {
            Assume.assumeNoException("run with --add-opens java.base/java.util=ALL-UNNAMED", e);
        }
        int project = ServerSequencer.GetId("projekt");
        String text;
        try (Connection con = TestUnit.connect(); Statement st = con.createStatement()) {
            st.executeUpdate("INSERT INTO projekt (id, name, excat_type) VALUES (" + project + ", 'Test', 'NONE')");
            try {
                text = compareWith(TestUnit.dbName());
            } finally {
                st.executeUpdate("DELETE FROM projekt WHERE id = " + project);
            }
        }
        assertTrue(text, text.contains("Project Test wurde richtig importiert"));
        assertTrue(text, !text.contains("falsch"));
    }

    /** Equal counts, differing buzzwords and text objects (one of two short descriptions matches): both wrong. */
    @Test
    public void reportsDifferingContentsAsWrong() throws Exception {
        TestUnit.ownHome();
        fill("beta", "c");
        String other = TestUnit.dbName();
        TestUnit.ownHome();
        fill("alpha", "b");
        String text = compareWith(other);
        assertTrue(text, text.contains("Buzzwords von Test wurden falsch importiert"));
        assertTrue(text, text.contains("Textbausteine von Test wurden falsch importiert"));
    }

    /** A project with a subproject and a customer with a case is read and compared to the end. */
    @Test
    public void comparesProjectWithSubprojectAndCustomer() throws Exception {
        TestUnit.ownHome();
        try (Connection con = TestUnit.connect()) {
            TestUnit.execute(con, "INSERT INTO projekt (id, name, excat_type) VALUES (1, 'Test', 'NONE')");
            TestUnit.execute(con, "INSERT INTO teilprojekt (id, projektid, name) VALUES (2, 1, 'sub')");
            TestUnit.execute(con, "INSERT INTO kunde (id, projektid, name, email) VALUES (3, 1, 'customer', 'customer@example.com')");
            TestUnit.execute(con, "INSERT INTO vorgang (id, kundenid) VALUES (4, 3)");
            TestUnit.execute(con, "INSERT INTO frage (id, vorgangid, teilprojektid, whitekey) VALUES (5, 4, 2, 'key')");
        }
        String text = compareWith(TestUnit.dbName());
        assertTrue(text, text.contains("Project Test wurde richtig importiert") && !text.contains("falsch"));
    }

    /** Runs ExportTest on the current unit's database and the named one, and returns what it logged. */
    private static String compareWith(String db) throws Exception {
        System.setProperty("exporttest.host", "127.0.0.1");
        System.setProperty("exporttest.db", db);
        System.setProperty("exporttest.user", TestUnit.USER);
        System.setProperty("exporttest.password", TestUnit.PASSWORD);
        StringWriter log = new StringWriter();
        WriterAppender appender = new WriterAppender(new SimpleLayout(), log);
        Logger.getLogger(MediatrixLog.class).addAppender(appender);
        try {
            ExportTest.main(new String[0]);
        } finally {
            Logger.getLogger(MediatrixLog.class).removeAppender(appender);
        }
        return log.toString();
    }

    /** Project "Test" with one buzzword and the e-mail text objects "a" and the given one, in the current unit. */
    private static void fill(String buzzword, String textObject) throws Exception {
        try (Connection con = TestUnit.connect()) {
            TestUnit.execute(con, "INSERT INTO projekt (id, name, excat_type) VALUES (1, 'Test', 'NONE')");
            TestUnit.execute(con, "INSERT INTO buzzword (id, word, teilprojektid, geloeschtam) VALUES (1, ?, 0, 0)", buzzword);
            String sql = "INSERT INTO textbaustein (id, kurz_bez, projektid, emailtext, status, gueltigab, gueltigbis, geloeschtam)"
                    + " VALUES (?, ?, -1, 1, 0, 0, ?, 0)";
            TestUnit.execute(con, sql, 1, "a", Long.MAX_VALUE);
            TestUnit.execute(con, sql, 2, textObject, Long.MAX_VALUE);
        }
    }
}
