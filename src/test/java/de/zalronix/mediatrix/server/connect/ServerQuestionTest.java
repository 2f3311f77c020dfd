/*
 * Covers the question API on rows from the shared inbox: a licence check that refuses storing a
 * new question, the full life of one question, search within a case, the stop time written on
 * completion, and matching a reply by message id. Most checks read the question and report tables
 * directly with SQL to see what the calls wrote. Each test borrows a pooled connection and returns
 * it in a finally block.
 */
package de.zalronix.mediatrix.server.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.zalronix.base.dbpooling.DBConnectionPoolFactory;
import de.zalronix.mediatrix.TestUnit;
import de.zalronix.mediatrix.api.API;
import de.zalronix.mediatrix.api.interfaces.IConnectionPool;
import de.zalronix.mediatrix.api.server.ISQuestion;
import de.zalronix.mediatrix.data.Answer;
import de.zalronix.mediatrix.data.Case;
import de.zalronix.mediatrix.data.Question;
import de.zalronix.mediatrix.data.Subproject;
import de.zalronix.mediatrix.data.serverresults.SearchExternalQuestionResult;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Questions: the licence refuses a new one; one the mail daemon wrote is loaded, changed, forwarded,
 * completed, deleted and found by the search.
 */
public class ServerQuestionTest {

    private static IConnectionPool pool;
    private static Inbox inbox;

    @BeforeClass
    public static void setUp() throws Exception {
        TestUnit.home();
        pool = DBConnectionPoolFactory.getPool();
        Connection con = pool.getCon();
        try {
            inbox = new Inbox(con, "question");
        } finally {
            pool.releaseCon(con);
        }
    }

    @Test
    public void newQuestionIsRefusedByTheLicence() throws Exception {
        Connection con = pool.getCon();
        try {
            Question question = new Question();
            question.setSubprojectId(inbox.subproject.getId());
            question.setStatus("neu");
            question.setGlobalStatus("neu");
            question.setFrom("refused@example.test");
            // The nanosecond suffix makes the subject unique, so the count below can only see a
            // row from this attempt.
            question.setSubject("refused " + System.nanoTime());
            question.setBody("text");
            // store must throw; reaching fail means it went through.
            try {
                API.getServerAPI().getQuestionAPI().store(con, question);
                fail("a new question was stored without a licence");
            } catch (SQLException e) {
                // The refusal must carry this message, SQL state and error code together.
                assertEquals("License expired or invalid. Please check.", e.getMessage());
                assertEquals("54032", e.getSQLState());
                assertEquals(666, e.getErrorCode());
            }
            // The refused store must have left no row behind, which the count by the unique
            // subject confirms.
            try (PreparedStatement ps = con.prepareStatement("SELECT COUNT(*) FROM frage WHERE email_subject = ?")) {
                ps.setString(1, question.getSubject());
                ResultSet rs = ps.executeQuery();
                rs.next();
                assertEquals(0, rs.getInt(1));
            }
        } finally {
            pool.releaseCon(con);
        }
    }

    @Test
    public void questionIsLoadedChangedForwardedCompletedAndDeleted() throws Exception {
        Connection con = pool.getCon();
        try {
            ISQuestion api = API.getServerAPI().getQuestionAPI();
            int id = inbox.question(con, "asker@example.test", "Where is my order?");

            Question question = api.load(con, id, true);
            assertNotNull(question);
            assertEquals(id, question.getId());
            assertEquals(inbox.subproject.getId(), question.getSubprojectId());
            assertEquals("Where is my order?", question.getSubject());
            // The inbox writes the body as the subject behind a fixed prefix.
            assertEquals("Body of Where is my order?", question.getBody());

            // The column is named as in the table and the value passed as an object; reloading
            // shows the change was written.
            assertTrue(api.updateQuestion(con, id, "prioritaet", Integer.valueOf(7)));
            assertEquals(7, api.load(con, id, false).getPriority());

            question.setForwardedTo("expert@example.test");
            assertTrue(api.storeForward(con, question, 1));
            // Records the forwarding from the inbox's subproject, which is read back below from
            // weiterleiten.
            API.getServerAPI().getLockAPI().insertIntoForwarding(con, id, inbox.subproject.getId());
            assertTrue(((ServerQuestion) api).markComplete(con, id, inbox.operator.getId()));
            assertTrue(api.storeMailComplete(con, question, "done"));
            // One SELECT of three scalar subqueries returns a single row even when a table has no
            // matching row; a missing row reads as null, which fails the string check or becomes 0
            // in the int checks.
            try (PreparedStatement ps = con.prepareStatement("SELECT (SELECT weitergeleitetan FROM report_mailforward"
                    + " WHERE frageid = ?), (SELECT altesteilprojekt FROM weiterleiten WHERE frageid = ?),"
                    + " (SELECT teilprojektid FROM report_mailerledigung WHERE frageid = ?)")) {
                ps.setInt(1, id);
                ps.setInt(2, id);
                ps.setInt(3, id);
                ResultSet rs = ps.executeQuery();
                rs.next();
                assertEquals("expert@example.test", rs.getString(1));
                assertEquals(inbox.subproject.getId(), rs.getInt(2));
                assertEquals(inbox.subproject.getId(), rs.getInt(3));
            }
            // Reloaded after the completion calls, so status and completer come from the stored
            // row.
            Question completed = api.load(con, id, false);
            assertEquals("erledigt", completed.getStatus());
            assertEquals(inbox.operator.getId(), completed.getCompletedBy());

            // delete keeps the row and sets geloeschtam, so the row must still exist with a
            // non-zero value.
            assertTrue(((ServerCommon) API.getServerAPI().getCommonAPI()).delete(con, question));
            try (PreparedStatement ps = con.prepareStatement("SELECT geloeschtam FROM frage WHERE id = ?")) {
                ps.setInt(1, id);
                ResultSet rs = ps.executeQuery();
                assertTrue(rs.next());
                assertFalse(rs.getLong(1) == 0);
            }
        } finally {
            pool.releaseCon(con);
        }
    }

