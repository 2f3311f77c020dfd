package de.zalronix.mediatrix.server.connect;

import static org.junit.Assert.assertEquals;

import de.zalronix.base.dbpooling.DBConnectionPoolFactory;
import de.zalronix.base.tools.connect.ServerSequencer;
import de.zalronix.mediatrix.TestUnit;
import de.zalronix.mediatrix.api.API;
import de.zalronix.mediatrix.api.interfaces.IConnectionPool;
import de.zalronix.mediatrix.data.ProjectDayRecord;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.BeforeClass;
import org.junit.Test;

/** The statistic of a subproject's incoming questions, counted per hour of one day. */
public class ServerSubprojectTest {

    @BeforeClass
    public static void unit() throws Exception {
        TestUnit.home();
    }

    private static void question(Connection con, int subprojectId, long received) throws Exception {
        try (PreparedStatement ps = con.prepareStatement("INSERT INTO frage (id, teilprojektid, email_subject, status, email_date, "
                + "geloeschtam, whitekey) VALUES (?, ?, 'subject', 'neu', ?, 0, 'test')")) {
            ps.setInt(1, ServerSequencer.GetId("frage"));
            ps.setInt(2, subprojectId);
            ps.setLong(3, received);
            ps.executeUpdate();
        }
    }

    @Test
    public void dayStatisticCountsEveryHourFromMidnight() throws Exception {
        IConnectionPool pool = DBConnectionPoolFactory.getPool();
        Connection con = pool.getCon();
        try {
            int subprojectId = ServerSequencer.GetId("teilprojekt");
            long midnight = new GregorianCalendar(2020, Calendar.MARCH, 10).getTimeInMillis();
            question(con, subprojectId, midnight);
            question(con, subprojectId, midnight + 23 * 3600000L + 1800000L);

            ProjectDayRecord day = ((ServerSubproject) API.getServerAPI().getSubprojectAPI())
                    .getDayStatistic(con, subprojectId, 2020, 3, 10);
            assertEquals("question at 00:00:00.000", 1, day.getIncoming(0));
            assertEquals("question at 23:30", 1, day.getIncoming(23));
        } finally {
            pool.releaseCon(con);
        }
    }
}
