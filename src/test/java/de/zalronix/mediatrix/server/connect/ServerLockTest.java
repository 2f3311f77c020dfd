/*
 * Tests ServerLock on questions. setLock takes a lock for one operator and session, refuses it to
 * another while it is held, and reports the holder. releaseLock answers "OK" or "NO" and frees
 * only the holder's lock. A second test takes a lock on a question that was worked on before and
 * polls for the subproject report row to check the idle time booked. lockedBy reads the
 * frage.gesperrtvon column directly to confirm what the API reports.
 */
package de.zalronix.mediatrix.server.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.zalronix.base.dbpooling.DBConnectionPoolFactory;
import de.zalronix.mediatrix.TestUnit;
import de.zalronix.mediatrix.api.API;
import de.zalronix.mediatrix.api.interfaces.IConnectionPool;
import de.zalronix.mediatrix.data.base.Lock;
import de.zalronix.mediatrix.data.base.LockResult;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.BeforeClass;
import org.junit.Test;

/** A question is locked by one operator at a time; the holder's release frees it for the next. */
public class ServerLockTest {

    private static IConnectionPool pool;
    private static Inbox inbox;

    @BeforeClass
    public static void setUp() throws Exception {
        TestUnit.home();
        pool = DBConnectionPoolFactory.getPool();
        Connection con = pool.getCon();
        try {
            inbox = new Inbox(con, "lock");
        } finally {
            pool.releaseCon(con);
        }
    }

    /**
     * Returns the operator id stored in gesperrtvon for the question; the test expects 0 once the
     * question is free.
     */
    private static int lockedBy(Connection con, int question) throws Exception {
        try (PreparedStatement ps = con.prepareStatement("SELECT gesperrtvon FROM frage WHERE id = ?")) {
            ps.setInt(1, question);
            ResultSet rs = ps.executeQuery();
            rs.next();
            return rs.getInt(1);
        }
    }

    @Test
    public void questionIsLockedByOneOperatorUntilReleased() throws Exception {
        Connection con = pool.getCon();
        try {
            ServerLock api = (ServerLock) API.getServerAPI().getLockAPI();
            int question = inbox.question(con, "locker@example.test", "lock me");
            int owner = inbox.operator.getId();
            // Used as a second operator id, distinct from the Inbox operator, to contend for the
            // lock.
            int other = 1;
            // The array holds a single lock, so index 0 of every result is its outcome.
            Lock[] lock = {new Lock(4, question, true)};

            LockResult[] taken = api.setLock(con, lock, owner, "s-owner", false);
            assertTrue(taken[0].isOK());
            assertEquals(owner, lockedBy(con, question));

            LockResult[] refused = api.setLock(con, lock, other, "s-other", false);
            assertFalse(refused[0].isOK());
            // A refused lock names the current holder.
            assertEquals(owner, refused[0].getLockedBy());
            // A release from a non-holder is answered "NO", and the lock stays with the owner, as
            // the next line checks.
            assertEquals("NO", api.releaseLock(con, lock, other, "s-other")[0]);
            assertEquals(owner, lockedBy(con, question));

            assertEquals("OK", api.releaseLock(con, lock, owner, "s-owner")[0]);
            // After the owner's release, the question is free and the other operator can take it.
            assertEquals(0, lockedBy(con, question));
            assertTrue(api.setLock(con, lock, other, "s-other", false)[0].isOK());
            assertEquals(other, lockedBy(con, question));
        } finally {
            pool.releaseCon(con);
        }
    }

    /** Extra idle time booked on a later pickup counts no new pickup, even in a fresh report row. */
    @Test
    public void laterPickupBooksIdleTimeWithoutCount() throws Exception {
        Connection con = pool.getCon();
        try {
            ServerLock api = (ServerLock) API.getServerAPI().getLockAPI();
            // A separate Inbox gives this test its own subproject, so the report row read below
            // comes only from this pickup.
            Inbox own = new Inbox(con, "lockreport");
            int question = own.question(con, "again@example.test", "worked on before");
            // The question is made to look handled before: 5000 of work time, ended one minute
            // ago, so the pickup has at least 60000 ms of idle time to book.
            try (PreparedStatement ps = con.prepareStatement(
                    "UPDATE frage SET bearbeitungszeit = 5000, bearbeitungsende = ? WHERE id = ?")) {
                ps.setLong(1, System.currentTimeMillis() - 60000);
                ps.setInt(2, question);
                ps.executeUpdate();
            }

            assertTrue(api.setLock(con, new Lock[] {new Lock(4, question, true)}, own.operator.getId(), "s-report",
                    false)[0].isOK());

            // the report row is written by the report worker
            try (PreparedStatement ps = con.prepareStatement(
                    "SELECT liegeanzahl, liegezeit FROM teilprojektreport WHERE teilprojektid = ?")) {
                ps.setInt(1, own.subproject.getId());
                // The check polls up to 100 times at 50 ms intervals, about five seconds, because
                // the row may not exist yet when setLock returns.
                for (int i = 0; i < 100; i++) {
                    ResultSet rs = ps.executeQuery();
                    if (rs.next()) {
                        // The idle time includes the minute since bearbeitungsende, while the
                        // pickup count stays 0 because this is a later pickup.
                        assertTrue(rs.getLong(2) >= 60000);
                        assertEquals(0, rs.getInt(1));
                        return;
                    }
                    rs.close();
                    Thread.sleep(50);
                }
            }
            // Reached only if no row appeared within the polling window.
            fail("no report row written");
        } finally {
            pool.releaseCon(con);
        }
    }
}
