/*
 * Stores one question and one answer at the same late-evening time in the inbox's project. It then
 * reads the project's day, week and month statistics and expects each to count one incoming and
 * one outgoing mail at that moment. The time is fixed rather than taken from now, so the expected
 * hour, weekday and day of month are known in advance.
 */
package de.zalronix.mediatrix.server.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.zalronix.base.dbpooling.DBConnectionPoolFactory;
import de.zalronix.mediatrix.TestUnit;
import de.zalronix.mediatrix.api.API;
import de.zalronix.mediatrix.api.interfaces.IConnectionPool;
import de.zalronix.mediatrix.data.Answer;
import de.zalronix.mediatrix.data.ProjectDayRecord;

import java.sql.Connection;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** A project's mail statistics: what came in and went out, per hour of a day and per day of a week and a month. */
public class ServerProjectTest {

    @BeforeClass
    public static void unit() throws Exception {
        TestUnit.home();
    }

    @Test
    public void lateMailOnATuesdayIsCountedInTheDayWeekAndMonthStatistic() throws Exception {
        IConnectionPool pool = DBConnectionPoolFactory.getPool();
        Connection con = pool.getCon();
        try {
            Inbox inbox = new Inbox(con, "statistic");
            // Tuesday, 11 June 2024, 23:30
            Calendar at = new GregorianCalendar(2024, Calendar.JUNE, 11, 23, 30);
            int question = inbox.question(con, "late@example.test", "Late question", at.getTimeInMillis());
            Answer answer = new Answer();
            answer.setQuestionId(question);
            answer.setStatus("erledigt");
            answer.setTo("late@example.test");
            answer.setSubject("Re: Late question");
            answer.setBody("Late answer.");
            // The send time equals the question time, so both land in the same slot.
            answer.setSendTime(at.getTimeInMillis());
            assertTrue(API.getServerAPI().getAnswerAPI().store(con, answer));

            ServerProject projects = (ServerProject) API.getServerAPI().getProjectAPI();
            int id = inbox.project.getId();
            ProjectDayRecord day = projects.getDayStatistic(con, id, 2024, 6, 11);
            // Hour 23 of the day record holds the 23:30 mail.
            assertEquals(1, day.getIncoming(23));
            assertEquals(1, day.getOutgoing(23));

            Calendar week = Calendar.getInstance();
            // The week number is taken with Monday as the first day, so the Tuesday is element 1
            // of the week's list.
            week.setFirstDayOfWeek(Calendar.MONDAY);
            week.setTimeInMillis(at.getTimeInMillis());
            ProjectDayRecord tuesday = projects.getWeekStatistic(con, id, 2024, week.get(Calendar.WEEK_OF_YEAR)).get(1);
            assertEquals(1, tuesday.getIncoming(0));
            assertEquals(1, tuesday.getOutgoing(0));

            List<ProjectDayRecord> month = projects.getMonthStatistic(con, id, 6, 2024);
            // The month list is zero-based by day, so element 10 is the eleventh day.
            assertEquals(1, month.get(10).getIncoming(0));
            assertEquals(1, month.get(10).getOutgoing(0));
        } finally {
            pool.releaseCon(con);
        }
    }
}
