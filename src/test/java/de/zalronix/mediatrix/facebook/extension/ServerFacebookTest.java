/*
 * Tests the Facebook channel against a local FacebookServer that holds three users: brand,
 * customer and publisher. setUp registers them with tokens built from a run tag and creates a
 * project and subproject through DaemonFixture. It stores three accounts in that subproject:
 * brand, publisher, and stale, which has the brand's login but a token no user holds. Account
 * storing runs in this JVM. The read, publish and check tests start FacebookJobs in a child JVM
 * through run(), compare its RESULT lines and read mails back from the database.
 */
package de.zalronix.mediatrix.facebook.extension;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.zalronix.base.dbpooling.DBConnectionPoolFactory;
import de.zalronix.mediatrix.TestUnit;
import de.zalronix.mediatrix.api.factories.SocialChannelFactory;
import de.zalronix.mediatrix.api.interfaces.IConnectionPool;
import de.zalronix.mediatrix.data.Project;
import de.zalronix.mediatrix.data.Subproject;
import de.zalronix.mediatrix.data.channel.social.SocialAccount;
import de.zalronix.mediatrix.server.daemon.DaemonFixture;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.social.FacebookServer;

/**
 * The Facebook channel against the Graph API stand-in. Storing and loading accounts runs here; the jobs that
 * reach the network run in a JVM of their own (FacebookJobs), started with the stand-in's hosts file and trust
 * store, because restfb always calls https://graph.facebook.com (the stand-in is that JVM's https proxy).
 */
public class ServerFacebookTest {

    /**
     * Network user ids of the three users; sender ids in the results are compared with them.
     */
    private static final String BRAND = "8001";
    private static final String CUSTOMER = "8002";
    private static final String PUBLISHER = "8003";

    private static FacebookServer server;
    private static File dir;
    /**
     * nanoTime in base 36. It is appended to tokens and to account and project names, so each run
     * works on rows of its own.
     */
    private static String tag;
    private static Project project;
    private static Subproject subproject;
    private static ServerFacebook channel;

    @BeforeClass
    public static void setUp() throws Exception {
        TestUnit.home();
        tag = Long.toString(System.nanoTime(), 36);
        dir = Files.createTempDirectory("facebook").toFile();
        server = new FacebookServer(dir, 0);
        server.start();
        // The first argument is the token the jobs' clients present; the accounts below carry the
        // same strings as their tokens.
        server.addUser("brand-" + tag, BRAND, "The", "Brand", null);
        server.addUser("customer-" + tag, CUSTOMER, "Carla", "Customer", "carla@example.org");
        server.addUser("publisher-" + tag, PUBLISHER, "The", "Publisher", null);
        project = DaemonFixture.project("facebook" + tag, "127.0.0.1:1");
        subproject = DaemonFixture.subproject(project, "facebook" + tag + "-sub", 0);
        channel = (ServerFacebook) SocialChannelFactory.getSInstance(ServerFacebook.TYPE);
        IConnectionPool pool = DBConnectionPoolFactory.getPool();
        Connection con = pool.getCon();
        try {
            // The stale account reuses the brand's login with the token unknown-tag, which no user
            // was registered with, so the check test can show a refusal.
            assertTrue(channel.store(data(subproject.getId(), list(account("brand" + tag, BRAND, "brand-" + tag),
                    account("publisher" + tag, PUBLISHER, "publisher-" + tag), account("stale" + tag, BRAND, "unknown-" + tag))),
                    con));
            // Committed so that the child JVMs, working on their own connections, find these
            // accounts.
            if (!con.getAutoCommit()) {
                con.commit();
            }
        } finally {
            pool.releaseCon(con);
        }
    }

