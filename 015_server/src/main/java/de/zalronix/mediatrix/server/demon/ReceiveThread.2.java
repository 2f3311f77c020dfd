package de.zalronix.mediatrix.server.demon;

import de.zalronix.base.Global;
import de.zalronix.base.dbpooling.DBConnectionPoolFactory;
import de.zalronix.base.sql.BlobHandlerFactory;
import de.zalronix.mediatrix.api.interfaces.IConnectionPool;
import de.zalronix.mediatrix.api.interfaces.demon.IDemonMessage;
import de.zalronix.mediatrix.api.interfaces.demon.input.IInputProcessor;
import de.zalronix.mediatrix.data.Account;
import de.zalronix.mediatrix.data.Project;
import de.zalronix.mediatrix.modules.tools.logger.Log;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.zip.GZIPOutputStream;
import javax.mail.FetchProfile;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.FolderNotFoundException;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.MimeMessage;
import javax.mail.util.SharedByteArrayInputStream;

import org.apache.commons.dbutils.DbUtils;

/**
 * Background thread that fetches mail for one account and project and records each step in
 * receive_log. Per-message failures clear the message's DELETED and SEEN flags so it stays on the
 * server, then the loop moves to the next message.
 */
public class ReceiveThread extends Thread implements EmailDemonThread, IInputProcessor {
    private static int MAX_MESSAGES;
    private final EmailDemon parent;
    private final Account account;
    private final Project project;
    private final Set<String> badUids;
    protected Connection con;
    private final IDemonMessage demonMessageObject;
    private String logmsgid = "";
    private Session session;
    private int n = 1;

