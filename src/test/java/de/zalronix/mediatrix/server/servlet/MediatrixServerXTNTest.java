package de.zalronix.mediatrix.server.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.zalronix.base.tools.connect.ServerSequencer;
import de.zalronix.mediatrix.TestUnit;
import de.zalronix.mediatrix.client.connect.MediatrixClientAPI;
import de.zalronix.mediatrix.data.Command;
import de.zalronix.mediatrix.data.Operator;
import de.zalronix.mediatrix.data.ProjectInfo;
import de.zalronix.mediatrix.data.base.MXSessionClosedException;
import de.zalronix.mediatrix.modules.tips.data.Tip;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Hashtable;
import java.util.List;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The server web app from its web.xml in Jetty on the test unit, spoken to over HTTP as the client does:
 * login, core and extension calls, the session check, the operator notification and the JNLP download.
 */
public class MediatrixServerXTNTest {

    private static WebApp webApp;
    private static String base;
    private static String oldClassPath;
    private static MediatrixClientAPI api;

    /**
     * Starts the web app and logs in. The kernel jar lies in the deployment layout (dist/libs/mediatrix, as the pom's
     * package builds it) and on java.class.path, as the README's start has it.
     */
    @BeforeClass
    public static void start() throws Exception {
        File lib = new File(Files.createTempDirectory("dist").toFile(), "libs/mediatrix");
        assertTrue(lib.mkdirs());
        try (OutputStream out = new JarOutputStream(new FileOutputStream(new File(lib, "mediatrix-kernel-1.0.jar")),
                new Manifest())) {
            // an empty kernel jar is enough for the download servlets
        }
        oldClassPath = System.getProperty("java.class.path");
        System.setProperty("java.class.path",
                oldClassPath + File.pathSeparator + new File(lib, "mediatrix-kernel-1.0.jar").getPath());
        webApp = WebApp.start();
        base = webApp.base;

        // one session per operator: the administrator logs in once, as the client does
        api = new MediatrixClientAPI(base + "/mediatrix");
        boolean loggedIn = api.login("admin", "admin", false);
        assertTrue("login refused: denied " + api.getLastLoginPermission().getDeniedTime() + ", "
                + api.getLastLoginPermission().getPwState(), loggedIn);
        assertEquals(1, api.getCurrentOperator().getId());
    }

    @AfterClass
    public static void stop() throws Exception {
        if (api != null && api.getCurrentOperator() != null) {
            assertTrue(api.logout());
        }
        if (webApp != null) {
            webApp.stop();
        }
        System.setProperty("java.class.path", oldClassPath);
    }

    /** With the session of the login: a core call and an extension call. */
    @Test
    public void coreAndExtensionCalls() throws Exception {
        int projectId = ServerSequencer.GetId("projekt");
        String name = "x2project" + projectId;
        try (Connection con = TestUnit.connect();
                PreparedStatement ps = con.prepareStatement("INSERT INTO projekt (id, name, excat_type) VALUES (?, ?, 'NONE')")) {
            ps.setInt(1, projectId);
            ps.setString(2, name);
            ps.executeUpdate();
        }
        ProjectInfo info = api.getProjectAPI().loadinfo(projectId);
        assertEquals(name, info.getName());

        Tip tip = new Tip();
        tip.setContent("x2tip" + System.nanoTime());
        tip.setLocale("x2");
        // as TipsClientExtension sends it
        Tip stored = (Tip) api.exchange("tips_saveOrUpdateTip", "tips_saveOrUpdateTip", 0, tip);
        assertTrue(stored.getId() > 0);
        try (Connection con = TestUnit.connect();
                PreparedStatement ps = con.prepareStatement("SELECT content FROM custom_tips WHERE id = ?")) {
            ps.setInt(1, stored.getId());
            ResultSet rs = ps.executeQuery();
            assertTrue(rs.next());
            assertEquals(tip.getContent(), rs.getString(1));
        }
    }