    @AfterClass
    public static void tearDown() {
        // server is null when setUp failed before creating it.
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void accountsAreStoredChangedAndDropped() throws Exception {
        // A subproject of its own, so the stores here replace nothing that the other tests use.
        Subproject own = DaemonFixture.subproject(project, "facebook" + tag + "-store", 0);
        IConnectionPool pool = DBConnectionPoolFactory.getPool();
        Connection con = pool.getCon();
        try {
            SocialAccount page = account("page", "1", "p1");
            page.setIncoming("1/feed");
            assertTrue(channel.store(data(own.getId(), list(page, account("other", "2", "p2"))), con));
            // load returns the subproject's accounts keyed by name. The outgoing value left empty
            // by account() reads back as an empty string.
            Map<String, SocialAccount> stored = channel.load(own.getId(), con);
            assertEquals(2, stored.size());
            SocialAccount first = stored.get("page");
            assertEquals("p1", first.getToken());
            assertEquals("1", first.getLogin());
            assertEquals("1/feed", first.getIncoming());
            assertEquals("", first.getOutgoing());
            assertTrue(first.isActive());

            first.setActive(false);
            first.setOutgoing("1/feed");
            // Storing only page replaces the whole set: other is dropped, while page keeps its id
            // and takes the new outgoing value and inactive state.
            assertTrue(channel.store(data(own.getId(), list(first)), con));
            Map<String, SocialAccount> changed = channel.load(own.getId(), con);
            assertEquals(1, changed.size());
            assertEquals(first.getId(), changed.get("page").getId());
            assertEquals("1/feed", changed.get("page").getOutgoing());
            assertFalse(changed.get("page").isActive());
        } finally {
            pool.releaseCon(con);
        }
    }

    @Test
    public void postsAndCommentsOfOthersAreFetchedIntoThePipeline() throws Exception {
        // The read job gets the project id, the brand account's name, the brand's token and user
        // id, and the customer's token.
        Map<String, List<String>> result = run("read", String.valueOf(project.getId()), "brand" + tag, "brand-" + tag,
                BRAND, "customer-" + tag);
        List<String> scheduled = result.get("scheduled");
        // the brand's own post is not a question; the customer's post and comment are
        assertEquals(2, scheduled.size());
        MimeMessage first = scheduled(Integer.parseInt(scheduled.get(0)));
        MimeMessage second = scheduled(Integer.parseInt(scheduled.get(1)));
        // The two scheduled ids come in no fixed order, so the X-Mediatrix-Type header tells the
        // post from the comment.
        MimeMessage post = "Facebook-Post".equals(first.getHeader("X-Mediatrix-Type", null)) ? first : second;
        MimeMessage comment = post == first ? second : first;
        String postId = result.get("post").get(0);
        // The Message-ID is the network's post id with the Message-ID domain appended; From is
        // built from the customer's first name, last name and e-mail.
        assertEquals(postId + "@social-channel.example", post.getMessageID());
        assertEquals("Facebook-Post", post.getHeader("X-Mediatrix-Type", null));
        assertEquals("Where is my parcel?", post.getSubject());
        assertEquals("Carla Customer <carla@example.org>", post.getHeader("From", null));

        String news = result.get("news").get(0);
        assertEquals(result.get("comment").get(0) + "@social-channel.example", comment.getMessageID());
        assertEquals("Facebook-Comment", comment.getHeader("X-Mediatrix-Type", null));
        // The comment names the brand's news post both in X-Facebook-Post and, with the domain
        // appended, in In-Reply-To.
        assertEquals(news, comment.getHeader("X-Facebook-Post", null));
        assertEquals(news + "@social-channel.example", comment.getHeader("In-Reply-To", null));
        assertEquals("When does it start?", comment.getSubject());
    }

    @Test
    public void answerIsPublishedAsCommentAndAsPost() throws Exception {
        // Here PUBLISHER takes the brand's place: the customer asks on the publisher's feed, and
        // the publisher account answers.
        Map<String, List<String>> result = run("publish", String.valueOf(subproject.getId()), "publisher" + tag, PUBLISHER,
                "customer-" + tag);
        assertEquals("true", result.get("comment.published").get(0));
        assertEquals("true", result.get("post.published").get(0));
        assertEquals(Arrays.asList(PUBLISHER + ":Yes, from ten to four."), result.get("comments"));
        // The feed also holds the customer's question, so the published post is expected as its
        // first entry.
        assertEquals(PUBLISHER + ":Opening hours are changing.", result.get("feed").get(0));
        String commentId = result.get("comment.id").get(0);
        assertTrue(commentId, commentId.endsWith("@social-channel.example"));
        // the answer is kept under the id the network gave it, so replies to it thread
        try (Connection con = TestUnit.connect();
                PreparedStatement ps = con.prepareStatement("SELECT COUNT(*) FROM email WHERE messageid IN (?, ?)")) {
            // Both ids the network gave must appear as messageid in the email table, 2 rows in
            // all.
            ps.setString(1, commentId);
            ps.setString(2, result.get("post.id").get(0));
            ResultSet rs = ps.executeQuery();
            rs.next();
            assertEquals(2, rs.getInt(1));
        }
    }

    @Test
    public void accountCheckPassesForAValidTokenAndReportsARefusedOne() throws Exception {
        // Checks two accounts in one child JVM; each gets its own check.<name> result.
        Map<String, List<String>> result = run("check", String.valueOf(project.getId()), "brand" + tag, "stale" + tag);
        assertEquals("ok", result.get("check.brand" + tag).get(0));
        String refused = result.get("check.stale" + tag).get(0);
        assertTrue(refused, refused.contains("Invalid OAuth access token"));
    }

    /** Runs one job of FacebookJobs in a JVM pointed at the stand-in; returns its results by key. */
    private static Map<String, List<String>> run(String... args) throws Exception {
        List<String> command = new ArrayList<String>();
        // The child uses this JVM's java binary and class path, plus the server's JVM options
        // split at spaces.
        command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        command.addAll(Arrays.asList(server.jvmOptions().split(" ")));
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        command.add(FacebookJobs.class.getName());
        command.add(TestUnit.home().getPath());
        command.addAll(Arrays.asList(args));
        // Error output joins standard output, so a failing child's stack trace becomes the message
        // of the exit-status assertion.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = process.getInputStream();
        byte[] buffer = new byte[8192];
        // Reads to the end of the stream before waiting, so the child cannot stall on a full
        // output pipe; read returns -1 at the end, which stops the loop.
        for (int n; (n = in.read(buffer)) > 0;) {
            out.write(buffer, 0, n);
        }
        // waitFor returns false if the child has not exited within 60 seconds, which fails the
        // test.
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        String output = out.toString("UTF-8");
        assertEquals(output, 0, process.exitValue());
        Map<String, List<String>> result = new HashMap<String, List<String>>();
        for (String line : output.split("\r?\n")) {
            if (line.startsWith("RESULT ")) {
                // 7 is the length of "RESULT ". The key runs to the first equals sign and the
                // value is the rest, so RESULT post=12_34 gives key post and value 12_34. Repeated
                // keys collect their values in order.
                String key = line.substring(7, line.indexOf('='));
                if (!result.containsKey(key)) {
                    result.put(key, new ArrayList<String>());
                }
                result.get(key).add(line.substring(line.indexOf('=') + 1));
            }
        }
        return result;
    }

    private static MimeMessage scheduled(int id) throws Exception {
        // Reads the row's gzip-compressed emaildata and parses it as a MIME message; the Session
        // gets empty properties because the message is only parsed.
        try (Connection con = TestUnit.connect();
                PreparedStatement ps = con.prepareStatement("SELECT emaildata FROM emailscheduling WHERE id = ?")) {
            ps.setInt(1, id);
            ResultSet rs = ps.executeQuery();
            assertTrue(rs.next());
            return new MimeMessage(Session.getInstance(new Properties()),
                    new GZIPInputStream(new ByteArrayInputStream(rs.getBytes(1))));
        }
    }

    /**
     * Every account gets the same consumer key and secret, an empty password, empty incoming and
     * outgoing values, and starts active.
     */
    private static SocialAccount account(String name, String login, String token) {
        SocialAccount account = new SocialAccount();
        account.setName(name);
        account.setLogin(login);
        account.setPassword("");
        account.setConsumerkey("app");
        account.setConsumersecret("secret");
        account.setToken(token);
        account.setIncoming("");
        account.setOutgoing("");
        account.setActive(true);
        return account;
    }

    private static ArrayList<SocialAccount> list(SocialAccount... accounts) {
        ArrayList<SocialAccount> list = new ArrayList<SocialAccount>();
        Collections.addAll(list, accounts);
        return list;
    }

    /**
     * A two-element argument list as channel.store takes it: the subproject id first, then the
     * accounts.
     */
    private static ArrayList<Object> data(Object first, Object second) {
        ArrayList<Object> data = new ArrayList<Object>();
        data.add(first);
        data.add(second);
        return data;
    }
}
