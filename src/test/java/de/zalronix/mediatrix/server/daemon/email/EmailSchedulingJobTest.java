/*
 * Inserts two emailscheduling_log rows whose receivedate lies 91 and 89 days back in epoch
 * milliseconds, runs EmailSchedulingJob once for the default mandant, and then counts each id. The
 * count helper reuses one prepared statement for both ids.
 */
package de.zalronix.mediatrix.server.daemon.email;

import static org.junit.Assert.assertEquals;

import de.zalronix.base.Global;
import de.zalronix.base.tools.connect.ServerSequencer;
import de.zalronix.mediatrix.TestUnit;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collections;

import org.junit.BeforeClass;
import org.junit.Test;

/** The daily clean-up removes emailscheduling_log rows older than the maximum age (90 days) and keeps newer ones. */
public class EmailSchedulingJobTest {

    @BeforeClass
    public static void unit() throws Exception {
        TestUnit.home();
    }

    @Test
    public void oldLogRowsAreDeleted() throws Exception {
        // One day is 24 * 3600 * 1000 = 86,400,000 ms. Because day is a long, 91 * day =
        // 7,862,400,000 is computed as a long and stays above the int range without overflow.
        long day = 24L * 3600 * 1000;
        int old = ServerSequencer.GetId("emailscheduling");
        int recent = ServerSequencer.GetId("emailscheduling");
        try (Connection con = TestUnit.connect();
                PreparedStatement st = con.prepareStatement("INSERT INTO emailscheduling_log (id, receivedate) VALUES (?, ?)")) {
            st.setInt(1, old);
            // 91 and 89 days lie one day on each side of the 90-day limit, so the test fails if
            // the cut-off moves by a day or more.
            st.setLong(2, System.currentTimeMillis() - 91 * day);
            st.executeUpdate();
            st.setInt(1, recent);
            st.setLong(2, System.currentTimeMillis() - 89 * day);
            st.executeUpdate();
        }

        new EmailSchedulingJob(Collections.singletonList(Global.DEFAULT_MANDANT_NAME), null).run();

        try (Connection con = TestUnit.connect();
                PreparedStatement st = con.prepareStatement("SELECT COUNT(*) FROM emailscheduling_log WHERE id = ?")) {
            assertEquals(0, count(st, old));
            assertEquals(1, count(st, recent));
        }
    }

    private static int count(PreparedStatement st, int id) throws Exception {
        st.setInt(1, id);
        ResultSet rs = st.executeQuery();
        rs.next();
        return rs.getInt(1);
    }
}
