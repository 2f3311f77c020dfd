/*
 * Declares one stored version of a text module with its texts, keywords, flags, validity range,
 * release value, version number and the time and id of its last change.
 */
package de.zalronix.mediatrix.api.interfaces.textobjects;

import de.zalronix.mediatrix.data.Document;
import java.util.List;

/** One stored version of a text module. */
public interface ITextHistory {

    long getChangedat();

    int getChangedby();

    /**
     * Documents here are of type data.Document, while ITextObject holds ITextDocument entries.
     */
    List<Document> getDocuments();

    String getKeywords();

    String getLongTerm();

    /**
     * Two validity ranges exist, validFrom/validTo and origValidFrom/origValidTo, each with its
     * own setters, so an implementation can keep both.
     */
    long getOrigValidFrom();

    long getOrigValidTo();

    long getRelease();

    String getSelfServiceLongTerm();

    String getSelfServiceShortTerm();

    String getTitle();

    long getValidFrom();

    long getValidTo();

    int getVersion();

    boolean isActive();

    boolean isEmailText();

    boolean isSelfservice();

    void setActive(boolean active);

    void setChangedat(long changedat);

    void setChangedby(int changedby);

    void setDocuments(List<Document> documents);

    void setEmailText(boolean emailText);

    void setKeywords(String keywords);

    void setSelfServiceShortTerm(String selfServiceShortTerm);

    void setTitle(String title);

    void setLongTerm(String longTerm);

    void setOrigValidFrom(long origValidFrom);

    void setOrigValidTo(long origValidTo);

    void setRelease(long release);

    void setSelfServiceLongTerm(String selfServiceLongTerm);

    void setSelfservice(boolean selfservice);

    void setValidFrom(long validFrom);

    void setValidTo(long validTo);

    void setVersion(int version);
}
