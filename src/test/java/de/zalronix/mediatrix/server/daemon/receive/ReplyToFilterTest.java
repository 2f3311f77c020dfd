/*
 * Builds a project with an account and a subproject. It then writes an answered frage with its
 * vorgang, its incoming email, and a sent antwort email whose messageid is known. Three in-memory
 * Question objects are checked against new ReplyToFilter instances sharing one pooled connection:
 * one references that messageid, one an unknown id, and one carries the question tag in its
 * subject.
 */
package de.zalronix.mediatrix.server.daemon.receive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.zalronix.base.dbpooling.DBConnectionPoolFactory;
import de.zalronix.base.tools.connect.ServerSequencer;
import de.zalronix.mediatrix.TestUnit;
import de.zalronix.mediatrix.api.API;
import de.zalronix.mediatrix.data.Account;
import de.zalronix.mediatrix.data.Project;
import de.zalronix.mediatrix.data.Question;
import de.zalronix.mediatrix.data.Subproject;
import de.zalronix.mediatrix.server.daemon.DaemonFixture;

import java.sql.Connection;

import org.junit.BeforeClass;
import org.junit.Test;

/** A mail whose References name an answer of the project, or whose subject carries its question's tag, is a reply. */
public class ReplyToFilterTest {

    @BeforeClass
    public static void unit() throws Exception {
        TestUnit.home();
    }

    @Test
    public void replyToAnAnswerJoinsItsCase() throws Exception {
        String name = "replyto" + System.nanoTime();
        Account account = DaemonFixture.account(name, "pop3", "127.0.0.1:1");
        // This pooled connection goes to the project API and to every ReplyToFilter, while inserts
        // use separate TestUnit connections; it is released in finally even when an assertion
        // fails.
        Connection con = DBConnectionPoolFactory.getPool().getCon();
        try {
            Project project = API.getServerAPI().getProjectAPI().load(con, account.getProjectId(), true);
            Subproject subproject = DaemonFixture.subproject(project, name, 0);
            // The subprojects are reloaded after the new subproject is created, so the loaded
            // project's list includes it.
            project.setSubprojects(API.getServerAPI().getProjectAPI().loadSubprojects(con, project.getId(), true));
            int question = ServerSequencer.GetId("frage");
            int questionMail = ServerSequencer.GetId("email");
            int answerMail = ServerSequencer.GetId("email");
            int ccase = ServerSequencer.GetId("vorgang");
            // The answer's messageid, angle brackets included, is the exact value the reply's
            // References header names below.
            String answerId = "<answer" + name + "@example.org>";
            try (Connection c = TestUnit.connect()) {
                TestUnit.execute(c, "INSERT INTO email (id, sender, subject, body, messageid, kontoname) VALUES (?, ?, 'Parcel', 'Where is it?', ?, ?)",
                        questionMail, name + "@customer.example.org", "<q" + name + "@customer.example.org>", name);
                TestUnit.execute(c, "INSERT INTO vorgang (id, titel) VALUES (?, 'Parcel')", ccase);
                TestUnit.execute(c, "INSERT INTO frage (id, emailid, vorgangid, teilprojektid, status, globalerstatus, prioritaet, whitekey)"
                        + " VALUES (?, ?, ?, ?, 'beantwortet', 'beantwortet', 3, 'registered')", question, questionMail, ccase,
                        subproject.getId());
                TestUnit.execute(c, "INSERT INTO email (id, sender, subject, body, messageid) VALUES (?, ?, 'Re: Parcel', 'Sent.', ?)", answerMail,
                        name + "@example.org", answerId);
                TestUnit.execute(c, "INSERT INTO antwort (id, frageid, emailid, status) VALUES (?, ?, ?, 'gesendet')",
                        ServerSequencer.GetId("antwort"), question, answerMail);
            }

            Question reply = new Question();
            reply.setFrom(name + "@customer.example.org");
            reply.setSubject("Re: Re: Parcel");
            // Headers are given as one CRLF-separated string, and the References line names the
            // stored answer's messageid exactly.
            reply.setHeaders("From: " + name + "@customer.example.org\r\nReferences: " + answerId + "\r\n");
            ReplyToFilter filter = new ReplyToFilter(project, con);
            assertTrue(filter.matches(reply, account));
            // applyResult is called on the same filter after matches, with null as its second
            // argument; the case and subproject it sets must equal those of the original frage.
            filter.applyResult(reply, null);
            assertEquals(ccase, reply.getCaseId());
            assertEquals(subproject.getId(), reply.getSubprojectId());

            Question other = new Question();
            other.setFrom(name + "@customer.example.org");
            other.setSubject("New parcel");
            other.setHeaders("From: " + name + "@customer.example.org\r\nReferences: <unknown" + name + "@example.org>\r\n");
            // A References value that no stored email carries must not match, even from the same
            // sender.
            assertFalse(new ReplyToFilter(project, con).matches(other, account));

            // a reply that names its question only by the subject tag: the tag is cut from its subject
            Question tagged = new Question();
            tagged.setFrom(name + "@customer.example.org");
            // The tag carries the frage id held in question; after matches, the expected subject
            // keeps the space that stood before the tag.
            tagged.setSubject("Re: Parcel <.:|EmailID=" + question + ">");
            tagged.setHeaders("From: " + name + "@customer.example.org\r\n");
            assertTrue(new ReplyToFilter(project, con).matches(tagged, account));
            assertEquals("Re: Parcel ", tagged.getSubject());
        } finally {
            DBConnectionPoolFactory.getPool().releaseCon(con);
        }
    }
}
