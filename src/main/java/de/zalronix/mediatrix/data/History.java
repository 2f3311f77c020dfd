/*
 * Holds one version of a text object as plain fields: a version number, an active flag, a title,
 * long and self-service texts, validity and release times with their original validity, who made
 * the change and when, e-mail and self-service flags, a keyword string and attached documents.
 * Every setter stores its argument as given. Nothing checks that validFrom precedes validTo or
 * that version numbers are unique. Strings read null, times 0 and flags false until set.
 */
package de.zalronix.mediatrix.data;

import de.zalronix.mediatrix.api.interfaces.textobjects.ITextHistory;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** One stored version of a text object. */
public class History implements ITextHistory, Serializable {
    private static final long serialVersionUID = 1L;

    private int version;
    private boolean active;
    private String title;
    private String longTerm;
    private String selfServiceLongTerm;
    private String selfServiceShortTerm;
    private long validFrom;
    private long validTo;
    /**
     * validFrom, validTo and release are longs that read 0 until set; nothing here compares them
     * with each other or with the current time.
     */
    private long release;
    /**
     * origValidFrom and origValidTo are stored apart from validFrom and validTo; setting one pair
     * leaves the other unchanged, and nothing fills one from the other.
     */
    private long origValidFrom;
    private long origValidTo;
    /**
     * changedby is an int and changedat a long; they are set independently, so one can be filled
     * without the other.
     */
    private int changedby;
    private long changedat;
    private boolean emailText;
    private boolean selfservice;
    /**
     * keywords is a single String here, not a list of Keyword objects; any splitting into terms is
     * left to whoever reads it.
     */
    private String keywords;
    /**
     * Starts empty, and getDocuments returns this live list. setDocuments keeps the caller's list
     * itself, so passing null makes getDocuments return null.
     */
    private List<Document> documents = new ArrayList<Document>();

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getLongTerm() {
        return longTerm;
    }

    public void setLongTerm(String longTerm) {
        this.longTerm = longTerm;
    }

    public String getSelfServiceLongTerm() {
        return selfServiceLongTerm;
    }

    public void setSelfServiceLongTerm(String selfServiceLongTerm) {
        this.selfServiceLongTerm = selfServiceLongTerm;
    }

    public String getSelfServiceShortTerm() {
        return selfServiceShortTerm;
    }

    public void setSelfServiceShortTerm(String selfServiceShortTerm) {
        this.selfServiceShortTerm = selfServiceShortTerm;
    }

    public long getValidFrom() {
        return validFrom;
    }

    public void setValidFrom(long validFrom) {
        this.validFrom = validFrom;
    }

    public long getValidTo() {
        return validTo;
    }

    public void setValidTo(long validTo) {
        this.validTo = validTo;
    }

    public long getRelease() {
        return release;
    }

    public void setRelease(long release) {
        this.release = release;
    }

    public long getOrigValidFrom() {
        return origValidFrom;
    }

    public void setOrigValidFrom(long origValidFrom) {
        this.origValidFrom = origValidFrom;
    }

    public long getOrigValidTo() {
        return origValidTo;
    }

    public void setOrigValidTo(long origValidTo) {
        this.origValidTo = origValidTo;
    }

    public int getChangedby() {
        return changedby;
    }

    public void setChangedby(int changedby) {
        this.changedby = changedby;
    }

    public long getChangedat() {
        return changedat;
    }

    public void setChangedat(long changedat) {
        this.changedat = changedat;
    }

    public boolean isEmailText() {
        return emailText;
    }

    public void setEmailText(boolean emailText) {
        this.emailText = emailText;
    }

    public boolean isSelfservice() {
        return selfservice;
    }

    public void setSelfservice(boolean selfservice) {
        this.selfservice = selfservice;
    }

    public String getKeywords() {
        return keywords;
    }

    public void setKeywords(String keywords) {
        this.keywords = keywords;
    }

    public List<Document> getDocuments() {
        return documents;
    }

    public void setDocuments(List<Document> documents) {
        this.documents = documents;
    }
}
