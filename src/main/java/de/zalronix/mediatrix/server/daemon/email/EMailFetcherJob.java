/*
 * Fetches mail for one account in one daemon run: it reads access data from the account, builds a
 * JavaMail session from the system properties, registers extension providers, connects a store and
 * opens the configured folder read/write. Each fetched message is gzipped and inserted into the
 * emailscheduling table. Only when the insert returns a positive id is the message flagged deleted
 * and a distribution job queued with that id. The database connection, the store and the folder
 * are closed in finally blocks, and closing the folder expunges the flagged messages.
 * initAccessData must run first, because popDebug and execute read the fields it sets.
 */
package de.zalronix.mediatrix.server.daemon.email;

import de.zalronix.base.Global;
import de.zalronix.base.UnitDirectory;
import de.zalronix.base.dbpooling.DBConnectionPoolFactory;
import de.zalronix.base.tools.connect.ServerSequencer;
import de.zalronix.base.tools.encoder.PWDEngine;
import de.zalronix.mediatrix.api.interfaces.channel.social.ISSocialChannel;
import de.zalronix.mediatrix.data.Account;
import de.zalronix.mediatrix.data.Project;
import de.zalronix.mediatrix.modules.businessrules.ExtensionDirectory;
import de.zalronix.mediatrix.modules.tools.logger.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.List;
import java.util.Properties;
import java.util.zip.GZIPOutputStream;

import javax.mail.AuthenticationFailedException;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.URLName;

import org.apache.commons.dbutils.DbUtils;
import org.apache.commons.io.IOUtils;

public class EMailFetcherJob extends AbstractEmailJob {

    /**
     * Supplies the credentials, the server string, the protocol, the lock run size and the account
     * and project ids written with each stored message.
     */
    private final Account account;
    private String user;
    private String lpassword;
    /**
     * Two-element result of getServerAndFolder: the host part, possibly still carrying ":port",
     * and the folder name.
     */
    private String[] serverAndFolders;
    private String emailServer;
    private String protocol;
    /**
     * initAccessData resets this to null, and execute sets it only for the mstor protocol; when it
     * is non-null the store is opened from this URL instead of host, port and user.
     */
    private String url;
    private String mbox; // INBOX
    /**
     * With -1, store.connect uses the protocol's default port; initAccessData or popDebug
     * overwrite it when a port is known.
     */
    private int port = -1;
    // this will hold all desired configuration properites
    // and used to create the Session from which we'll
    // get our Store and Folder objects
    private Session session;
    /**
     * Receives the id of every message that was stored successfully, so it can be distributed.
     */
    private final EmailDistributionDaemon emailDistributionDaemon;

    public EMailFetcherJob(String unit, Project project, Account account, EmailDistributionDaemon emailDistributionDaemon) {
        super(unit, project);
        this.account = account;
        this.emailDistributionDaemon = emailDistributionDaemon;
    }

    /**
     * Any exception from execute, including one thrown by initAccessData before the inner try, is
     * logged here rather than thrown out of run.
     */
    @Override
    public void run() {
        try {
            execute();
        } catch (Exception e) {
            Log.exception(e);
        }
    }

