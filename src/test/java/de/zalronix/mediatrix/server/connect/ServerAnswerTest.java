/*
 * Drives the answer path through the server APIs on one pooled connection. An Inbox question is
 * created, then an answer draft with one text attachment is stored in two calls: first the answer,
 * then its attachments. The answer is loaded with its attachments, the attachment's bytes are
 * loaded separately by id, and the answer is listed through its question. Finally the answer is
 * deleted through the common API, the attachment is deleted, and the answer's email is checked for
 * remaining attachments.
 */
package de.zalronix.mediatrix.server.connect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.zalronix.base.dbpooling.DBConnectionPoolFactory;
import de.zalronix.mediatrix.TestUnit;
import de.zalronix.mediatrix.api.API;
import de.zalronix.mediatrix.api.interfaces.IConnectionPool;
import de.zalronix.mediatrix.data.Answer;
import de.zalronix.mediatrix.data.Attachment;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** An answer draft with its mail and an attachment is stored, loaded with the question and deleted. */
public class ServerAnswerTest {

    /**
     * Set once in BeforeClass; the project, subproject and operator built there are shared by the
     * test.
     */
    private static IConnectionPool pool;
    private static Inbox inbox;

    @BeforeClass
    public static void setUp() throws Exception {
        TestUnit.home();
        pool = DBConnectionPoolFactory.getPool();
        Connection con = pool.getCon();
        try {
            inbox = new Inbox(con, "answer");
        } finally {
            pool.releaseCon(con);
        }
    }

    @Test
    public void answerWithAttachmentIsStoredLoadedAndDeleted() throws Exception {
        Connection con = pool.getCon();
        try {
            // The question is filed in the inbox's subproject with status neu; the answer points
            // to it through its id.
            int question = inbox.question(con, "customer@example.test", "Invoice missing");
            Answer answer = new Answer();
            answer.setQuestionId(question);
            answer.setStatus("neu");
            answer.setTo("customer@example.test");
            answer.setSubject("Re: Invoice missing");
            answer.setBody("Here it is.");
            Attachment invoice = new Attachment();
            invoice.setFilename("invoice.txt");
            invoice.setClientFilename("invoice.txt");
            invoice.setContentType("text/plain");
            // The bytes are UTF-8 and are compared byte for byte after loading.
            invoice.setBuffer("invoice 42".getBytes(StandardCharsets.UTF_8));
            answer.addAttachment(invoice);
            // store has to run first: the non-zero id check follows it, and storeAttachments comes
            // only after that.
            assertTrue(API.getServerAPI().getAnswerAPI().store(con, answer));
            assertTrue(answer.getId() != 0);
            assertTrue(API.getServerAPI().getAnswerAPI().storeAttachments(con, answer));

            // The third argument is true, and the test expects the loaded answer to carry exactly
            // one attachment.
            Answer loaded = API.getServerAPI().getAnswerAPI().load(con, answer.getId(), true);
            assertEquals(question, loaded.getQuestionId());
            assertEquals("Re: Invoice missing", loaded.getSubject());
            assertEquals("Here it is.", loaded.getBody());
            assertEquals(1, loaded.getAttachments().size());
            Attachment att = loaded.getAttachments().get(0);
            assertEquals("invoice.txt", att.getFilename());
            // The content is checked through AttachmentAPI.load by the attachment's id, not
            // through the entry in the loaded list.
            assertArrayEquals("invoice 42".getBytes(StandardCharsets.UTF_8),
                    API.getServerAPI().getAttachmentAPI().load(con, att.getId()).getBuffer());

            List<Answer> answers = API.getServerAPI().getQuestionAPI().loadAnswers(con, question, false);
            assertEquals(1, answers.size());
            assertEquals(answer.getId(), answers.get(0).getId());

            // The loaded answer is passed because it carries the email id that is used again in
            // the last check.
            assertTrue(((ServerCommon) API.getServerAPI().getCommonAPI()).delete(con, loaded));
            assertTrue(API.getServerAPI().getQuestionAPI().loadAnswers(con, question, false).isEmpty());
            assertTrue(API.getServerAPI().getAttachmentAPI().delete(con, att));
            // The answer's email is read by loaded.getEmailId(); an empty attachment list shows
            // that the attachment deleted just before was attached to that email.
            assertTrue(API.getServerAPI().getEmailAPI().loadEmail(con, loaded.getEmailId(), false).getAttachments().isEmpty());
        } finally {
            pool.releaseCon(con);
        }
    }
}
