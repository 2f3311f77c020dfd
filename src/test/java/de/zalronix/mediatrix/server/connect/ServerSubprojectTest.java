/*
 * Checks that the subproject day statistic puts incoming questions into hour buckets of one local
 * day, including both edge hours. The single test stores two questions through an Inbox helper on
 * a pooled connection. It then reads the day record back through the server subproject API and
 * releases the connection in a finally block. TestUnit.home() must run first so that the pool and
 * the API exist.
 */
package de.zalronix.mediatrix.server.connect;

import static org.junit.Assert.assertEquals;

import de.zalronix.base.dbpooling.DBConnectionPoolFactory;
import de.zalronix.mediatrix.TestUnit;
import de.zalronix.mediatrix.api.API;
import de.zalronix.mediatrix.api.interfaces.IConnectionPool;
import de.zalronix.mediatrix.data.ProjectDayRecord;

import java.sql.Connection;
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

    @Test
    public void dayStatisticCountsEveryHourFromMidnight() throws Exception {
        IConnectionPool pool = DBConnectionPoolFactory.getPool();
        Connection con = pool.getCon();
        try {
            Inbox inbox = new Inbox(con, "daystatistic");
            // GregorianCalendar takes a zero-based month constant and gives local midnight, while
            // getDayStatistic below is called with the month as 3, so it is one-based.
            long midnight = new GregorianCalendar(2020, Calendar.MARCH, 10).getTimeInMillis();
            inbox.question(con, "early@example.test", "Midnight", midnight);
            // 23 * 3600000 + 1800000 = 84600000 ms after midnight is 23:30 on the same day, so
            // this question must land in bucket 23 and not spill into the next day.
            inbox.question(con, "late@example.test", "Late", midnight + 23 * 3600000L + 1800000L);

            ProjectDayRecord day = ((ServerSubproject) API.getServerAPI().getSubprojectAPI())
                    .getDayStatistic(con, inbox.subproject.getId(), 2020, 3, 10);
            // The midnight question sits on the lower edge: hour 0 must include exactly
            // 00:00:00.000.
            assertEquals("question at 00:00:00.000", 1, day.getIncoming(0));
            assertEquals("question at 23:30", 1, day.getIncoming(23));
        } finally {
            pool.releaseCon(con);
        }
    }
}
