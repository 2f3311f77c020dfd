/*
 * Sends mail through the server's send paths to a local GreenMail SMTP server and inspects what
 * arrives. The class starts the web application in an embedded Jetty, logs in an admin client over
 * HTTP, and stores one project and subproject whose mail server is GreenMail. Tests cover an
 * answer sent over the client RPC, a forward, a new mail from the project, the stored MIME copy of
 * an HTML mail with a file, and auto-reply bookkeeping. GreenMail is emptied before each test
 * because every test reads the first received message.
 */
package de.zalronix.mediatrix.server.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import de.zalronix.base.dbpooling.DBConnectionPoolFactory;
import de.zalronix.base.tools.connect.ServerSequencer;
import de.zalronix.mediatrix.TestUnit;
import de.zalronix.mediatrix.api.API;
import de.zalronix.mediatrix.api.interfaces.IConnectionPool;
import de.zalronix.mediatrix.client.connect.MediatrixClientAPI;
import de.zalronix.mediatrix.data.Answer;
import de.zalronix.mediatrix.data.Attachment;
import de.zalronix.mediatrix.data.Email;
import de.zalronix.mediatrix.data.Project;
import de.zalronix.mediatrix.data.Question;
import de.zalronix.mediatrix.data.Subproject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Answers, forwards and new mails leave by SMTP through the send strategies; auto-replies are recorded. */
public class ServerSendTest {

    private static GreenMail mail;
    private static Server jetty;
    /**
     * Holds the ityx.unithome value found before setUp, so tearDown can put it back or clear it.
     */
    private static String oldUnithome;
    private static MediatrixClientAPI client;
    /**
     * Created once in setUp and shared by all tests; their ids are assigned when store runs.
     */
    private static Project project;
    private static Subproject subproject;
    private static IConnectionPool pool;

    @BeforeClass
    public static void setUp() throws Exception {
        File home = TestUnit.home();
        // The property is set before Jetty starts so the web application sees the test home. Its
        // earlier value is saved first.
        oldUnithome = System.getProperty("ityx.unithome");
        System.setProperty("ityx.unithome", home.getPath());
        jetty = new Server();
        // No port is set, so Jetty binds a free port; getLocalPort() supplies the real one after
        // start.
        ServerConnector connector = new ServerConnector(jetty);
        connector.setHost("127.0.0.1");
        jetty.addConnector(connector);
        WebAppContext webapp = new WebAppContext();
        webapp.setContextPath("/mediatrix");
        webapp.setResourceBase("src/main/webapp");
        webapp.setDescriptor("src/main/webapp/WEB-INF/web.xml");
        // Parent-first loading makes the webapp use the test class path's classes. The next
        // setting makes jetty.start() fail when the webapp cannot deploy, instead of the failure
        // showing up later in a test.
        webapp.setParentLoaderPriority(true);
        webapp.setThrowUnavailableOnStartupException(true);
        jetty.setHandler(webapp);
        jetty.start();
        // The URL is the context path /mediatrix followed by the RPC servlet path. The answer test
        // needs this login.
        client = new MediatrixClientAPI("http://127.0.0.1:" + connector.getLocalPort() + "/mediatrix/mediatrix");
        assertTrue(client.login("admin", "admin", false));

        // Must run before the project is stored, because the port it picks goes into the project
        // and subproject mail settings.
        mail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        mail.start();
        String smtp = "127.0.0.1:" + mail.getSmtp().getPort();
        pool = DBConnectionPoolFactory.getPool();
        Connection con = pool.getCon();
        try {
            String name = "send" + System.nanoTime();
            project = new Project();
            project.setName(name);
            project.setEmailServerIn(smtp);
            project.setEmailSenderAddress("project@" + name + ".test");
            // store returns whether saving succeeded and fills in the id that the subproject uses
            // as its project id.
            assertTrue(((ServerProject) API.getServerAPI().getProjectAPI()).store(con, project));
            subproject = new Subproject();
            subproject.setProjectId(project.getId());
            subproject.setName(name + "-sub");
            subproject.setEmailIn(smtp);
            subproject.setEmailOut("support@" + name + ".test");
            subproject.setSenderAnswerAddress("support@" + name + ".test");
            assertTrue(((ServerSubproject) API.getServerAPI().getSubprojectAPI()).store(con, subproject));
        } finally {
            pool.releaseCon(con);
        }
    }

