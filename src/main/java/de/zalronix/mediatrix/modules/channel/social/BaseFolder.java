/*
 * Presents a social channel's messages as one read-only JavaMail folder named INBOX. The store
 * must call setSocialChannel, and normally setConnection, before open. Opening asks the channel to
 * read the account's messages over the connection. After that, getMessageCount and getMessage ask
 * the channel under the fixed folder name with the same connection. A private flag tracks the open
 * state: opening twice, or fetching a message while closed, throws IllegalStateException.
 * Structure calls report a lone folder: it has no parent and no subfolders, and create, delete and
 * rename return false.
 */
package de.zalronix.mediatrix.modules.channel.social;

import de.zalronix.mediatrix.api.interfaces.channel.social.ISSocialChannel;

import java.sql.Connection;
import java.util.Properties;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.MethodNotSupportedException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.URLName;
import javax.mail.event.ConnectionEvent;

/**
 * The one folder of a social channel's store: opening it reads the account's messages
 * through the social channel; they are its messages, numbered from 1. Nothing is written back.
 */
public abstract class BaseFolder extends Folder {

    /**
     * Serves both as the folder's name and as the folder key passed to every channel call.
     */
    private static final String NAME = "INBOX";

    /**
     * Passed unchanged to each channel call; open checks only socialChannel, so a connection that
     * was never set goes to the channel as null.
     */
    private Connection connection;

    /**
     * Stays null until the store sets it, which makes open fail with a MessagingException naming
     * the network.
     */
    private ISSocialChannel socialChannel;

    /**
     * Kept here instead of asking the channel, so isOpen, hasNewMessages and getMessageCount need
     * no channel call to tell an open folder from a closed one.
     */
    private boolean open = false;

    /** Name of the social network in messages, e.g. "Facebook". */
    private final String network;

    /**
     * The network name appears only in the exception messages of open and appendMessages.
     */
    protected BaseFolder(String network) {
        // the store builds the folder before it is connected; JavaMail needs a store with a session here
        super(new UnboundStore());
        this.network = network;
    }

    public void setConnection(Connection connection) {
        this.connection = connection;
    }

    public void setSocialChannel(ISSocialChannel socialChannel) {
        this.socialChannel = socialChannel;
    }

    public String getName() {
        return NAME;
    }

    public String getFullName() {
        return NAME;
    }

    public Folder getParent() throws MessagingException {
        return null;
    }

    public boolean exists() throws MessagingException {
        return true;
    }

    public Folder[] list(String pattern) throws MessagingException {
        return new Folder[0];
    }

    public char getSeparator() throws MessagingException {
        return '/';
    }

    public int getType() throws MessagingException {
        return HOLDS_MESSAGES;
    }

    public boolean create(int type) throws MessagingException {
        return false;
    }

    public boolean hasNewMessages() throws MessagingException {
        // No seen state is kept, so an open folder holding at least one message always counts as
        // having new ones; each call asks the channel for the count again.
        return open && getMessageCount() > 0;
    }

    public Folder getFolder(String name) throws MessagingException {
        // Ignores the name, so any path resolves to this same inbox.
        return this;
    }

    public boolean delete(boolean recurse) throws MessagingException {
        return false;
    }

    public boolean renameTo(Folder f) throws MessagingException {
        return false;
    }

    /**
     * The checks run before readMessages, and mode and the flag are set only after it returns. If
     * the channel throws, the folder stays closed and no OPENED event is sent. Nothing in this
     * class checks mode.
     */
    public void open(int mode) throws MessagingException {
        if (open) {
            throw new IllegalStateException("Folder is open");
        }
        if (socialChannel == null) {
            throw new MessagingException(network + " store is not connected");
        }
        socialChannel.readMessages(connection);
        this.mode = mode;
        open = true;
        notifyConnectionListeners(ConnectionEvent.OPENED);
    }

    /**
     * Calls nothing on the channel and ignores expunge; -1 resets the inherited mode field for a
     * closed folder.
     */
    public void close(boolean expunge) throws MessagingException {
        if (!open) {
            throw new IllegalStateException("Folder is not open");
        }
        open = false;
        mode = -1;
        notifyConnectionListeners(ConnectionEvent.CLOSED);
    }

    public boolean isOpen() {
        return open;
    }

    public Flags getPermanentFlags() {
        return new Flags();
    }

    /**
     * -1 on a closed folder follows the JavaMail convention for an unknown count. A
     * MessagingException from the channel passes through unchanged; any other exception is wrapped
     * with its message and cause, so callers handle only MessagingException.
     */
    public int getMessageCount() throws MessagingException {
        if (!open) {
            return -1;
        }
        try {
            return socialChannel.getMessageCount(NAME, connection);
        } catch (MessagingException e) {
            throw e;
        } catch (Exception e) {
            throw new MessagingException(e.getMessage(), e);
        }
    }

    /**
     * msgnum goes to the channel unchanged, so the channel does any range check. Exceptions are
     * translated as in getMessageCount.
     */
    public Message getMessage(int msgnum) throws MessagingException {
        if (!open) {
            throw new IllegalStateException("Folder is not open");
        }
        try {
            return socialChannel.getMessage(NAME, msgnum, connection);
        } catch (MessagingException e) {
            throw e;
        } catch (Exception e) {
            throw new MessagingException(e.getMessage(), e);
        }
    }

    public void appendMessages(Message[] msgs) throws MessagingException {
        throw new MethodNotSupportedException(network + " folder is read only");
    }

    public Message[] expunge() throws MessagingException {
        // messages stay on the network; the channel's watermarks keep them from being read twice
        return new Message[0];
    }

    /** A store that only lends the folder a session; it has no folders of its own. */
    private static class UnboundStore extends Store {

        /**
         * An empty Properties set and a null URLName are enough for the session Folder's
         * constructor reads.
         */
        UnboundStore() {
            super(Session.getInstance(new Properties()), null);
        }

        /**
         * This store has no folders of its own; the folder is created directly by its subclasses.
         */
        public Folder getDefaultFolder() throws MessagingException {
            throw new MethodNotSupportedException("not connected");
        }

        public Folder getFolder(String name) throws MessagingException {
            throw new MethodNotSupportedException("not connected");
        }

        public Folder getFolder(URLName url) throws MessagingException {
            throw new MethodNotSupportedException("not connected");
        }
    }
}