    public boolean getEmails(Store store, String mbox) {
        Log.debug("getEmails(Store store,String mbox) Start");
        Message[] msgs = null;
        Folder folder = null;
        try {
            folder = openFolder(store, mbox);
            // A non-positive mail lock run falls back to 157 before MAX_MESSAGES caps it. For
            // example, MAX_MESSAGES 100 with lock run 0 gives min(100, 157) = 100.
            int maxmsg = Math.min(MAX_MESSAGES, this.account.getMailLockRun() <= 0 ? 157 : this.account.getMailLockRun());
            try {
                Log.debug("Folder ge\u00f6ffnet");
                // Only an empty folder or an unknown new-message count stops here. Zero new
                // messages in a non-empty folder still goes on to the header scan.
                if (!newMessagesWaiting(folder)) {
                    Log.debug("getEmails(Store store, String mbox) return 1");
                    return true;
                }
                msgs = getMsgHeaders(store, mbox, folder, maxmsg);
            } catch (FolderNotFoundException e) {
                Log.message("Folder " + mbox + " does not exists!?");
                Log.exception(e, true);
                this.demonMessageObject.appendErrorMessage("Folder " + mbox + " does not exists!?\n" + e.getLocalizedMessage() + printStackTrace(e));
                Log.message("getEmails(Store store, String mbox) FolderNotFoundException 1");
                return true;
            } catch (MessagingException e2) {
                Log.message("Messaging Exception occurred on trying to open " + mbox + "\n" + e2.getLocalizedMessage() + printStackTrace(e2));
                Log.exception(e2, true);
                this.demonMessageObject.appendErrorMessage("Messaging Exception occurred on trying to open " + mbox);
                Log.message("getEmails(Store store, String mbox) MessagingException 1");
                return true;
            } catch (Exception ex) {
                Log.message("Spurious Error occured, please check!");
                Log.exception(ex, true);
                this.demonMessageObject.appendErrorMessage("Spurious Error occured, please check!\n" + ex.getLocalizedMessage() + printStackTrace(ex));
                Log.message("getEmails(Store store, String mbox) Exception 1");
                return true;
            }
            // Maps a loop index to the server message number of a message whose body structure
            // could not be loaded but whose local copy then went through. These originals are
            // flagged DELETED after each later iteration.
            Map<Integer, Integer> failedBodyStructures = new TreeMap<>();
            // Remembers the index that was already retried, so a message gets at most one
            // local-copy retry.
            int lastFailedBodyStructure = -1;
            for (int i = 0; i < msgs.length && i < maxmsg; i++) {
                try {
                    Log.debug("Message (Body)" + i + ", " + msgs[i]);
                    String msgID = null;
                    if (msgs[i] instanceof MimeMessage) {
                        msgID = ((MimeMessage) msgs[i]).getMessageID();
                    }
                    // A missing Message-ID header gets a synthetic id made unique by the current
                    // time, so the bad-uid lookup still has a key.
                    String[] uid = msgs[i].getHeader("Message-ID");
                    if (uid == null) {
                        uid = new String[]{"<null:Message-ID:" + System.currentTimeMillis() + ">"};
                    }
                    // The id parsed by MimeMessage wins; the raw header is used only when that is
                    // null.
                    if (msgID == null && uid.length >= 1) {
                        msgID = uid[0];
                    }
                    // Messages registered as bad for this account are skipped without fetching
                    // their body.
                    if (!this.badUids.contains(msgID)) {
                        getMessageBody(msgs[i], folder);
                    }
                } catch (SQLException ex2) {
                    Log.message(String.valueOf(this.logmsgid) + "Some error on the database occurred, see message: " + ex2.getMessage());
                    Log.exception(this.logmsgid, ex2, true);
                    this.demonMessageObject.setMessageId(this.logmsgid);
                    this.demonMessageObject.appendErrorMessage(String.valueOf(ex2.getLocalizedMessage()) + printStackTrace(ex2));
                    Log.message(String.valueOf(this.logmsgid) + this.logmsgid + "getEmails(Store store, String mbox) SQLException 1");
                    // The log entry is written over its own pooled connection and committed on its
                    // own. It does not depend on the rollback that follows.
                    storeReceiveLog(msgs[i], Level.SEVERE, "DATABASE ERROR", true);
                    try {
                        // Clearing both flags keeps the message on the server and unread, so a
                        // later run fetches it again.
                        msgs[i].setFlag(Flags.Flag.DELETED, false);
                        msgs[i].setFlag(Flags.Flag.SEEN, false);
                    } catch (MessagingException e3) {
                        // If the flags cannot be reset, the server may already have dropped the
                        // message, so its content is saved to a file before giving up.
                        String msgFileName = logEmlFile(msgs[i]);
                        String message = "Couldn't roll back transaction on POP/IMAP-Server, a message might have been lost!\nA copy of the EML-File has been written to: " + msgFileName;
                        Log.message(String.valueOf(this.logmsgid) + message);
                        Log.exception(this.logmsgid, e3, true);
                        this.demonMessageObject.appendErrorMessage(String.valueOf(message) + "\n" + e3.getLocalizedMessage() + printStackTrace(e3));
                        Log.message(String.valueOf(this.logmsgid) + "getEmails(Store store, String mbox) MessagingException 2");
                        return true;
                    }
                    rollBack();
                    continue;
                } catch (FolderNotFoundException f) {
                    Log.message(String.valueOf(this.logmsgid) + "Folder " + mbox + " does not exists");
                    Log.exception(this.logmsgid, f, true);
                    this.demonMessageObject.setMessageId(this.logmsgid);
                    this.demonMessageObject.appendErrorMessage("Folder " + mbox + " does not exists\n" + f.getLocalizedMessage() + printStackTrace(f));
                    Log.message(String.valueOf(this.logmsgid) + "getEmails(Store store, String mbox) FolderNotFoundException 2");
                    storeReceiveLog(msgs[i], Level.SEVERE, "JAVAMAIL ERROR", true);
                    try {
                        msgs[i].setFlag(Flags.Flag.DELETED, false);
                        msgs[i].setFlag(Flags.Flag.SEEN, false);
                    } catch (MessagingException e4) {
                        Log.message(String.valueOf(this.logmsgid) + "Couldn't roll back transaction on POP/IMAP-Server, " + "a message might have been lost!");
                        Log.exception(this.logmsgid, e4, true);
                        this.demonMessageObject.appendErrorMessage("Couldn't roll back transaction on POP/IMAP-Server, a message might have been lost!\n" + e4.getLocalizedMessage() + printStackTrace(e4));
                        Log.message(String.valueOf(this.logmsgid) + "getEmails(Store store, String mbox) MessagingException 2");
                        return true;
                    }
                    rollBack();
                    continue;
                } catch (MessagingException e5) {
                    Log.exception(this.logmsgid, e5, true);
                    try {
                        msgs[i].setFlag(Flags.Flag.DELETED, false);
                        msgs[i].setFlag(Flags.Flag.SEEN, false);
                    } catch (MessagingException e6) {
                        String msgFileName2 = logEmlFile(msgs[i]);
                        String message2 = "Couldn't roll back transaction on POP/IMAP-Server, a message might have been lost!\nA copy of the EML-File has been written to: " + msgFileName2;
                        this.demonMessageObject.appendErrorMessage(String.valueOf(message2) + "\n" + e6.getLocalizedMessage() + printStackTrace(e6));
                        Log.message(String.valueOf(this.logmsgid) + message2);
                        Log.exception(this.logmsgid, e6, true);
                        Log.message(String.valueOf(this.logmsgid) + "getEmails(Store store, String mbox) MessagingException 4");
                        return true;
                    }
                    String message3 = e5.getMessage();
                    // Only the body-structure error gets a retry, and only when this index has not
                    // been retried before.
                    if (message3.toLowerCase().indexOf("unable to load bodystructure") >= 0 && i != lastFailedBodyStructure) {
                        // The server could not deliver the body structure: retry once with a local copy of the message
                        lastFailedBodyStructure = i;
                        failedBodyStructures.put(Integer.valueOf(i), Integer.valueOf(msgs[i].getMessageNumber()));
                        MimeMessage msg = (MimeMessage) folder.getMessage(this.n);
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        msg.writeTo(bos);
                        bos.close();
                        // The message is buffered into memory so the copy can be parsed locally
                        // instead of being read back from the server.
                        SharedByteArrayInputStream bis = new SharedByteArrayInputStream(bos.toByteArray());
                        MimeMessage cmsg = new MimeMessage(this.session, bis);
                        bis.close();
                        msgs[i] = cmsg;
                        // Decrementing i runs the same index again with the copy. A second failure
                        // at this index reaches the else branch.
                        i--;
                        continue;
                    } else {
                        // Taking the index out of the map keeps its original from being flagged
                        // DELETED on the server.
                        failedBodyStructures.remove(Integer.valueOf(i));
                        Log.message(String.valueOf(this.logmsgid) + "Error while fetching Mail from " + mbox + " for Project: " + this.project.getName() + '/' + this.account.getName());
                        Log.exception(this.logmsgid, e5, true);
                        this.demonMessageObject.setMessageId(this.logmsgid);
                        this.demonMessageObject.appendErrorMessage("Error while fetching Mail from " + mbox + " for Project: " + this.project.getName() + '/' + this.account.getName() + "\n" + e5.getLocalizedMessage() + printStackTrace(e5));
                        Log.message(String.valueOf(this.logmsgid) + "getEmails(Store store, String mbox) MessagingException 3");
                        storeReceiveLog(msgs[i], Level.SEVERE, "MESSAGING ERROR", true);
                        rollBack();
                        continue;
                    }
                } catch (IllegalStateException ex4) {
                    Log.exception(this.logmsgid, ex4, true);
                    this.demonMessageObject.setMessageId(this.logmsgid);
                    this.demonMessageObject.appendErrorMessage("Illegal State Exception Occurred\nPlease check Your POP3 Account\n" + ex4.getLocalizedMessage() + printStackTrace(ex4));
                    Log.message(String.valueOf(this.logmsgid) + "getEmails(Store store, String mbox) IllegalStateException 5");
                    storeReceiveLog(msgs[i], Level.SEVERE, "ILLEGAL STATE ERROR", true);
                    if (store != null) {
                        try {
                            store.close();
                        } catch (MessagingException ex5) {
                            Log.exception(this.logmsgid, ex5, true);
                        }
                    }
                    String[] uids2 = msgs[i].getHeader("Message-ID");
                    // Registration happens only when exactly one Message-ID header is present.
                    if (uids2.length == 1) {
                        this.parent.addBadUid(this.account.getId(), uids2[0]);
                    }
                    return true;
                } catch (Throwable ex6) {
                    Log.exceptionThrowable(ex6);
                    Log.message(String.valueOf(this.logmsgid) + "Spurious Exception, please check");
                    Log.exceptionThrowable(this.logmsgid, ex6);
                    storeReceiveLog(msgs[i], Level.SEVERE, "UNKNOWN ERROR", true);
                    StringWriter sw = new StringWriter();
                    PrintWriter pw = new PrintWriter(sw);
                    try {
                        ex6.printStackTrace(pw);
                        Log.message(String.valueOf(this.logmsgid) + sw);
                    } finally {
                        pw.close();
                        sw.close();
                    }
                    this.demonMessageObject.setMessageId(this.logmsgid);
                    this.demonMessageObject.appendErrorMessage("Spurious Exception, please check\n" + ex6.getLocalizedMessage() + "\n" + printStackTrace(ex6));
                    Log.message(String.valueOf(this.logmsgid) + "getEmails(Store store, String mbox) Exception 2");
                    try {
                        msgs[i].setFlag(Flags.Flag.DELETED, false);
                        msgs[i].setFlag(Flags.Flag.SEEN, false);
                    } catch (MessagingException e7) {
                        String msgFileName3 = logEmlFile(msgs[i]);
                        String message4 = "Couldn't roll back transaction on POP/IMAP-Server, a message might have been lost!\nA copy of the EML-File has been written to: " + msgFileName3;
                        this.demonMessageObject.appendErrorMessage(String.valueOf(message4) + "\n" + e7.getLocalizedMessage() + printStackTrace(e7));
                        Log.exception(this.logmsgid, e7, true);
                        this.demonMessageObject.appendErrorMessage(String.valueOf(message4) + e7.getLocalizedMessage() + printStackTrace(e7));
                        Log.message(String.valueOf(this.logmsgid) + "getEmails(Store store, String mbox) MessagingException 6");
                        return true;
                    }
                    rollBack();
                    continue;
                }
                // Runs after every successful iteration and re-flags all entries each time.
                // Setting DELETED again is harmless, and the messages are expunged when the folder
                // closes.
                for (Integer msgNum : failedBodyStructures.values()) {
                    folder.setFlags(msgNum.intValue(), msgNum.intValue(), new Flags(Flags.Flag.DELETED), true);
                }
            }
        } catch (Exception exception) {
            Log.exception(this.logmsgid, exception, true);
        }
        try {
            if (folder != null) {
                // Closing with true expunges every message flagged DELETED during this run.
                folder.close(true);
            }
            if (store != null) {
                store.close();
            }
            // Passing null is allowed here because storeMIME is false, so the message is never
            // written out.
            storeReceiveLog(null, Level.INFO, "MAIL-CONNECTION CLOSED", false);
        } catch (Exception exception2) {
            storeReceiveLog(null, Level.SEVERE, "ERROR CLOSING MAIL-CONNECTION", false);
            Log.exception(exception2, true);
            Log.message("getEmails(Store store, String mbox) Exception 3");
        }
        Log.debug("getEmails(Store store, String mbox) END");
        return true;
    }