    @AfterClass
    public static void tearDown() throws Exception {
        // Each step is guarded so a partly finished setUp can still be torn down. Logout only runs
        // when an operator is logged in.
        if (mail != null) {
            mail.stop();
        }
        if (client != null && client.getCurrentOperator() != null) {
            client.logout();
        }
        if (jetty != null) {
            jetty.stop();
        }
        if (oldUnithome == null) {
            System.clearProperty("ityx.unithome");
        } else {
            System.setProperty("ityx.unithome", oldUnithome);
        }
    }

    @Before
    public void purge() throws Exception {
        // Every test reads getReceivedMessages()[0], so mail left by an earlier test would
        // otherwise be read in its place.
        mail.purgeEmailFromAllMailboxes();
    }

    /** A question row as the mail daemon writes it, whitekey included (storing a new question is licensed). */
    private static int question(Connection con, String subject) throws Exception {
        // Ids come from the frage sequence, so these rows do not collide with rows the server
        // writes.
        int id = ServerSequencer.GetId("frage");
        try (PreparedStatement ps = con.prepareStatement(
                "INSERT INTO frage (id, teilprojektid, email_subject, status, whitekey) VALUES (?, ?, ?, 'neu', 'test')")) {
            ps.setInt(1, id);
            ps.setInt(2, subproject.getId());
            ps.setString(3, subject);
            ps.executeUpdate();
        }
        return id;
    }

    /** As the client's answer window sends it: over the RPC servlet, monitored send, the administrator sends directly. */
    @Test
    public void answerIsSentThroughTheSubprojectAndStored() throws Exception {
        Connection con = pool.getCon();
        try {
            Answer answer = new Answer();
            // The answer refers to a freshly written question row; the status check at the end
            // uses that question id.
            answer.setQuestionId(question(con, "Where is my parcel?"));
            answer.setOperatorId(1);
            answer.setTo("customer@example.test");
            answer.setSubject("Re: Where is my parcel?");
            answer.setBody("It is on its way.");
            answer.setStatus("neu");
            // This goes over HTTP through the logged-in client, not through the server API
            // directly.
            assertTrue(client.getAnswerAPI().send(answer));

            assertTrue(mail.waitForIncomingEmail(5000, 1));
            MimeMessage sent = mail.getReceivedMessages()[0];
            assertEquals("Re: Where is my parcel?", sent.getSubject());
            assertEquals("customer@example.test", sent.getRecipients(Message.RecipientType.TO)[0].toString());
            // The sender is the subproject's answer address, not the project's sender address.
            assertEquals(subproject.getSenderAnswerAddress(), sent.getFrom()[0].toString());
            assertTrue(GreenMailUtil.getBody(sent).contains("It is on its way."));
            // The answer was sent with status "neu" but is expected to be stored as "erledigt"
            // once sent.
            try (PreparedStatement ps = con.prepareStatement("SELECT status FROM antwort WHERE frageid = ?")) {
                ps.setInt(1, answer.getQuestionId());
                ResultSet rs = ps.executeQuery();
                assertTrue(rs.next());
                assertEquals("erledigt", rs.getString(1));
            }
        } finally {
            pool.releaseCon(con);
        }
    }