    private void execute() {
        // init thread environment
        UnitDirectory.getInstance().getUnitInfo().setUnitName(getUnit());

        Log.message("EMailFetcherJob runs with unit: " + getUnit());
        Log.message("EMailFetcherJob runs with Account: " + account);
        Log.message("EMailFetcherJob runs with Project: " + getProject());

        // Init-Variables from Account
        initAccessData();

        // set debug for pop3
        boolean popDebug = Global.isPOPDebug();
        // popDebug may redirect emailServer and port, so it has to run after initAccessData and
        // before the connect below.
        if (popDebug) {
            popDebug();
        }

        Log.debug("EmailServer to use is : " + emailServer);
        Log.debug("Found Protocol " + protocol + " for Konto " + account);
        Log.debug("Port used: " + port);
        Log.debug("eMailAdresse :" + user);

        Store store = null;
        Connection con = null;
        try {
            // get db con
            con = DBConnectionPoolFactory.getPool().getCon();
            // create properties
            Properties props = System.getProperties();

            // These are the JVM-wide system properties, so every setting below also stays in
            // effect for other sessions in the same process.
            props.setProperty("mail.imap.partialfetch", "false");

            // All timeouts are in milliseconds: 60000 is 60 seconds for connecting and reading on
            // pop3, pop3s, imap and imaps.
            props.setProperty("mail.pop3.connectionTimeout", "60000");
            props.setProperty("mail.imap.connectionTimeout", "60000");
            props.setProperty("mail.pop3s.connectionTimeout", "60000");
            props.setProperty("mail.imaps.connectionTimeout", "60000");;

            props.setProperty("mail.imap.timeout", "60000");
            props.setProperty("mail.pop3.timeout", "60000");
            props.setProperty("mail.imap.timeout", "60000");
            props.setProperty("mail.pop3s.timeout", "60000");
            props.setProperty("mail.imaps.timeout", "60000");
            props.setProperty("mail.imap.timeout", "60000");

            // The fetch size of 1048576 bytes (1 MiB) is set only when no value exists yet, so a
            // configured value wins.
            if (props.getProperty("mail.imap.fetchsize") == null) {
                props.setProperty("mail.imap.fetchsize", "1048576");
            }

            if (props.getProperty("mail.imaps.fetchsize") == null) {
                props.setProperty("mail.imaps.fetchsize", "1048576");
            }

            // Only the global value "1" disables the mechanism; any other value, including the
            // default "0", is written as "false" for both imap and imaps.
            boolean plainDisabled = Global.getProperty("mail.imap.auth.plain.disable","0").equals("1");
            props.setProperty("mail.imap.auth.plain.disable", Boolean.toString(plainDisabled));
            props.setProperty("mail.imaps.auth.plain.disable", Boolean.toString(plainDisabled));
            boolean ntlmDisabled = Global.getProperty("mail.imap.auth.ntlm.disable","0").equals("1");
            props.setProperty("mail.imap.auth.ntlm.disable", Boolean.toString(ntlmDisabled));
            props.setProperty("mail.imaps.auth.ntlm.disable", Boolean.toString(ntlmDisabled));

            // For mstor the server string is used as a location inside the URL; initAccessData
            // also skips port splitting for this protocol.
            if ("mstor".equalsIgnoreCase(protocol)) {
                url = protocol + ":" + emailServer;
            }

            // create session
            try {
                // No authenticator is set, so credentials come only from the connect arguments or
                // from the URL.
                session = Session.getInstance(props, null);
                session.setDebug(popDebug);

                // Providers are added before getStore, so a protocol supplied by an extension can
                // be resolved there.
                registerProviders(con, session, getProject().getId());

                // get appropriate store
                if (url != null) {
                    URLName urlName = new URLName(url);
                    store = session.getStore(urlName);
                    store.connect();
                } else {
                    store = session.getStore(protocol);
                    Log.debug("connect: " + emailServer + " " + user);
                    // When server, user and password are all null, connect falls back to the
                    // session defaults; otherwise host, port, user and the decoded password are
                    // passed explicitly.
                    if (emailServer == null && user == null && lpassword == null) {
                        store.connect();
                    } else {
                        store.connect(emailServer, port, user, lpassword);
                    }
                }
                // open the inbox folder store
                // and start getting the emails
                Log.debug("getEmails");
                getEmails(con,store, mbox);
            } catch (AuthenticationFailedException ex) {
                Log.exception(ex);
            }
        } catch (Exception e) {
            Log.exception(e);
        } finally {
            try {
                // The isConnected check skips closing a store whose connect failed.
                if (store != null && store.isConnected()) {
                    store.close();
                }
            } catch (MessagingException ex) {
                Log.exception(ex, true);
            }
            DbUtils.closeQuietly(con);
        }
    }

    /**
     * Each social channel extension supplies a provider for the project through the open
     * connection. An exception from any extension ends the loop and is logged. Providers added
     * before it stay registered, and fetching goes on.
     */
    private void registerProviders(Connection con, Session session, int projectId) {
        try {

            List<ISSocialChannel> extensions = ExtensionDirectory.INSTANCE.getSocialChannelServerExtensions();
            for (ISSocialChannel channel : extensions) {
                session.addProvider(channel.getProvider(con,projectId));
            }
        } catch (Exception e) {
            Log.exception(e);
        }
    }

