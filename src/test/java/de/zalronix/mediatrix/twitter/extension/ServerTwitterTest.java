/*
 * Exercises the Twitter channel ServerTwitter against a local TwitterServer that twitter4j reaches
 * through the twitter4j.restBaseURL property. setUp() starts that server, registers a brand and a
 * customer user under a run-specific tag, creates a project and subproject, and stores two
 * accounts for the subproject: one whose token the server knows and one whose token it was never
 * given. Tests post as the customer through client() and read back through the channel; fetch()
 * runs the real EMailFetcherJob with a distribution daemon that only records ids and decodes the
 * gzip-compressed MIME rows it left in emailscheduling. account(), list() and data() build the
 * argument lists that the channel's store, load, publish and testAccount take.
 */
package de.zalronix.mediatrix.twitter.extension;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.zalronix.base.Global;
import de.zalronix.base.dbpooling.DBConnectionPoolFactory;
import de.zalronix.mediatrix.TestUnit;
import de.zalronix.mediatrix.api.API;
import de.zalronix.mediatrix.api.factories.SocialChannelFactory;
import de.zalronix.mediatrix.api.interfaces.IConnectionPool;
import de.zalronix.mediatrix.api.interfaces.demon.input.IInputChannel;
import de.zalronix.mediatrix.data.Account;
import de.zalronix.mediatrix.data.Answer;
import de.zalronix.mediatrix.data.Project;
import de.zalronix.mediatrix.data.Subproject;
import de.zalronix.mediatrix.data.channel.social.SocialAccount;
import de.zalronix.mediatrix.server.daemon.DaemonFixture;
import de.zalronix.mediatrix.server.daemon.email.DistributionJob;
import de.zalronix.mediatrix.server.daemon.email.EMailFetcherJob;
import de.zalronix.mediatrix.server.daemon.email.EmailDistributionDaemon;
import de.zalronix.mediatrix.server.daemon.email.UnitModel;

import java.io.ByteArrayInputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.social.TwitterServer;
import twitter4j.Status;
import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;

/**
 * The Twitter channel against the stand-in server (twitter4j pointed at it by twitter4j.restBaseURL): a
 * subproject's accounts are stored and loaded, mentions and direct messages are fetched into the mail
 * pipeline (whose distribution the licence refuses), an answer is published as a tweet, accounts are checked.
 */
public class ServerTwitterTest {

    /**
     * Started once in setUp() and stopped in tearDown(), so all tests share its users and posts.
     */
    private static TwitterServer server;
    /**
     * System.nanoTime() in base 36, so handles and account names from earlier runs on the same
     * database don't collide.
     */
    private static String tag;
    private static Project project;
    private static Subproject subproject;
    /**
     * Shared by the tests; obtained from SocialChannelFactory by ServerTwitter.TYPE and cast.
     */
    private static ServerTwitter channel;

    @BeforeClass
    public static void setUp() throws Exception {
        TestUnit.home();
        server = new TwitterServer(0);
        server.start();
        // Set before any twitter4j client in this class is made, so both client() and the channel
        // talk to the local server.
        System.setProperty("twitter4j.restBaseURL", server.getRestBaseURL());
        tag = Long.toString(System.nanoTime(), 36);
        // The first argument is the token later handed over by client() and account(); the third
        // is the handle the tests address.
        server.addUser("brand-" + tag, 7001, "brand" + tag, "The Brand");
        server.addUser("customer-" + tag, 7002, "customer" + tag, "Carla Customer");
        project = DaemonFixture.project("twitter" + tag, "127.0.0.1:1");
        subproject = DaemonFixture.subproject(project, "twitter" + tag + "-sub", 0);
        channel = (ServerTwitter) SocialChannelFactory.getSInstance(ServerTwitter.TYPE);
        IConnectionPool pool = DBConnectionPoolFactory.getPool();
        Connection con = pool.getCon();
        try {
            // store takes the subproject id and the account list and returns true when it
            // succeeded; commit() runs only when the connection is not in auto-commit.
            assertTrue(channel.store(data(subproject.getId(), list(account("brand" + tag, "brand-" + tag),
                    account("stale" + tag, "unknown-" + tag))), con));
            commit(con);
        } finally {
            pool.releaseCon(con);
        }
    }

    @AfterClass
    public static void tearDown() {
        server.stop();
    }