    @Test
    public void questionInACaseIsFoundBySubjectAndSender() throws Exception {
        Connection con = pool.getCon();
        try {
            // A word unique to this run, so only questions of this test can match it.
            String word = "Parcel" + System.nanoTime();
            int other = inbox.question(con, "other@example.test", "Nothing to see");
            int id = inbox.question(con, "finder@example.test", "Where is " + word + "?");
            Case ccase = new Case();
            ccase.setTitle(word);
            assertTrue(API.getServerAPI().getCaseAPI().store(con, ccase));
            ISQuestion api = API.getServerAPI().getQuestionAPI();
            assertTrue(api.updateQuestion(con, id, "vorgangid", ccase.getId()));
            // Both questions share the case, so the case alone does not tell them apart; the
            // sender and the word must.
            assertTrue(api.updateQuestion(con, other, "vorgangid", ccase.getId()));

            List<Long> anyDate = Collections.emptyList();
            List<Integer> none = Collections.emptyList();
            // Sender and word are the filters set here; the date and integer lists are empty and
            // the subproject list holds only the inbox's subproject.
            List<SearchExternalQuestionResult> found = ((ServerQuestion) api).getQuestions(con, "finder@example.test", word,
                    "", "", anyDate, "", false, false, ">=", 0, 0, none,
                    Collections.singletonList(inbox.subproject.getId()), -1);
            assertEquals(1, found.size());
            assertEquals(id, found.get(0).getId());
        } finally {
            pool.releaseCon(con);
        }
    }

    @Test
    public void completionReportsTheStopTimeInSeconds() throws Exception {
        Connection con = pool.getCon();
        try {
            ISQuestion api = API.getServerAPI().getQuestionAPI();
            // The question is dated 3600000 ms back, so completing it now should report about 3600
            // seconds.
            int id = inbox.question(con, "waiting@example.test", "An hour ago", System.currentTimeMillis() - 3600000L);
            assertTrue(api.storeMailComplete(con, api.load(con, id, false), "done"));
            try (PreparedStatement ps = con.prepareStatement("SELECT stopzeit FROM report_mailerledigung WHERE frageid = ?")) {
                ps.setInt(1, id);
                ResultSet rs = ps.executeQuery();
                assertTrue(rs.next());
                // The delta of 2 allows for the seconds between creating and completing the
                // question.
                assertEquals(3600, rs.getLong(1), 2);
            }
        } finally {
            pool.releaseCon(con);
        }
    }

    @Test
    public void replyIsMatchedOnlyToAQuestionOfTheAllowedSubprojects() throws Exception {
        Connection con = pool.getCon();
        try {
            ISQuestion api = API.getServerAPI().getQuestionAPI();
            Subproject foreign = new Subproject();
            foreign.setProjectId(inbox.project.getId());
            foreign.setName("foreign" + System.nanoTime());
            // The foreign subproject is in the same project, so only the subproject filter can
            // keep its question out.
            assertTrue(((ServerSubproject) API.getServerAPI().getSubprojectAPI()).store(con, foreign));
            String msgid = "<reply" + System.nanoTime() + "@example.test>";
            int other = inbox.question(con, "other@example.test", "Elsewhere");
            // Moves the first question into the foreign subproject; the second stays in the
            // inbox's.
            assertTrue(api.updateQuestion(con, other, "teilprojektid", foreign.getId()));
            int own = inbox.question(con, "own@example.test", "Here");
            // Both answers get the same message id, so the id alone matches both questions.
            for (int questionId : new int[] { other, own }) {
                Answer answer = new Answer();
                answer.setQuestionId(questionId);
                answer.setStatus("erledigt");
                answer.setTo("customer@example.test");
                answer.setSubject("Re");
                answer.setBody("Answered.");
                answer.setMessageId(msgid);
                assertTrue(API.getServerAPI().getAnswerAPI().store(con, answer));
            }
            // The allowed subprojects are only the inbox's, so the lookup must return the own
            // question and not the other.
            Question found = api.getMsgId(con, msgid, "", inbox.project.getId(), false,
                    new int[] { inbox.subproject.getId() });
            assertNotNull(found);
            assertEquals(own, found.getId());
        } finally {
            pool.releaseCon(con);
        }
    }
}