    /**
     * The per-run limit works like this: a lock run of 30 gives 30, a lock run of 250 gives 100,
     * and a lock run of 0 or below gives 100.
     */
    public void getEmails(Connection con,Store store, String mbox) {
        Log.debug("getEmails(Store store,String mbox) Start");

        // at most 100 messages per run, or fewer if the account's lock run is smaller
        int maxmsg = Math.min(100, account.getMailLockRun() <= 0 ? 100 : account.getMailLockRun());

        Folder folder = null;
        try {
            // open the folder
            folder = openFolder(store, mbox);
            int messageCount = folder.getMessageCount();
            // has store mail waiting for you?
            try {
                Log.debug("Folder geöffnet");
                if (!newMessagesWaiting(folder)) {
                    Log.debug("getEmails(Store store, String mbox) return 1");
                    return;
                } else {
                    Message msg = null;
                    Message[] messages = null;
                    // This fetches messages 1 to min(maxmsg, count); for example, 250 waiting
                    // messages with maxmsg 100 gives messages 1 to 100, and the rest wait for
                    // later runs.
                    messages = folder.getMessages(1, Math.min(maxmsg,messageCount > 0 ? messageCount : maxmsg));
                    int id;
                    for (int i = 0; i < messages.length; i++) {
                        msg = messages[i];
                        id = storeMessageInDb(msg, con);

                        // An id of 0 means the insert failed, so the message keeps no delete flag
                        // and is fetched again in a later run. Index i maps to message number i +
                        // 1 because the fetched range starts at 1.
                        if (id > 0) {
                            // Löschen der Message auf dem Mailserver
                            folder.setFlags(i + 1, i + 1, new Flags(Flags.Flag.DELETED), true);

                            // The job is queued only after the row has been committed, so the
                            // distribution side finds it by this id.
                            emailDistributionDaemon.addNewDistributionJob(getUnit(), id);
                        }
                    }
                }
            } catch (Exception e) {
                Log.exception(e);
            }
        } catch (MessagingException e) {
            Log.exception(e);
        } finally {
            if (folder != null) {
                try {
                    // Passing true expunges every message flagged DELETED in this run.
                    folder.close(true);
                } catch (MessagingException e) {
                    Log.exception(e);
                }
            }
        }
        Log.debug("getEmails(Store store, String mbox) END");
    }

    /**
     * Takes the id from the sequencer before the insert. It returns that id on success and 0 on
     * any failure, whether in the sequencer, the serialization, the insert or the commit.
     */
    private int storeMessageInDb(Message msg, Connection con) {
        // Create a statement
        PreparedStatement stmt = null;
        int id = 0;
        try {
            id = ServerSequencer.GetId("emailscheduling");
            String sql = "INSERT INTO emailscheduling (id,accountid,projectid,emaildata,receivedate) VALUES (?,?,?,?,?)";
            stmt = con.prepareStatement(sql);
            stmt.setInt(1, id);
            stmt.setInt(2, account.getId());
            stmt.setInt(3, account.getProjectId());
            // The full raw message is stored gzip-compressed, as produced by getBytesfromMessage.
            stmt.setBytes(4, getBytesfromMessage(msg));
            stmt.setLong(5, System.currentTimeMillis());
            stmt.execute();
            // The explicit commit on a non-autocommit connection makes the row durable before the
            // caller flags the message for deletion.
            if (!con.getAutoCommit()) {
                con.commit();
            }
        } catch (Exception e) {
            Log.exception(e);
            // not stored: the message must stay on the server
            return 0;
        } finally {
            DbUtils.closeQuietly(stmt);
        }

        return id;
    }

    /**
     * Writes the complete message through gzip into memory. The gzip stream must be closed before
     * toByteArray, because closing writes the trailer; closing the byte stream has no effect on
     * its contents.
     */
    private byte[] getBytesfromMessage(Message msg) throws IOException, MessagingException {

        ByteArrayOutputStream bous = new ByteArrayOutputStream();
        GZIPOutputStream gous = new GZIPOutputStream(bous);
        msg.writeTo(gous);
        IOUtils.closeQuietly(gous);
        IOUtils.closeQuietly(bous);
        return bous.toByteArray();
    }