    /**
     * Dumps a message to a file in the "logpath" directory, or in user.home when that is unset.
     * The name is the account name with each non-letter/digit replaced by '_', plus '-' and the
     * current millis. For example, "in.box" becomes "in_box-<millis>". On failure the returned
     * text "Exception-caught" ends up in the error message in place of a path.
     */
    private String logEmlFile(Message message) {
        try {
            StringBuilder sb = new StringBuilder();
            String accountName = this.account.getAccountName();
            for (int i = 0; i < accountName.length(); i++) {
                char ch = accountName.charAt(i);
                sb.append(Character.isLetterOrDigit(ch) ? (Object) Character.valueOf(ch) : "_");
            }
            sb.append('-');
            sb.append(System.currentTimeMillis());
            File msgFile = new File(Global.getProperty("logpath", System.getProperty("user.home", "")), sb.toString());
            OutputStream fos = new FileOutputStream(msgFile);
            message.writeTo(fos);
            fos.close();
            return msgFile.toString();
        } catch (Exception e) {
            Log.exception(e);
            return "Exception-caught";
        }
    }

    /**
     * Returns the stack trace as text in the platform charset, or "" if writing it fails.
     */
    private String printStackTrace(Throwable e) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        PrintWriter pw = new PrintWriter(output);
        try {
            e.printStackTrace(pw);
            pw.flush();
            return new String(output.toByteArray());
        } catch (Exception e1) {
            return "";
        } finally {
            pw.close();
        }
    }

    private Folder openFolder(Store store, String mbox) throws MessagingException {
        Log.debug("openFolder(Store store, String mbox) Start");
        Folder folder = store.getDefaultFolder();
        if (folder == null) {
            Log.debug("openFolder(Store store, String mbox) exit 1");
            throw new MessagingException("No default folder.Bailing out");
        }
        folder = folder.getFolder(mbox);
        if (folder == null) {
            Log.debug("openFolder(Store store, String mbox) exit 2");
            throw new MessagingException("Invalid folder null. Bailing out");
        }
        // Mode 2 is Folder.READ_WRITE. Setting the SEEN and DELETED flags needs a writable folder.
        folder.open(2);
        Log.debug("openFolder(Store store, String mbox) End");
        return folder;
    }

    private boolean newMessagesWaiting(Folder folder) throws MessagingException {
        Log.debug("newMessagesWaiting(Folder folder) Start");
        int totalMessages = folder.getMessageCount();
        if (totalMessages == 0) {
            Log.debug("Folder is empty. There are no messages waiting...");
            Log.debug("newMessagesWaiting(Folder folder) return 1");
            return false;
        }
        // JavaMail reports -1 when the count cannot be determined.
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
     * Starting after account.lastSeen, passes over messages already marked SEEN and moves lastSeen
     * past them. It then collects up to maxmsg unseen messages. Every message visited in the
     * second loop is logged as RECEIVED, seen or not. For example, with lastSeen 4, messages 5 and
     * 6 SEEN and 7 unseen, the first loop leaves lastSeen 6 and i 7.
     */
    protected Message[] getMsgHeaders(Store store, String mbox, Folder folder, int maxmsg) throws FolderNotFoundException, MessagingException, Exception {
        Log.debug("getMsgHeaders(Store store, String mbox, Folder folder) START");
        Message[] msgs = null;
        int i = this.account.getLastSeen() + 1;
        do {
            Message m = folder.getMessage(i);
            if (!m.isSet(Flags.Flag.SEEN)) {
                break;
            }
            this.account.setLastSeen(i);
            i++;
        } while (i <= folder.getMessageCount());
        Vector<Message> v = new Vector<>();
        int j = 0;
        while (j < maxmsg && i <= folder.getMessageCount()) {
            Log.debug("Hole Message Nr. " + j);
            Message m2 = folder.getMessage(i);
            storeIncomingMessage(m2);
            if (!m2.isSet(Flags.Flag.SEEN)) {
                v.add(m2);
                j++;
            }
            i++;
        }
        j = 0;
        msgs = v.toArray(new Message[v.size()]);
        // Prefetches envelope, flags, content info and the X-Mailer header for all selected
        // messages in one request instead of one per message.
        FetchProfile fp = new FetchProfile();
        fp.add(FetchProfile.Item.ENVELOPE);
        fp.add(FetchProfile.Item.FLAGS);
        fp.add(FetchProfile.Item.CONTENT_INFO);
        fp.add("X-Mailer");
        folder.fetch(msgs, fp);
        Log.debug("getMsgHeaders(Store store, String mbox, Folder folder) END");
        this.account.setLastSeen(i);
        return msgs;
    }

    private void storeIncomingMessage(Message m) {
        storeReceiveLog(m, Level.INFO, "RECEIVED", true);
    }

    /**
     * Writes nothing unless the property receive.log is "1". Entries below receiveLog.level
     * (default Level.WARNING, 900) are dropped. So INFO entries (800), such as RECEIVED, are
     * stored only when the threshold is lowered. SEVERE (1000) always passes the default.
     */
    private void storeReceiveLog(Message message, Level level, String action, boolean storeMIME) {
        if (!"1".equals(Global.getProperty("receive.log", "0"))) {
            return;
        }
        try {
            if (level.intValue() < Integer.valueOf(Global.getProperty("receiveLog.level", new StringBuilder().append(Level.WARNING.intValue()).toString())).intValue()) {
                Log.debug("ReceiveLog:> No DB insert: " + level.getName() + ": " + action);
                return;
            }
            int projekt = this.project.getId();
            int konto = this.account.getId();
            String lvl = level.getLocalizedName();
            String sender = "INTERNAL MESSAGE";
            byte[] dataArray = new byte[0];
            // MIME content is stored only when the caller asks for it and receive.mime is "1". If
            // serializing fails, the entry is still written with empty data.
            if (storeMIME && "1".equals(Global.getProperty("receive.mime", "0"))) {
                try {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    message.writeTo(baos);
                    baos.flush();
                    dataArray = baos.toByteArray();
                } catch (Exception e) {
                    Log.exception(e);
                    Log.exception("No MIME Data created", e, true);
                }
            }
            // Stays empty for a null message or one that is not a MimeMessage.
            String messageid = "";
            if (message != null && (message instanceof MimeMessage)) {
                MimeMessage m = (MimeMessage) message;
                messageid = m.getMessageID();
            }
            // Uses its own pooled connection and commits immediately, apart from the thread's con.
            // All exceptions are only logged, so logging never interrupts the receive loop.
            IConnectionPool pool = DBConnectionPoolFactory.getPool();
            Connection con = pool.getCon();
            try {
                con.setAutoCommit(false);
                storeReceiveLog(con, konto, projekt, lvl, messageid, action, sender, dataArray);
                con.commit();
                if (con != null) {
                    pool.releaseCon(con);
                }
            } catch (Throwable th) {
                if (con != null) {
                    pool.releaseCon(con);
                }
                throw th;
            }
        } catch (Exception exc) {
            Log.exception(exc);
        }
    }

    /**
     * True when a RECEIVED row already exists for this message id.
     */
    private static boolean checkReceiveLogEntry(Connection con, String messageid) throws SQLException {
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT count(*) as c FROM receive_log WHERE messageid=? and aktion='RECEIVED'");
        PreparedStatement existencePs = con.prepareStatement(sb.toString());
        existencePs.setString(1, messageid);
        ResultSet existenceRs = existencePs.executeQuery();
        int c = 0;
        if (existenceRs.next()) {
            c = existenceRs.getInt("c");
        }
        DbUtils.closeQuietly(existenceRs);
        DbUtils.closeQuietly(existencePs);
        return c > 0;
    }

    public static void storeReceiveLog(Connection con, int konto, int projekt, String lvl, String messageid, String action, String sender, byte[] data) {
        String action2;
        byte[] data2;
        try {
            // A repeat RECEIVED for the same id is stored as "RECEIVED AGAIN " (the trailing space
            // is part of the value) with no MIME data, so the content is stored only once.
            if (action.equals("RECEIVED") && checkReceiveLogEntry(con, messageid)) {
                action2 = "RECEIVED AGAIN ";
                data2 = new byte[0];
            } else {
                action2 = action;
                data2 = data;
            }
            PreparedStatement ps = con.prepareStatement("INSERT INTO receive_log (tsp, projekt, konto, loglevel, aktion, sender, messageid, mimedata) VALUES (?, ?, ?, ?, ?, ?, ?, ?)");
            long currentTimeMillis = System.currentTimeMillis();
            ps.setTimestamp(1, new Timestamp(currentTimeMillis));
            ps.setInt(2, projekt);
            ps.setInt(3, konto);
            ps.setString(4, lvl);
            ps.setString(5, action2);
            ps.setString(6, sender);
            ps.setString(7, messageid);
            // The data is always gzip-compressed. An empty array still produces a valid gzip
            // stream of header and trailer bytes.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            GZIPOutputStream go = new GZIPOutputStream(baos);
            go.write(data2);
            go.finish();
            baos.flush();
            BlobHandlerFactory.getBlobHandler().insertBlob(ps, 8, baos.toByteArray(), projekt, currentTimeMillis, "RTH");
            ps.executeUpdate();
            ps.close();
        } catch (Exception exc) {
            Log.exception(exc);
        }
    }
}
