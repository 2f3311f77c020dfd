/*
 * Starts one GreenMail server on loopback with a POP3 and an IMAP endpoint, then for each protocol
 * creates a mailbox user, delivers one text mail into it and runs EMailFetcherJob once
 * synchronously with an account pointing at the matching port. The distribution daemon is
 * subclassed so the ids it is handed are only recorded. With the one recorded id, the test reads
 * the emailscheduling row, unzips its emaildata and parses it back into a MimeMessage. The
 * GreenMail field is shared with the @After hook, which stops the server.
 */
package de.zalronix.mediatrix.server.daemon.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import de.zalronix.base.Global;
import de.zalronix.mediatrix.TestUnit;
import de.zalronix.mediatrix.api.interfaces.demon.input.IInputChannel;
import de.zalronix.mediatrix.data.Account;
import de.zalronix.mediatrix.data.Project;
import de.zalronix.mediatrix.server.daemon.DaemonFixture;

import java.io.ByteArrayInputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** The fetch job takes the mails of an account's POP3 and IMAP mailbox into emailscheduling and hands each row on. */
public class EMailFetcherJobTest {

    private GreenMail mail;

    @BeforeClass
    public static void unit() throws Exception {
        TestUnit.home();
    }

    /**
     * JUnit runs this after every test, including a failed one; the null check covers a test that
     * failed before the server was created.
     */
    @After
    public void stop() {
        if (mail != null) {
            mail.stop();
        }
    }

    @Test
    public void pop3AndImapMailsAreStoredAndHandedOn() throws Exception {
        int pop3 = DaemonFixture.freePort();
        int imap = DaemonFixture.freePort();
        mail = new GreenMail(new ServerSetup[] {new ServerSetup(pop3, "127.0.0.1", "pop3"),
                new ServerSetup(imap, "127.0.0.1", "imap")});
        mail.start();
        // Both passes use the same server, but each creates its own user, so the inbox count at
        // the end sees only that pass's mail.
        for (String protocol : new String[] {"pop3", "imap"}) {
            String user = "fetch" + protocol + System.nanoTime();
            GreenMailUser box = mail.setUser(user + "@localhost", user, "secret");
            MimeMessage sent = GreenMailUtil.createTextEmail(user + "@localhost", "customer@example.org",
                    "Question " + user, "Where is my parcel?", ServerSetup.SMTP);
            box.deliver(sent);

            Account account = DaemonFixture.account(user, protocol, "127.0.0.1:" + (protocol.equals("pop3") ? pop3 : imap));
            Project project = new Project(account.getProjectId());
            final List<Integer> handedOn = new ArrayList<Integer>();
            // The override replaces the daemon's hand-on step with recording the id, so the test
            // can find the stored row; exactly one id is expected per pass.
            EmailDistributionDaemon distribution = new EmailDistributionDaemon(new Vector<IInputChannel>(), 1,
                    Collections.<String>emptyList(), null) {
                @Override
                public void addNewDistributionJob(String unit, int id) {
                    handedOn.add(id);
                }
            };
            new EMailFetcherJob(Global.DEFAULT_MANDANT_NAME, project, account, distribution).run();

            assertEquals(protocol, 1, handedOn.size());
            try (Connection con = TestUnit.connect();
                    PreparedStatement st = con.prepareStatement(
                            "SELECT accountid, projectid, emaildata FROM emailscheduling WHERE id = ?")) {
                st.setInt(1, handedOn.get(0));
                ResultSet rs = st.executeQuery();
                assertTrue(rs.next());
                assertEquals(account.getId(), rs.getInt(1));
                assertEquals(account.getProjectId(), rs.getInt(2));
                // emaildata holds the mail GZIP-compressed: the bytes are unzipped, parsed with a
                // session built from empty Properties, and the subject must equal the one sent.
                MimeMessage stored = new MimeMessage(Session.getInstance(new Properties()),
                        new GZIPInputStream(new ByteArrayInputStream(rs.getBytes(3))));
                assertEquals("Question " + user, stored.getSubject());
            }
            // the mail is taken off the server
            assertEquals(protocol, 0, mail.getManagers().getImapHostManager()
                    .getInbox(box).getMessageCount());
        }
    }
}
