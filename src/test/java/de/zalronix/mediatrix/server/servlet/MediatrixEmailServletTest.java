/*
 * Exercises the /email mail viewer with the session of an operator logged in through the RPC
 * client. Class setup creates two inboxes on one pooled connection, gives only the first inbox's
 * operator a password, stores that operator and logs the client in. Each test creates a question
 * in one inbox and then requests the viewer page with the client's session id. The first test also
 * requests an attachment by its id; the second checks that a foreign question, a missing session
 * and an unknown session all keep the mail hidden.
 */
package de.zalronix.mediatrix.server.servlet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.zalronix.base.dbpooling.DBConnectionPoolFactory;
import de.zalronix.base.tools.encoder.Crypter;
import de.zalronix.mediatrix.api.API;
import de.zalronix.mediatrix.api.interfaces.IConnectionPool;
import de.zalronix.mediatrix.client.connect.MediatrixClientAPI;
import de.zalronix.mediatrix.data.Attachment;
import de.zalronix.mediatrix.data.Question;
import de.zalronix.mediatrix.server.connect.Inbox;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;

import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The mail viewer at /email, as an operator logged in through the RPC opens a question's mail in the browser. */
public class MediatrixEmailServletTest {

    private static WebApp webApp;
    private static MediatrixClientAPI client;
    private static Inbox inbox;
    private static Inbox other;

    @BeforeClass
    public static void start() throws Exception {
        webApp = WebApp.start();
        IConnectionPool pool = DBConnectionPoolFactory.getPool();
        Connection con = pool.getCon();
        try {
            // Only this inbox's operator logs in; the second inbox gives the refusal test a
            // question that belongs to another operator.
            inbox = new Inbox(con, "w7mail");
            // The stored password is the digest, while the login below sends the plain text, so
            // the server must digest it before comparing.
            inbox.operator.setPassword(Crypter.getDigestString("w7secret"));
            assertTrue(API.getServerAPI().getOperatorAPI().store(con, inbox.operator));
            other = new Inbox(con, "w7other");
        } finally {
            pool.releaseCon(con);
        }
        client = new MediatrixClientAPI(webApp.base + "/mediatrix");
        // The login must succeed before any test runs; session() depends on the operator it fills
        // in.
        assertTrue(client.login(inbox.operator.getLogin(), "w7secret", false));
    }

    @AfterClass
    public static void stop() throws Exception {
        // The null checks cover a setup that failed before the client logged in or the web app
        // started.
        if (client != null && client.getCurrentOperator() != null) {
            client.logout();
        }
        if (webApp != null) {
            webApp.stop();
        }
    }

    private static String get(String query) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL(webApp.base + "/email?" + query).openConnection();
        // Every request must answer 200, refusals included, so refusals can be told apart only by
        // the page text.
        assertEquals(HttpURLConnection.HTTP_OK, con.getResponseCode());
        try (InputStream in = con.getInputStream()) {
            return new String(IOUtils.toByteArray(in), StandardCharsets.UTF_8);
        }
    }

    private static String session() {
        // The session id is read from the operator object the RPC login filled in, so it is only
        // valid while that login lasts.
        return "session=" + client.getCurrentOperator().getSessionId();
    }

    /** The operator's own question: its header and body as HTML, also with an unnamed part, and its attachment by id. */
    @Test
    public void showsMailAndAttachment() throws Exception {
        IConnectionPool pool = DBConnectionPoolFactory.getPool();
        Connection con = pool.getCon();
        int question;
        Attachment att = new Attachment();
        try {
            question = inbox.question(con, "w7customer@example.test", "w7 order 4711");
            Question loaded = API.getServerAPI().getQuestionAPI().load(con, question, false);
            att.setFilename("w7invoice.txt");
            att.setClientFilename("w7invoice.txt");
            att.setContentType("text/plain");
            att.setBuffer("w7 invoice 42".getBytes(StandardCharsets.UTF_8));
            loaded.addAttachment(att);
            Attachment unnamed = new Attachment(); // a mail part without a file name
            unnamed.setContentType("text/plain");
            unnamed.setBuffer("w7 part".getBytes(StandardCharsets.UTF_8));
            loaded.addAttachment(unnamed);
            // Storing assigns ids to the attachment objects passed in; the attid request below
            // depends on this.
            assertTrue(API.getServerAPI().getEmailAPI().storeAttachments(con, loaded));
        } finally {
            pool.releaseCon(con);
        }

        // The eid parameter is the question id returned by the inbox.
        String html = get(session() + "&eid=" + question);
        assertTrue(html, html.contains("w7 order 4711"));
        assertTrue(html, html.contains("w7customer@example.test"));
        assertTrue(html, html.contains("Body of w7 order 4711"));
        assertTrue(html, html.contains("w7invoice.txt"));

        // Guards against an attachment that was never given an id, which would make the next
        // request meaningless.
        assertTrue(att.getId() > 0);
        HttpURLConnection con2 = (HttpURLConnection) new URL(webApp.base + "/email?" + session() + "&eid=" + question
                + "&attid=" + att.getId()).openConnection();
        assertEquals(HttpURLConnection.HTTP_OK, con2.getResponseCode());
        try (InputStream in = con2.getInputStream()) {
            // The attachment comes back as its raw stored bytes, not wrapped in HTML.
            assertArrayEquals("w7 invoice 42".getBytes(StandardCharsets.UTF_8), IOUtils.toByteArray(in));
        }
    }

    /** Another subproject's question is not shown; without a session or with an unknown one nothing is. */
    @Test
    public void refusesForeignMailAndUnknownSession() throws Exception {
        IConnectionPool pool = DBConnectionPoolFactory.getPool();
        Connection con = pool.getCon();
        int foreign;
        try {
            // The question is created in the other inbox, which the logged-in operator does not
            // own.
            foreign = other.question(con, "w7stranger@example.test", "w7 not yours");
        } finally {
            pool.releaseCon(con);
        }
        String html = get(session() + "&eid=" + foreign);
        // Only a prefix of the refusal text is matched.
        assertTrue(html, html.contains("E-Mail nicht zust"));
        assertFalse(html, html.contains("w7 not yours"));

        html = get("eid=" + foreign);
        assertTrue(html, html.contains("Die Sitzung ist ung"));
        // A made-up numeric session; the test checks only that the foreign content stays hidden,
        // not which message appears.
        html = get("session=999999999&eid=" + foreign);
        assertFalse(html, html.contains("w7 not yours"));
    }
}
