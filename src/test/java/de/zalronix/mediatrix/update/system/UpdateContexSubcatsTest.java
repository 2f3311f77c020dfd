/*
 * Checks UpdateContexSubcats.updateSubcats on one new project: a contexprojekt row with
 * contexmaster 7 and contexsubcat 0 must end with 7 in contexsubcat and -1 in contexmaster. The
 * rows are inserted and deleted over one statement, the deletes in finally so a failed assertion
 * leaves none behind.
 */
package de.zalronix.mediatrix.update.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.zalronix.base.tools.connect.ServerSequencer;
import de.zalronix.mediatrix.TestUnit;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The old master id moves to contexsubcat and the master is asked of the text-analysis engine by project
 * name (its stand-in knows no master: -1). Driven behind main, which ends the JVM.
 */
public class UpdateContexSubcatsTest {

    @BeforeClass
    public static void unit() throws Exception {
        TestUnit.home();
    }

    @Test
    public void movesMasterToSubcatAndAsksEngine() throws Exception {
        int project = ServerSequencer.GetId("projekt");
        try (Connection con = TestUnit.connect(); Statement st = con.createStatement()) {
            // The project name holds its id, so each run asks the engine about a name of its own.
            st.executeUpdate("INSERT INTO projekt (id, name, excat_type) VALUES (" + project + ", 'J7 Contex " + project + "', 'NONE')");
            st.executeUpdate("INSERT INTO contexprojekt (projektid, contexmaster, contexsubcat) VALUES (" + project + ", 7, 0)");
            try {
                // updateSubcats is given the same connection, so it sees the rows inserted just
                // above.
                new UpdateContexSubcats().updateSubcats(con);
                ResultSet rs = st.executeQuery("SELECT contexsubcat, contexmaster FROM contexprojekt WHERE projektid = " + project);
                assertTrue(rs.next());
                assertEquals(7, rs.getLong(1));
                // -1 is the value the engine answers for this project name.
                assertEquals(-1, rs.getLong(2));
            } finally {
                st.executeUpdate("DELETE FROM contexprojekt WHERE projektid = " + project);
                st.executeUpdate("DELETE FROM projekt WHERE id = " + project);
            }
        }
    }
}
