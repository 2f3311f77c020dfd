/*
 * Serializable bean for one mailbox account: server, protocol and login, owning project, polling
 * interval, counters and active and answer flags. Every field is plain state set through setters;
 * the class checks nothing and derives nothing itself.
 */
package de.zalronix.mediatrix.data;

import java.io.Serializable;

/** Mailbox account of a project: server, login and polling data. */
public class Account implements Serializable {
    private static final long serialVersionUID = 1L;

    private String accountName;
    private int id;
    /**
     * Held as a long, unlike the int counters beside it; no unit is fixed in this class.
     */
    private long interval;
    private int lastSeen;
    private String licenseToken;
    private int mailLockRun;
    private String name;
    private String password;
    private int projectId;
    private String protocol;
    private String server;
    /**
     * active and answerAccount default to false, so a new account is inactive until
     * setActive(true) is called.
     */
    private boolean active;
    private boolean answerAccount;
    /**
     * changed and deletedAt can only be written here; this class has no getter for either, and
     * both start at false and 0.
     */
    private boolean changed;
    private long deletedAt;

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public long getInterval() {
        return interval;
    }

    public void setInterval(long interval) {
        this.interval = interval;
    }

    public int getLastSeen() {
        return lastSeen;
    }

    public void setLastSeen(int lastSeen) {
        this.lastSeen = lastSeen;
    }

    public String getLicenseToken() {
        return licenseToken;
    }

    public void setLicenseToken(String licenseToken) {
        this.licenseToken = licenseToken;
    }

    public int getMailLockRun() {
        return mailLockRun;
    }

    public void setMailLockRun(int mailLockRun) {
        this.mailLockRun = mailLockRun;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        // Stores the value exactly as given; no encoding, trimming or check happens on the way in.
        this.password = password;
    }

    public int getProjectId() {
        return projectId;
    }

    public void setProjectId(int projectId) {
        this.projectId = projectId;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isAnswerAccount() {
        return answerAccount;
    }

    public void setAnswerAccount(boolean answerAccount) {
        this.answerAccount = answerAccount;
    }

    public void setChanged(boolean changed) {
        this.changed = changed;
    }

    public void setDeletedAt(long deletedAt) {
        this.deletedAt = deletedAt;
    }

    /** The password in clear text; "_*_*_*_*" stands for "keep the stored one". */
    public String getDecryptedPassword() {
        // Returns the same field that getPassword returns, with no conversion in this method, so
        // the special value named above reaches callers unchanged and they must test for it
        // themselves.
        return password;
    }
}
