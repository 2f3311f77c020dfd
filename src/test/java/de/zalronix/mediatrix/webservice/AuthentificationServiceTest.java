/*
 * Starts the web app once for the whole class and sends raw HTTP form POSTs to its /login and
 * /logout endpoints, checking status codes, Location headers and page markup instead of following
 * redirects. The static helpers build on each other: login calls post, and post's form carries the
 * value webPassword derives. The test logs the administrator in and out, then stores a fresh
 * operator through the server API on a pooled database connection. It then checks where that
 * operator's logins with a right and a wrong password end up.
 */
package de.zalronix.mediatrix.webservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import de.zalronix.base.dbpooling.DBConnectionPoolFactory;
import de.zalronix.base.tools.encoder.Crypter;
import de.zalronix.mediatrix.api.API;
import de.zalronix.mediatrix.api.interfaces.IConnectionPool;
import de.zalronix.mediatrix.data.Operator;
import de.zalronix.mediatrix.server.servlet.WebApp;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.sql.Connection;
import java.util.Base64;
import java.util.List;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.io.IOUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The admin web login at /login and /logout: only administrators get in. */
public class AuthentificationServiceTest {

    /**
     * Set by start before any test runs and stopped by stop afterwards; every URL is built from
     * its base field.
     */
    private static WebApp webApp;

    @BeforeClass
    public static void start() throws Exception {
        webApp = WebApp.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        webApp.stop();
    }

    /** The password as the login page sends it: Base64 of the hex SHA-256 digest. */
    public static String webPassword(String password) throws Exception {
        // SHA-256 gives 32 bytes, which become 64 hex characters; Base64 of those 64 ASCII bytes
        // is 88 characters, ending in "==".
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
        // The Base64 encodes the text of the hex digest, not the raw digest bytes.
        return Base64.getEncoder().encodeToString(Hex.encodeHexString(digest).getBytes(StandardCharsets.US_ASCII));
    }

    /** POSTs the form to the URL with the cookie (if any), not following a redirect. */
    public static HttpURLConnection post(String url, String cookie, String form) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        // Without this the connection would follow the 302, and callers could not read the
        // Location and Set-Cookie headers of the response itself.
        con.setInstanceFollowRedirects(false);
        con.setRequestMethod("POST");
        if (cookie != null) {
            con.setRequestProperty("Cookie", cookie);
        }
        // All request headers must be set before getOutputStream, which opens the connection.
        con.setDoOutput(true);
        con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        // Closing the stream completes the request body before the response is read.
        try (OutputStream out = con.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        // This sends the request and reads the status; callers can then ask for the code and
        // headers again.
        con.getResponseCode();
        return con;
    }

    /** An administrator's login; returns the session cookie it gets. */
    public static String login(String base, String login, String password) throws Exception {
        // Base64 may contain '+', '/' and '=', so the password is URL-encoded to survive the form
        // body.
        HttpURLConnection con = post(base + "/login", null, "login-name=" + URLEncoder.encode(login, "UTF-8")
                + "&login-pass=" + URLEncoder.encode(webPassword(password), "UTF-8") + "&language=de");
        assertEquals(HttpURLConnection.HTTP_MOVED_TEMP, con.getResponseCode());
        assertTrue(con.getHeaderField("Location"), con.getHeaderField("Location").endsWith("/mediatrix/index.jsp?language=de"));
        List<String> cookies = con.getHeaderFields().get("Set-Cookie");
        assertNotNull(cookies);
        // Only the last Set-Cookie is used, and everything from the first ';' is cut off:
        // "JSESSIONID=abc; Path=/" becomes "JSESSIONID=abc".
        String cookie = cookies.get(cookies.size() - 1);
        return cookie.substring(0, cookie.indexOf(';'));
    }

    /** The administrator reaches the index page and logs out again; an operator who is no admin
     * is sent back to the login page, and one with a wrong password sees it with the error. */
    @Test
    public void adminLogsInAndOutOthersAreSentBack() throws Exception {
        // Relies on an operator "admin" whose login with password "admin" is accepted.
        String cookie = login(webApp.base, "admin", "admin");
        // Logout sends the session cookie with an empty body and redirects to index.jsp without a
        // language parameter.
        HttpURLConnection con = post(webApp.base + "/logout", cookie, "");
        assertEquals(HttpURLConnection.HTTP_MOVED_TEMP, con.getResponseCode());
        assertTrue(con.getHeaderField("Location"), con.getHeaderField("Location").endsWith("/mediatrix/index.jsp"));

        // The connection goes back to the pool in the finally block, even if store fails.
        IConnectionPool pool = DBConnectionPoolFactory.getPool();
        Connection db = pool.getCon();
        Operator op = new Operator();
        try {
            // nanoTime in base 36 makes the login unique across runs; for example, 36 gives
            // "w7web10".
            op.setLogin("w7web" + Long.toString(System.nanoTime(), 36));
            op.setName(op.getLogin());
            op.setActive(true);
            // Crypter's digest of the same plain password that webPassword later turns into the
            // form value.
            op.setPassword(Crypter.getDigestString("w7pass"));
            assertTrue(API.getServerAPI().getOperatorAPI().store(db, op));
        } finally {
            pool.releaseCon(db);
        }
        // The login is not URL-encoded here because base-36 digits and the prefix are plain
        // letters and digits.
        con = post(webApp.base + "/login", null, "login-name=" + op.getLogin() + "&login-pass="
                + URLEncoder.encode(webPassword("w7pass"), "UTF-8") + "&language=de");
        assertEquals(HttpURLConnection.HTTP_MOVED_TEMP, con.getResponseCode());
        // Valid credentials without admin rights lead back to login.jsp, keeping the language.
        assertTrue(con.getHeaderField("Location"), con.getHeaderField("Location").endsWith("/mediatrix/login.jsp?language=de"));

        // a wrong password: the login page again, with the error shown and the button hidden
        con = post(webApp.base + "/login", null, "login-name=" + op.getLogin() + "&login-pass="
                + URLEncoder.encode(webPassword("w7wrong"), "UTF-8") + "&language=de");
        // A wrong password renders the login page directly with status 200 instead of redirecting.
        assertEquals(HttpURLConnection.HTTP_OK, con.getResponseCode());
        Document page = Jsoup.parse(IOUtils.toString(con.getInputStream(), StandardCharsets.UTF_8));
        assertTrue(page.getElementById("login-name").hasClass("form-error"));
        // The error message is visible because it carries no style attribute.
        assertFalse(page.getElementById("form-error-message").hasAttr("style"));
        assertEquals("display: none;", page.getElementById("submitButton").attr("style"));
    }
}
