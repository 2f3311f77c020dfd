/*
 * Checks the single-mode lists against the database: the new questions of one subproject, and the
 * questions an operator sent since a date. Each list is asked for in two steps: getSessionId
 * stores a positional parameter list for an operator, and getSingleModeResult reads the rows for
 * that session. The Inbox helper supplies the subproject, the operator and the question rows.
 */
package de.zalronix.mediatrix.server.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import de.zalronix.base.dbpooling.DBConnectionPoolFactory;
import de.zalronix.mediatrix.TestUnit;
import de.zalronix.mediatrix.api.API;
import de.zalronix.mediatrix.api.interfaces.IConnectionPool;
import de.zalronix.mediatrix.data.SingleMode;
import de.zalronix.mediatrix.data.SingleModeResult;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** The single-mode inbox lists the new questions of the chosen subproject. */
public class ServerSingleModeTest {

    private static IConnectionPool pool;
    /**
     * Built once in setUp and used by the first test only; the second test builds its own.
     */
    private static Inbox inbox;

    @BeforeClass
    public static void setUp() throws Exception {
        TestUnit.home();
        pool = DBConnectionPoolFactory.getPool();
        Connection con = pool.getCon();
        try {
            // Takes a pooled connection only for construction and returns it right away.
            inbox = new Inbox(con, "single");
        } finally {
            pool.releaseCon(con);
        }
    }

    @Test
    public void inboxListsTheNewQuestionsOfTheSubproject() throws Exception {
        Connection con = pool.getCon();
        try {
            // Two questions in the inbox's subproject; the result must contain exactly these two
            // subjects.
            inbox.question(con, "first@example.test", "single first");
            inbox.question(con, "second@example.test", "single second");
            ServerSingleMode api = (ServerSingleMode) API.getServerAPI().getSingleModeAPI();
            List<Integer> none = Collections.emptyList();
            // status, sender, owner, e-mail date, limit, subprojects, owner's subprojects, responsibilities,
            // languages, type, document types, view filter, selected mode
            List<Object> parameter = new ArrayList<Object>(Arrays.asList("neu", "", false, 0L, 100,
                    Collections.singletonList(inbox.subproject.getId()), none, none, none, -1, none, false, 0));
            // The parameter list is positional, so the order of values in the list must follow the
            // comment above it.
            String session = api.getSessionId(con, inbox.operator.getId(), parameter);
            SingleModeResult result = api.getSingleModeResult(con, session);
            assertNotNull(result.getResult());
            List<String> subjects = new ArrayList<String>();
            for (SingleMode row : result.getResult()) {
                assertEquals(inbox.subproject.getId(), row.getSubprojectId());
                subjects.add(row.getEmailSubject());
            }
            // Sorted because the test does not rely on the order of the result.
            Collections.sort(subjects);
            assertEquals(Arrays.asList("single first", "single second"), subjects);
        } finally {
            pool.releaseCon(con);
        }
    }

    /** The sent-by-me list since a date: the date is written into the statement, no bind is left for it. */
    @Test
    public void outboxListsWhatTheOperatorSentSinceTheDate() throws Exception {
        Connection con = pool.getCon();
        try {
            Inbox sent = new Inbox(con, "outbox");
            // A separate inbox, so the first test's questions cannot appear in this outbox list.
            int id = sent.question(con, "customer@example.test", "outbox answered");
            long answered = System.currentTimeMillis();
            // email_mid is set to the operator's id and outboxtime to now, which makes the row
            // count as sent by this operator at that time.
            try (PreparedStatement ps = con.prepareStatement("UPDATE frage SET email_mid = ?, outboxtime = ? WHERE id = ?")) {
                ps.setInt(1, sent.operator.getId());
                ps.setLong(2, answered);
                ps.setInt(3, id);
                ps.executeUpdate();
            }
            ServerSingleMode api = (ServerSingleMode) API.getServerAPI().getSingleModeAPI();
            List<Integer> none = Collections.emptyList();
            // The date one minute before the send (answered - 60000) takes the place of 0L, so the
            // sent row falls inside the window.
            List<Object> parameter = new ArrayList<Object>(Arrays.asList("allevonmirgesendet", "", false, answered - 60000L, 100,
                    Collections.singletonList(sent.subproject.getId()), none, none, none, -1, none, false, 0));
            SingleModeResult result = api.getSingleModeResult(con, api.getSessionId(con, sent.operator.getId(), parameter));
            assertNotNull(result.getResult());
            // Exactly one row, because only the question written above was marked as sent in this
            // fresh subproject.
            assertEquals(1, result.getResult().size());
            assertEquals("outbox answered", result.getResult().get(0).getEmailSubject());
        } finally {
            pool.releaseCon(con);
        }
    }
}
