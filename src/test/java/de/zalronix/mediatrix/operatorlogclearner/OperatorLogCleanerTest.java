/*
 * Runs OperatorLogCleaner.main in-process against the mediatrix.properties of the shared test
 * home. One test stores three identical mitarbeiterlog rows for a new operator id, runs with -L
 * and expects all three rows to remain, then runs without -L and expects exactly one. The other
 * test leaves out -c and checks standard output for the usage text.
 */
package de.zalronix.mediatrix.operatorlogclearner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.zalronix.base.tools.connect.ServerSequencer;
import de.zalronix.mediatrix.TestUnit;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.BeforeClass;
import org.junit.Test;

/** OperatorLogCleaner's main() on operator-log rows stored three times. */
public class OperatorLogCleanerTest {

    /**
     * Set once in BeforeClass; the -c argument is built from it.
     */
    private static String home;

    @BeforeClass
    public static void unit() throws Exception {
        home = TestUnit.home().getPath();
    }

    @Test
    public void logOnlyKeepsTheCopiesAndCleaningLeavesOne() throws Exception {
        // A new id from the sequencer limits the counts to this test's rows; no mitarbeiter row is
        // created for it.
        int operator = ServerSequencer.GetId("mitarbeiter");
        try (Connection con = TestUnit.connect();
                PreparedStatement st = con.prepareStatement("INSERT INTO mitarbeiterlog (mitarbeiterid, frageid, antwortid, aktion, parameter, zeit, oper)"
                        + " VALUES (?, 3, 4, 5, 'j5', 1000, 1)")) {
            // All columns except mitarbeiterid are fixed in the statement, so the three rows are
            // exact duplicates.
            for (int i = 0; i < 3; i++) {
                st.setInt(1, operator);
                st.executeUpdate();
            }
        }
        // The count stays at 3 after this run, so the -L mode is expected to delete nothing.
        OperatorLogCleaner.main(new String[] {"-c", home + "/mediatrix.properties", "-L"});
        assertEquals(3, count(operator));
        // A plain run has to cut the three duplicates down to one.
        OperatorLogCleaner.main(new String[] {"-c", home + "/mediatrix.properties"});
        assertEquals(1, count(operator));
    }

    @Test
    public void missingConfigPrintsHelp() throws Exception {
        PrintStream standard = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Standard output goes to an autoflushing UTF-8 buffer, and the finally block restores it
        // even when main throws, so later tests print to the console again.
        System.setOut(new PrintStream(out, true, "UTF-8"));
        try {
            OperatorLogCleaner.main(new String[] {"-L"});
        } finally {
            System.setOut(standard);
        }
        assertTrue(out.toString("UTF-8"), out.toString("UTF-8").contains("usage: startup.jar"));
    }

    /**
     * Opens a new connection on each call, so it counts what main has committed.
     */
    private static int count(int operator) throws Exception {
        try (Connection con = TestUnit.connect();
                PreparedStatement st = con.prepareStatement("SELECT COUNT(*) FROM mitarbeiterlog WHERE mitarbeiterid=?")) {
            st.setInt(1, operator);
            ResultSet rs = st.executeQuery();
            rs.next();
            return rs.getInt(1);
        }
    }
}
