/*
 * Tests the FAQ engine: an answer is created from a request string of the form
 * "project|subproject|text", a question is attached to it through an FAQContainer, and findAnswer
 * matches new request text by shared words. The test checks that search is confined to the given
 * subproject, that getBestQuestions lists a subproject's questions, and that a removed answer is
 * no longer found. The project id is drawn from nanoTime, so earlier runs do not feed the search.
 */
package de.zalronix.mediatrix.server.connect;

import static org.junit.Assert.assertEquals;

import de.zalronix.base.dbpooling.DBConnectionPoolFactory;
import de.zalronix.mediatrix.TestUnit;
import de.zalronix.mediatrix.api.API;
import de.zalronix.mediatrix.api.interfaces.IConnectionPool;
import de.zalronix.mediatrix.modules.askme.faq.FAQAnswer;
import de.zalronix.mediatrix.modules.askme.faq.FAQContainer;
import de.zalronix.mediatrix.modules.askme.faq.FAQQuestion;
import de.zalronix.mediatrix.modules.askme.faq.FAQResult;

import java.sql.Connection;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The FAQ: answers with their questions, found by the words of a request ("project|subproject|text"). */
public class ServerFAQEngineTest {

    private static IConnectionPool pool;
    private static Connection con;

    @BeforeClass
    public static void unit() throws Exception {
        TestUnit.home();
        pool = DBConnectionPoolFactory.getPool();
        con = pool.getCon();
    }

    @AfterClass
    public static void release() {
        pool.releaseCon(con);
    }

    @Test
    public void answerIsFoundByTheWordsOfItsQuestion() throws Exception {
        ServerFAQEngine faq = (ServerFAQEngine) API.getServerAPI().getFAQEngineAPI();
        int project = 600000000 + (int) (System.nanoTime() % 100000000);
        // Only the first two "|" separate fields; the answer text keeps its own "|", as the next
        // line's assertion shows.
        FAQAnswer answer = faq.createAnswer(con, project + "|3|Reset it under Settings | Password.");
        assertEquals("Reset it under Settings | Password.", faq.getAnswer(con, answer.getId()).getAnswer());
        FAQQuestion question = faq.createQuestion(con, new FAQContainer(answer, "How do I change my password?", 1));
        // A second answer and question in the same subproject give the search something to reject.
        faq.createQuestion(con, new FAQContainer(faq.createAnswer(con, project + "|3|Other"), "Where is my parcel?", 1));

        FAQResult[] found = faq.findAnswer(con, project + "|3|forgot password, how to change");
        // The request shares "password" and "change" with the first question, so that pair ranks
        // first.
        assertEquals(answer.getId(), found[0].getAnswer().getId());
        assertEquals(question.getId(), found[0].getQuestion().getId());
        // The same words in subproject 4 find nothing, because the search does not reach beyond
        // the given subproject.
        assertEquals(0, faq.findAnswer(con, project + "|4|change password").length);
        // Both questions in subproject 3 are returned.
        assertEquals(2, faq.getBestQuestions(con, project + "|3").length);

        faq.removeAnswer(con, answer);
        // Removing the answer also drops its question from the search results.
        assertEquals(0, faq.findAnswer(con, project + "|3|change password").length);
    }
}
