/*
 * Inserts two questions locked by user 2, one locked 121 minutes ago and one 60 minutes ago, then
 * calls EmailDemonUtils.clearLocks with 120. It checks that only the older lock is cleared.
 */
package de.zalronix.mediatrix.server.demon;

import static org.junit.Assert.assertEquals;

import de.zalronix.base.dbpooling.DBConnectionPoolFactory;
import de.zalronix.base.tools.connect.ServerSequencer;
import de.zalronix.mediatrix.TestUnit;
import de.zalronix.mediatrix.api.interfaces.IConnectionPool;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.BeforeClass;
import org.junit.Test;

/** What ReleaseLockScheduler runs each interval: the daemon's locks older than releaseTime are released, newer ones kept. */
public class EmailDemonUtilsTest {

    @BeforeClass
    public static void unit() throws Exception {
        TestUnit.home();
    }

    @Test
    public void daemonLocksOlderThanReleaseTimeAreReleased() throws Exception {
        // One minute in milliseconds; the long literal keeps products such as 121 * minute in long
        // arithmetic.
        long minute = 60L * 1000;
        int old = ServerSequencer.GetId("frage");
        int recent = ServerSequencer.GetId("frage");
        try (Connection con = TestUnit.connect();
                PreparedStatement st = con.prepareStatement("INSERT INTO frage (id, gesperrtvon, gesperrtam) VALUES (?, 2, ?)")) {
            st.setInt(1, old);
            // 121 minutes lies just past the 120 passed to clearLocks, and 60 minutes lies well
            // inside it, so only the first row should be released.
            st.setLong(2, System.currentTimeMillis() - 121 * minute);
            st.executeUpdate();
            st.setInt(1, recent);
            st.setLong(2, System.currentTimeMillis() - 60 * minute);
            st.executeUpdate();
        }

        IConnectionPool pool = DBConnectionPoolFactory.getPool();
        Connection con = pool.getCon();
        try {
            // The release time is given in minutes, as the lock ages inserted above imply: 120
            // separates 121 from 60.
            EmailDemonUtils.clearLocks(con, 120);
        } finally {
            pool.releaseCon(con);
        }

        try (Connection check = TestUnit.connect();
                PreparedStatement st = check.prepareStatement("SELECT gesperrtvon FROM frage WHERE id = ?")) {
            assertEquals(0, lockedBy(st, old));
            assertEquals(2, lockedBy(st, recent));
        }
    }

    /**
     * Reuses the caller's prepared statement for each id. getInt yields 0 for SQL NULL as well, so
     * a cleared lock reads as 0 whether it was set to 0 or to NULL.
     */
    private static int lockedBy(PreparedStatement st, int id) throws Exception {
        st.setInt(1, id);
        ResultSet rs = st.executeQuery();
        rs.next();
        return rs.getInt(1);
    }
}
