/*
 * Starts the monitoring daemon in this JVM on a free RMI port, points the server's client at the
 * same port and sends it a summary of one query. A row inserted beforehand with qduration 1 gives
 * the service a history for that query. The test polls until the status is no longer NOT_DEFINED
 * and expects CRITICAL. It then polls dbmonitoring until the query has at least two rows: the
 * seeded one and one written by the service.
 */
package de.zalronix.mediatrix.monitoring.db.daemon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.zalronix.base.Global;
import de.zalronix.mediatrix.TestUnit;
import de.zalronix.mediatrix.modules.monitoring.db.DatabaseMonitoringServiceClient;
import de.zalronix.mediatrix.monitoring.db.data.DatabaseMonitoringEntry;
import de.zalronix.mediatrix.monitoring.db.data.DatabaseMonitoringStatistic;
import de.zalronix.mediatrix.monitoring.db.data.DatabaseMonitoringStatus;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.Test;

/**
 * The daemon publishes the monitoring service; the server's client reaches it over RMI: the service learns the
 * average duration of a query from the rows in dbmonitoring, marks a much slower one critical and records it.
 */
public class DatabaseMonitoringDaemonTest {

    @Test
    public void clientReachesTheDaemonWhichMarksASlowQueryCriticalAndRecordsIt() throws Exception {
        String home = TestUnit.home().getPath();
        // A unique query name per run keeps the learned average from mixing with rows of earlier
        // runs.
        String query = "j5mon" + Long.toString(System.nanoTime(), 36);
        try (Connection con = TestUnit.connect();
                PreparedStatement st = con.prepareStatement("INSERT INTO dbmonitoring (id, fparam, qparam, begintime, qduration, qtype) VALUES (?, 0, ?, ?, 1, 0)")) {
            st.setLong(1, System.nanoTime());
            // Both the seeded row and the later count use qparam "_" + query, so the test expects
            // the service to record the entry under that same prefixed form.
            st.setString(2, "_" + query);
            st.setLong(3, System.currentTimeMillis());
            st.executeUpdate();
        }
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // Set before main runs, so the daemon started next can publish on this port.
        System.setProperty("dbmonitoring.rmi.port", Integer.toString(port));
        DatabaseMonitoringDaemon.main(new String[] {"-u", home});
        Global.getConfig().setProperty("dbMonitoringPort", Integer.toString(port));
        // the client keeps the service it made at its first call (an earlier server call in this JVM, on the default port)
        Field service = DatabaseMonitoringServiceClient.class.getDeclaredField("service");
        service.setAccessible(true);
        // The field is static, so set(null, null) clears it, and the next insertData call builds a
        // new service for the port just configured.
        service.set(null, null);

        DatabaseMonitoringEntry entry = new DatabaseMonitoringEntry().setQueryParameters(query);
        // The pause lets time pass before the entry is summarized, which is meant to make this
        // query much slower than the seeded duration of 1.
        Thread.sleep(20);
        DatabaseMonitoringStatistic statistic = DatabaseMonitoringServiceClient.insertData(entry.summarize());
        // Repeats up to 50 times, 100 ms apart, while the service still answers NOT_DEFINED; a
        // null statistic also ends the loop.
        for (int i = 0; i < 50 && statistic != null && statistic.getDbStatus() == DatabaseMonitoringStatus.NOT_DEFINED; i++) {
            Thread.sleep(100);
            statistic = DatabaseMonitoringServiceClient.insertData(entry.summarize());
        }
        assertEquals(DatabaseMonitoringStatus.CRITICAL, statistic.getDbStatus());
        // A duration of 1 equals the qduration of the seeded row, the only history the service has
        // for this query.
        assertEquals(1, statistic.getDuration());

        int recorded = 0;
        // Polls up to 50 times, every 100 ms, until the count reaches two. Every insertData call
        // above went to the service, so the test accepts more than two rows.
        for (int i = 0; i < 50 && recorded < 2; i++) {
            Thread.sleep(100);
            try (Connection con = TestUnit.connect();
                    PreparedStatement st = con.prepareStatement("SELECT COUNT(*) FROM dbmonitoring WHERE qparam=?")) {
                st.setString(1, "_" + query);
                ResultSet rs = st.executeQuery();
                rs.next();
                recorded = rs.getInt(1);
            }
        }
        assertTrue("recorded " + recorded, recorded >= 2);
    }
}
