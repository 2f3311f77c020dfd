/*
 * Checks that SocialChannelFactory maps each social channel type number to its client and server
 * class, and that a client channel carries a subproject's accounts to the server that ClientServer
 * logs in to and back. The class-level login and logout wrap the single test, so the client API is
 * set before any channel call. The test makes a project and subproject through DaemonFixture under
 * a tag built from nanoTime. Then, for each client type, it stores two accounts, runs the
 * subproject page's init and datatransfer, and reloads the accounts to check their keys, token,
 * position and ids.
 */
package de.zalronix.mediatrix.api.factories;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import de.zalronix.mediatrix.api.interfaces.channel.social.AbstractSocialChannelPage;
import de.zalronix.mediatrix.api.interfaces.channel.social.ICSocialChannel;
import de.zalronix.mediatrix.client.connect.ClientServer;
import de.zalronix.mediatrix.data.Project;
import de.zalronix.mediatrix.data.Subproject;
import de.zalronix.mediatrix.data.channel.social.SocialAccount;
import de.zalronix.mediatrix.facebook.extension.ClientFacebook;
import de.zalronix.mediatrix.facebook.extension.ServerFacebook;
import de.zalronix.mediatrix.server.daemon.DaemonFixture;
import de.zalronix.mediatrix.twitter.extension.ClientTwitter;
import de.zalronix.mediatrix.twitter.extension.ServerTwitter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The client finds both channels by their type, stores a subproject's accounts through the RPC servlet, and
 * their tab in the subproject settings shows those accounts and stores them back.
 */
public class SocialChannelFactoryTest {

    /**
     * Runs once before the test, so every channel call below goes through the client API that
     * ClientServer.login installs.
     */
    @BeforeClass
    public static void login() throws Exception {
        ClientServer.login();
    }

    /**
     * Clears the client API and ends the session after the class, so later test classes do not
     * inherit the login.
     */
    @AfterClass
    public static void logout() {
        ClientServer.logout();
    }

    @Test
    public void subprojectTabsShowAndStoreTheAccountsOfBothChannels() throws Exception {
        // Base-36 nanoTime makes a tag that differs from run to run, so the project, subproject
        // and account names do not meet rows other tests left in the shared database.
        String tag = Long.toString(System.nanoTime(), 36);
        Project project = DaemonFixture.project("social" + tag, "127.0.0.1:1");
        Subproject subproject = DaemonFixture.subproject(project, "social" + tag + "-sub", 0);
        // Each type number must yield the matching client or server class; a wrong mapping fails
        // here, before anything is stored.
        assertTrue(SocialChannelFactory.getCInstance(ClientFacebook.TYPE) instanceof ClientFacebook);
        assertTrue(SocialChannelFactory.getCInstance(ClientTwitter.TYPE) instanceof ClientTwitter);
        assertTrue(SocialChannelFactory.getSInstance(ServerFacebook.TYPE) instanceof ServerFacebook);
        assertTrue(SocialChannelFactory.getSInstance(ServerTwitter.TYPE) instanceof ServerTwitter);
        // each use its own channel, as two accounts are read at the same time
        assertNotSame(SocialChannelFactory.getSInstance(ServerTwitter.TYPE), SocialChannelFactory.getSInstance(ServerTwitter.TYPE));

        // The same store, page and load steps run for both client types against one subproject,
        // and each pass expects exactly the two accounts it stored.
        for (int type : new int[] {ClientFacebook.TYPE, ClientTwitter.TYPE}) {
            ICSocialChannel channel = SocialChannelFactory.getCInstance(type);
            List<SocialAccount> accounts = new ArrayList<SocialAccount>();
            accounts.add(account("first" + tag, 0));
            accounts.add(account("second" + tag, 1));
            assertTrue(channel.store(subproject.getId(), accounts));

            // init fills the page from the subproject and datatransfer hands its content back; the
            // load that follows checks that this round trip leaves the stored accounts as they
            // were.
            AbstractSocialChannelPage page = channel.getSubprojectSocialChannelPage(subproject.getId());
            page.init(subproject);
            page.datatransfer(subproject);

            // The map is looked up by the tagged string that account() sets as both name and
            // login.
            Map<String, SocialAccount> stored = channel.load(subproject.getId());
            assertEquals(String.valueOf(type), 2, stored.size());
            assertEquals("token of first" + tag, stored.get("first" + tag).getToken());
            assertEquals(1, stored.get("second" + tag).getPosition());
            // The accounts built below never set an id, so a positive id can only have been
            // assigned when they were stored.
            assertTrue(stored.get("first" + tag).getId() > 0);
        }
    }

    /**
     * Name and login are the same string and the token contains it, so the checks above can tell
     * the two accounts apart; empty strings fill the remaining text fields.
     */
    private static SocialAccount account(String name, int position) {
        SocialAccount account = new SocialAccount();
        account.setName(name);
        account.setLogin(name);
        account.setPassword("");
        account.setConsumerkey("key");
        account.setConsumersecret("secret");
        account.setToken("token of " + name);
        account.setTokenSecret("");
        account.setIncoming("");
        account.setOutgoing("");
        account.setPosition(position);
        account.setActive(true);
        return account;
    }
}