    @Test
    public void forwardGoesToTheForwardAddress() throws Exception {
        Connection con = pool.getCon();
        try {
            Question question = new Question();
            question.setId(question(con, "Please forward"));
            question.setSubprojectId(subproject.getId());
            question.setFrom("customer@example.test");
            question.setTo("expert@example.test");
            question.setForwardedTo("expert@example.test");
            question.setSubject("Please forward");
            question.setBody("Forwarded text");
            question.setStatus("extern-weitergeleitet");
            // The question's status marks it as forwarded, and the mail must go to the forward
            // address, not to the original sender.
            assertTrue(API.getServerAPI().getSendAPI().sendDirectly(con, question, subproject.getId(), false, true, false, true, true, true));

            assertTrue(mail.waitForIncomingEmail(5000, 1));
            MimeMessage sent = mail.getReceivedMessages()[0];
            assertEquals("expert@example.test", sent.getRecipients(Message.RecipientType.TO)[0].toString());
            assertEquals("Please forward", sent.getSubject());
        } finally {
            pool.releaseCon(con);
        }
    }

    @Test
    public void newMailIsSentFromTheProject() throws Exception {
        Connection con = pool.getCon();
        try {
            Email news = new Email();
            news.setTo("someone@example.test");
            news.setSubject("News");
            news.setBody("A new mail");
            // Only the project id is given; no subproject is involved.
            assertTrue(API.getServerAPI().getSendAPI().sendDirectlyFromProject(con, project.getId(), news, false, false, false, false));

            assertTrue(mail.waitForIncomingEmail(5000, 1));
            MimeMessage sent = mail.getReceivedMessages()[0];
            assertEquals("someone@example.test", sent.getRecipients(Message.RecipientType.TO)[0].toString());
            // Here the sender comes from the project, in contrast to the answer test above.
            assertEquals(project.getEmailSenderAddress(), sent.getFrom()[0].toString());
        } finally {
            pool.releaseCon(con);
        }
    }

    /** The stored copy of an HTML mail with a file: text and HTML are alternatives, the file is a part beside them. */
    @Test
    public void messageCopyOfAnHtmlMailKeepsItsFileBesideTheText() throws Exception {
        Connection con = pool.getCon();
        try {
            Question question = new Question();
            question.setId(question(con, "Invoice"));
            question.setFrom("customer@example.test");
            question.setTo("support@example.test");
            question.setReturnPath("customer@example.test");
            question.setSubject("Invoice");
            question.setContentType("text/html");
            question.setBody("<html><body>Please find the invoice attached.</body></html>");
            Attachment file = new Attachment();
            file.setFilename("invoice.txt");
            file.setBuffer("12 EUR".getBytes("UTF-8"));
            question.addAttachment(file);

            // The returned attachment's buffer holds a complete MIME message, which is parsed back
            // here.
            Attachment copy = API.getServerAPI().getSendAPI().createSMTPMessageAttachment(con, question, project.getId());
            // A null session is enough to parse a message from bytes.
            MimeMessage message = new MimeMessage(null, new ByteArrayInputStream(copy.getBuffer()));
            assertTrue(message.isMimeType("multipart/mixed"));
            Multipart parts = (Multipart) message.getContent();
            // Two parts: the text and HTML alternatives first, then the file.
            assertEquals(2, parts.getCount());
            assertTrue(parts.getBodyPart(0).isMimeType("multipart/alternative"));
            assertEquals("invoice.txt", parts.getBodyPart(1).getFileName());
        } finally {
            pool.releaseCon(con);
        }
    }

    @Test
    public void autoReplyIsRecordedOncePerMessage() throws Exception {
        Connection con = pool.getCon();
        try {
            // A unique id in Message-ID form, so check starts out false even on a reused database.
            String msgId = "<" + System.nanoTime() + "@example.test>";
            assertFalse(API.getServerAPI().getAutoReplyAPI().check(con, msgId));
            API.getServerAPI().getAutoReplyAPI().store(con, msgId, "customer@example.test", true);
            // After store, the same id is reported as already answered.
            assertTrue(API.getServerAPI().getAutoReplyAPI().check(con, msgId));
        } finally {
            pool.releaseCon(con);
        }
    }
}