    /** Without a session, or with another operator's session, a call is refused. */
    @Test
    public void callWithoutSessionRefused() {
        MediatrixClientAPI anonymous = new MediatrixClientAPI(base + "/mediatrix");
        try {
            anonymous.getProjectAPI().loadProjectInfos();
            fail("call without session answered");
        } catch (MXSessionClosedException expected) {
            // refused
        }
        Operator own = api.getCurrentOperator();
        Operator forged = new Operator();
        forged.setId(own.getId() + 1);
        forged.setSessionId(own.getSessionId());
        anonymous.setCurrentOperator(forged);
        try {
            anonymous.getProjectAPI().loadProjectInfos();
            fail("call with another operator's session answered");
        } catch (MXSessionClosedException expected) {
            // refused
        }
    }

    /** A message POSTed to /notify_users comes with the operator's next ping. */
    @Test
    public void notifyReachesNextPing() throws Exception {
        Operator op = api.getCurrentOperator();
        String message = "x2message" + System.nanoTime();
        HttpURLConnection con = (HttpURLConnection) new URL(base + "/notify_users").openConnection();
        con.setRequestMethod("POST");
        con.setDoOutput(true);
        con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = con.getOutputStream()) {
            out.write(("uid=" + op.getId() + "&message=" + URLEncoder.encode(message, "UTF-8"))
                    .getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(HttpURLConnection.HTTP_OK, con.getResponseCode());
        assertEquals("OK!", read(con));

        Hashtable<?, ?> ping = (Hashtable<?, ?>) api.exchange("Ping", "ping", 1,
                new Object[] { op.getId(), op.getSessionId() });
        List<?> commands = (List<?>) ping.get("Command");
        assertNotNull(commands);
        assertEquals(message, ((Command) commands.get(0)).getText());
    }

    /** The JNLP starts the client class on this server's RPC URL and names the kernel jar and its icon, which are served. */
    @Test
    public void jnlpAndJar() throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL(base + "/mediatrix.jnlp").openConnection();
        assertEquals(HttpURLConnection.HTTP_OK, con.getResponseCode());
        String jnlp = read(con);
        assertTrue(jnlp, jnlp.contains("main-class=\"de.zalronix.MediatrixClient\""));
        assertTrue(jnlp, jnlp.contains("<argument>" + base + "/mediatrix</argument>"));
        assertTrue(jnlp, jnlp.contains("<jar href=\"./jars/mediatrix-kernel-1.0.jar\""));

        con = (HttpURLConnection) new URL(base + "/jars/mediatrix-kernel-1.0.jar").openConnection();
        assertEquals(HttpURLConnection.HTTP_OK, con.getResponseCode());
        assertEquals("application/java-archive", con.getContentType());
        // the JNLP's icon and the mail viewer's images
        for (String image : new String[] {"/mediatrix.jpg", "/images/emaillogo.jpg", "/images/favicon.jpg"}) {
            assertEquals(image, HttpURLConnection.HTTP_OK, ((HttpURLConnection) new URL(base + image).openConnection()).getResponseCode());
        }
    }

    /** The jars that one launch asks for with addjar go into its JNLP alone, not into the next launch's. */
    @Test
    public void jnlpAddjarOnlyForItsLaunch() throws Exception {
        String jnlp = read((HttpURLConnection) new URL(base + "/mediatrix2.jnlp?addjar=mediatrix.jar").openConnection());
        assertTrue(jnlp, jnlp.contains("href=\"./jars/mediatrix.jar\""));
        jnlp = read((HttpURLConnection) new URL(base + "/mediatrix2.jnlp").openConnection());
        assertFalse(jnlp, jnlp.contains("mediatrix.jar"));
    }

    private static String read(HttpURLConnection con) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = con.getInputStream()) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0;) {
                bytes.write(buffer, 0, n);
            }
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }
}