    @Test
    public void accountsAreStoredChangedAndDropped() throws Exception {
        // A subproject of its own, so the counts below see none of setUp's accounts.
        Subproject own = DaemonFixture.subproject(project, "twitter" + tag + "-store", 0);
        IConnectionPool pool = DBConnectionPoolFactory.getPool();
        Connection con = pool.getCon();
        try {
            assertTrue(channel.store(data(own.getId(), list(account("first", "t1"), account("second", "t2"))), con));
            // load returns the accounts keyed by name.
            Map<String, SocialAccount> stored = channel.load(own.getId(), con);
            assertEquals(2, stored.size());
            SocialAccount first = stored.get("first");
            assertEquals("t1", first.getToken());
            assertEquals("secret of t1", first.getTokenSecret());
            assertEquals("key", first.getConsumerkey());
            assertTrue(first.isActive());

            // Storing a list that now holds only first must update it in place, keeping its id,
            // and mark second as deleted.
            first.setActive(false);
            first.setToken("t1-new");
            assertTrue(channel.store(data(own.getId(), list(first)), con));
            Map<String, SocialAccount> changed = channel.load(own.getId(), con);
            // Only one entry comes back, so load leaves out the row that the query below still
            // finds with a positive deletedat.
            assertEquals(1, changed.size());
            assertEquals(first.getId(), changed.get("first").getId());
            assertEquals("t1-new", changed.get("first").getToken());
            assertFalse(changed.get("first").isActive());
            try (PreparedStatement ps = con.prepareStatement(
                    "SELECT deletedat FROM twitteraccount WHERE subprojectid = ? AND ruser = ?")) {
                ps.setInt(1, own.getId());
                ps.setString(2, "second");
                ResultSet rs = ps.executeQuery();
                assertTrue(rs.next());
                assertTrue(rs.getLong(1) > 0);
            }
        } finally {
            pool.releaseCon(con);
        }
    }

    @Test
    public void mentionsAndDirectMessagesAreFetchedAndTheirDistributionIsRefused() throws Exception {
        Twitter customer = client("customer-" + tag);
        customer.updateStatus("@brand" + tag + " where is my parcel?");
        customer.sendDirectMessage("brand" + tag, "my order number is 42");

        // The [o:mentions] suffix on the account name makes the job read mentions; the plain
        // handle at the direct-message fetch reads direct messages.
        List<MimeMessage> mentions = fetch("brand" + tag + "[o:mentions]");
        assertEquals(1, mentions.size());
        assertEquals("@brand" + tag + " where is my parcel?", mentions.get(0).getSubject());
        // The sender becomes display name plus handle at twitter.mediatrix.
        assertEquals("Carla Customer <customer" + tag + "@twitter.mediatrix>", mentions.get(0).getHeader("From", null));
        assertEquals("brand" + tag, mentions.get(0).getHeader("X-Twitter-Handle", null));
        assertTrue(mentions.get(0).getMessageID().endsWith("@mentions.twitter.vendor.example"));
        // read again: the watermark keeps the mention from coming twice
        assertEquals(0, fetch("brand" + tag + "[o:mentions]").size());

        List<MimeMessage> direct = fetch("brand" + tag);
        assertEquals(1, direct.size());
        assertEquals("my order number is 42", direct.get(0).getSubject());
        assertEquals("Carla Customer <customer" + tag + "@twitter.mediatrix>", direct.get(0).getHeader("From", null));
        assertTrue(direct.get(0).getMessageID().endsWith("@directmessages.twitter.vendor.example"));

        // the question itself is made by the distribution, which the licence refuses: the row stays
        int id = lastScheduled;
        new DistributionJob(new Vector<IInputChannel>(), Global.DEFAULT_MANDANT_NAME, id, new UnitModel()).run();
        try (Connection con = TestUnit.connect();
                PreparedStatement ps = con.prepareStatement("SELECT COUNT(*) FROM emailscheduling WHERE id = ?")) {
            ps.setInt(1, id);
            ResultSet rs = ps.executeQuery();
            rs.next();
            assertEquals(1, rs.getInt(1));
        }
    }

    @Test
    public void searchTagWithAQuestionMarkFindsItsTweet() throws Exception {
        client("customer-" + tag).updateStatus("Are you open on sunday?");
        // The query in [q:…] keeps its question mark, and the tweet must still be found.
        List<MimeMessage> found = fetch("brand" + tag + "[o:search][q:sunday?]");
        assertEquals(1, found.size());
        assertEquals("Are you open on sunday?", found.get(0).getSubject());
    }

    @Test
    public void answerIsPublishedAsTweet() throws Exception {
        Answer answer = new Answer();
        // The Account header picks the brand account; publish takes the answer followed by the
        // subproject id.
        answer.setHeaders("Account:brand" + tag + "\r\n");
        answer.setBody("Your parcel arrives today " + tag);
        answer.setType(ServerTwitter.TYPE);
        List<Object> data = new ArrayList<Object>();
        data.add(answer);
        data.add(subproject.getId());
        IConnectionPool pool = DBConnectionPoolFactory.getPool();
        Connection con = pool.getCon();
        try {
            assertTrue(SocialChannelFactory.getSInstance(ServerTwitter.TYPE).publish(data, con));
        } finally {
            pool.releaseCon(con);
        }
        List<Status> timeline = client("customer-" + tag).getUserTimeline("brand" + tag);
        // Index 0 of the brand's timeline, as read by the customer, must carry this answer's text.
        assertEquals("Your parcel arrives today " + tag, timeline.get(0).getText());
    }

