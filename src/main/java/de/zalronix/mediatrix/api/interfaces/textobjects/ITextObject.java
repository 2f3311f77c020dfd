/*
 * Declares a text module with its ids, language, status, position, validity range, category ids,
 * documents, e-mail and self-service texts, and lock, delete and change values, used through copy,
 * getters and setters.
 */
package de.zalronix.mediatrix.api.interfaces.textobjects;

import java.util.List;

/** A text module (e-mail text and self-service text) as client and server handle it. */
public interface ITextObject {

    void copy(ITextObject textObject);

    List<Integer> getCategoryIds();

    long getDeletedAt();

    /**
     * Documents are ITextDocument entries, which carry their own new and delete marks.
     */
    List<ITextDocument> getDocuments();

    int getId();

    String getKeywords();

    int getLanguage();

    long getLockedAt();

    int getLockedBy();

    String getLongDescription();

    int getPosition();

    int getPreviousState();

    int getProjectId();

    String getSelfServiceLongDescription();

    String getSelfServiceShortDescription();

    String getShortDescription();

    int getStatus();

    long getValidFrom();

    long getValidTo();

    /**
     * The changed flag is separate from isStored, so a stored object can still be marked as
     * changed.
     */
    boolean isChanged();

    boolean isEmailText();

    boolean isSelfService();

    boolean isSelfServiceActive();

    boolean isStored();

    /**
     * Takes the time as a long, the same type as getValidFrom and getValidTo.
     */
    boolean isVerified(long time);

    void setCategoryIds(List<Integer> categoryIds);

    void setChanged(boolean changed);

    void setDeletedAt(long deletedAt);

    void setDocuments(List<ITextDocument> documents);

    void setEmailText(boolean emailText);

    void setId(int id);

    void setKeywords(String keywords);

    void setLanguage(int language);

    void setLockedAt(long lockedAt);

    void setLockedBy(int lockedBy);

    void setLongDescription(String longDescription);

    void setPosition(int position);

    void setPreviousState(int previousState);

    /**
     * setProbability and setVersion have no getters here, so these values can only be written
     * through this interface.
     */
    void setProbability(double probability);

    void setProjectId(int projectId);

    void setSelfService(boolean selfService);

    void setSelfServiceActive(boolean selfServiceActive);

    void setSelfServiceLongDescription(String selfServiceLongDescription);

    void setSelfServiceShortDescription(String selfServiceShortDescription);

    void setShortDescription(String shortDescription);

    void setStatus(int status);

    void setValidFrom(long validFrom);

    void setValidTo(long validTo);

    void setVersion(int version);
}