    /**
     * When a POP proxy is configured as "host:port" and its host equals the account's server, the
     * connection is rerouted to localhost port 2626. The proxy's own port part is not read.
     */
    private void popDebug() {
        String popproxy = Global.getPOPProxy();
        // indexOf(":") > 0 requires a colon somewhere after the first character.
        if (popproxy != null && popproxy.trim().length() > 0 && popproxy.trim().indexOf(":") > 0) {
            String[] split = popproxy.split(":");
            if (split.length > 1) {

                try {
                    String proxyserver = split[0];

                    if (emailServer.trim().equals(proxyserver.trim())) {
                        emailServer = "localhost";
                        port = 2626;
                    }
                } catch (Exception ex) {
                    Log.exception(ex, true);
                }

            }
        }
    }

    /**
     * Throws if there is no default folder or no named folder. It opens READ_WRITE because
     * getEmails sets DELETED flags.
     */
    private Folder openFolder(Store store, String mbox) throws MessagingException {
        Log.debug("openFolder(Store store, String mbox) Start");
        // retrieve the default folder
        Folder folder = store.getDefaultFolder();
        if (folder == null) {
            Log.debug("openFolder(Store store, String mbox) exit 1");
            throw new MessagingException("No default folder.Bailing out");
        }

        // return the desired mail folder
        folder = folder.getFolder(mbox);
        if (folder == null) {
            Log.debug("openFolder(Store store, String mbox) exit 2");
            throw new MessagingException("Invalid folder null. Bailing out");
        }
        // open read/write
        folder.open(Folder.READ_WRITE);
        Log.debug("openFolder(Store store, String mbox) End");
        return folder;
    }

    /**
     * Example: server "mail.example:995[Archive]" with protocol "imaps" gives emailServer
     * "mail.example", port 995 and mbox "Archive". A non-numeric port makes parseInt throw, which
     * ends the run.
     */
    private void initAccessData() {
        user = account.getAccountName();
        lpassword = PWDEngine.decodeString(account.getPassword());
        serverAndFolders = getServerAndFolder(account.getServer());
        emailServer = serverAndFolders[0];
        protocol = account.getProtocol();
        url = null;
        mbox = serverAndFolders[1];

        // A null or blank protocol falls back to pop3.
        if (protocol == null || protocol.trim().equals("")) {
            protocol = "pop3";
            Log.debug("Protocol of Account " + account.getName() + " was manually set to pop3. It was missing!");
        }

        // The port is split off only when the colon is not the first character and the protocol is
        // not mstor.
        if (emailServer.indexOf(':') > 0 && !"mstor".equalsIgnoreCase(protocol)) {
            String[] parts = emailServer.split(":");
            emailServer = parts[0];
            port = Integer.parseInt(parts[1]);
        }
    }

    /**
     * Returns false for an empty folder or for a negative new-message count, which JavaMail
     * reports when the count is unknown. Otherwise it returns true, even when the new count is 0,
     * so messages already seen are fetched as well.
     */
    private boolean newMessagesWaiting(Folder folder) throws MessagingException {
        Log.debug("newMessagesWaiting(Folder folder) Start");
        int totalMessages = folder.getMessageCount();
        if (totalMessages == 0) {
            Log.debug("Folder is empty. There are no messages waiting...");
            Log.debug("newMessagesWaiting(Folder folder) return 1");
            return false;
        }
        int newMessages = folder.getNewMessageCount();

        Log.debug("Total messages = " + totalMessages);
        Log.debug("New messages = " + newMessages);

        if (newMessages < 0) {
            Log.debug("newMessagesWaiting(Folder folder) return 2");
            return false;
        }

        Log.debug("newMessagesWaiting(Folder folder) End");
        return true;
    }

    /**
     * The folder defaults to "inbox". A "[" without a later "]" leaves the whole string as the
     * server, and any text after "]" is dropped.
     */
    private String[] getServerAndFolder(String emailServer) {
        String tmpBox = "inbox";

        // the server string may carry the folder in brackets, e.g.
        // "mail.example:143[folder]"
        int x1 = emailServer.indexOf('[');
        if (x1 != -1) {
            int y = emailServer.indexOf(']', x1);
            if (y != -1) {
                tmpBox = emailServer.substring(x1 + 1, y);
                emailServer = emailServer.substring(0, x1);
            }
        }

        return new String[] { emailServer, tmpBox };
    }
}