    @Test
    public void accountCheckPassesForAValidTokenAndReportsARefusedOne() throws Exception {
        IConnectionPool pool = DBConnectionPoolFactory.getPool();
        Connection con = pool.getCon();
        try {
            // testAccount returns an empty string for a valid account and otherwise a message
            // holding the server's refusal text.
            assertEquals("", channel.testAccount(data(project.getId(), "brand" + tag + "[o:mentions]"), con));
            String refused = channel.testAccount(data(project.getId(), "stale" + tag), con);
            assertTrue(refused, refused.contains("Invalid or expired token"));
        } finally {
            pool.releaseCon(con);
        }
    }

    /**
     * Written by fetch() for each handed-on id in turn, so it ends on the last one; read after the
     * last fetch in the mentions test.
     */
    private static int lastScheduled;

    /** Runs the mail pipeline's fetch job on a Twitter account of the project; returns what it scheduled. */
    private List<MimeMessage> fetch(String accountName) throws Exception {
        // A fresh account for each call: the name is made unique by System.nanoTime(), while the
        // account name carries the handle and any bracketed options.
        Account account = new Account();
        account.setProjectId(project.getId());
        account.setName("twitter" + System.nanoTime());
        account.setServer("api.twitter.com");
        account.setProtocol("twitter");
        account.setAccountName(accountName);
        account.setPassword("");
        account.setActive(true);
        IConnectionPool pool = DBConnectionPoolFactory.getPool();
        Connection con = pool.getCon();
        try {
            // Stored and committed before the job runs on the same project.
            API.getServerAPI().getAccountAPI().store(con, account);
            commit(con);
        } finally {
            pool.releaseCon(con);
        }
        final List<Integer> handedOn = new ArrayList<Integer>();
        // Overriding addNewDistributionJob collects the scheduled ids in handedOn rather than
        // passing them to the daemon's own handling.
        EmailDistributionDaemon distribution = new EmailDistributionDaemon(new Vector<IInputChannel>(), 1,
                Collections.<String>emptyList(), null) {
            @Override
            public void addNewDistributionJob(String unit, int id) {
                handedOn.add(id);
            }
        };
        // Run on this thread, so every id is in handedOn once run() returns.
        new EMailFetcherJob(Global.DEFAULT_MANDANT_NAME, project, account, distribution).run();
        List<MimeMessage> result = new ArrayList<MimeMessage>();
        try (Connection db = TestUnit.connect();
                PreparedStatement ps = db.prepareStatement("SELECT emaildata FROM emailscheduling WHERE id = ?")) {
            for (int id : handedOn) {
                ps.setInt(1, id);
                ResultSet rs = ps.executeQuery();
                assertTrue(rs.next());
                // Each emaildata value is a gzip-compressed MIME message, parsed here with a
                // session built from empty properties.
                result.add(new MimeMessage(Session.getInstance(new Properties()),
                        new GZIPInputStream(new ByteArrayInputStream(rs.getBytes(1)))));
                lastScheduled = id;
            }
        }
        return result;
    }

    /**
     * Consumer key and secret, and a token secret of "secret of " plus the token, all match what
     * account() stores, so the server sees the same pairs either way.
     */
    private static Twitter client(String token) {
        Twitter twitter = new TwitterFactory().getInstance();
        twitter.setOAuthConsumer("key", "secret");
        twitter.setOAuthAccessToken(new AccessToken(token, "secret of " + token));
        return twitter;
    }

    private static SocialAccount account(String name, String token) {
        SocialAccount account = new SocialAccount();
        account.setName(name);
        account.setLogin(name);
        account.setPassword("");
        account.setConsumerkey("key");
        account.setConsumersecret("secret");
        account.setToken(token);
        account.setTokenSecret("secret of " + token);
        account.setActive(true);
        return account;
    }

    private static ArrayList<SocialAccount> list(SocialAccount... accounts) {
        ArrayList<SocialAccount> list = new ArrayList<SocialAccount>();
        Collections.addAll(list, accounts);
        return list;
    }

    private static ArrayList<Object> data(Object first, Object second) {
        ArrayList<Object> data = new ArrayList<Object>();
        data.add(first);
        data.add(second);
        return data;
    }

    /**
     * Committing a connection that is in auto-commit mode throws SQLException under JDBC, hence
     * the check.
     */
    private static void commit(Connection con) throws Exception {
        if (!con.getAutoCommit()) {
            con.commit();
        }
    }
}
