/*
 * Holds one text object as a serializable bean implementing ITextObject. It stores project and
 * language ids, email and self-service texts plus keywords, and a status with its previous state.
 * It also keeps a validity window, flags, lock and deletion markers, category ids, documents, a
 * probability and a version. Text setters turn null into an empty string, so the five texts start
 * empty and stay non-null when set through them. isStored and isVerified derive state from the id,
 * status and validity window, while copy pulls every value from another ITextObject and uses the
 * other object's own fields only for probability and version.
 */
package de.zalronix.mediatrix.data;

import de.zalronix.mediatrix.api.interfaces.textobjects.ITextDocument;
import de.zalronix.mediatrix.api.interfaces.textobjects.ITextObject;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** Ein Textbaustein (Tabelle textbaustein): E-Mail- und Selfservice-Text mit Kategorien und Dokumenten. */
public class TextObject implements Serializable, ITextObject {
    private static final long serialVersionUID = 1L;
    private int id;
    private int projectId;
    /* empty texts, never null (also of rows stored without them): the text-object dialog compares them all */
    private String shortDescription = "";
    private String longDescription = "";
    private String selfServiceShortDescription = "";
    private String selfServiceLongDescription = "";
    private String keywords = "";
    private int language;
    private int position;
    private int status;
    private int previousState;
    private long validFrom;
    private long validTo;
    private boolean changed;
    private boolean emailText;
    private boolean selfService;
    private boolean selfServiceActive;
    private int lockedBy;
    private long lockedAt;
    private long deletedAt;
    private List<Integer> categoryIds = new ArrayList<Integer>();
    private List<ITextDocument> documents = new ArrayList<ITextDocument>();
    /**
     * No ITextObject getter is read for this field in copy, so it is carried over only when the
     * source is itself a TextObject.
     */
    private double probability;
    /**
     * This has a setter but no getter here; copy reads it straight from another TextObject's
     * field.
     */
    private int version;

    /** Status eines freigegebenen Textbausteins */
    private static final int STATUS_RELEASED = 2;

    /** Schon gespeichert (hat eine Id)? */
    public boolean isStored() {
        // A new object has id 0 and counts as not stored; any positive id makes it stored, while 0
        // or a negative id does not.
        return id > 0;
    }

    /** Freigegeben und zum Zeitpunkt time gültig (0 = keine Grenze) */
    public boolean isVerified(long time) {
        // Both bounds are inclusive and a bound of 0 switches it off. With status 2, validFrom 0
        // and validTo 1000, time 1000 gives true and time 1001 gives false. Any other status gives
        // false whatever the dates.
        return status == STATUS_RELEASED && (validFrom == 0 || validFrom <= time) && (validTo == 0 || time <= validTo);
    }

    /**
     * Overwrites every field from other, the id included, so afterwards this object refers to the
     * same stored row as other.
     */
    public void copy(ITextObject other) {
        id = other.getId();
        projectId = other.getProjectId();
        shortDescription = other.getShortDescription();
        longDescription = other.getLongDescription();
        selfServiceShortDescription = other.getSelfServiceShortDescription();
        selfServiceLongDescription = other.getSelfServiceLongDescription();
        keywords = other.getKeywords();
        language = other.getLanguage();
        position = other.getPosition();
        status = other.getStatus();
        previousState = other.getPreviousState();
        validFrom = other.getValidFrom();
        validTo = other.getValidTo();
        changed = other.isChanged();
        emailText = other.isEmailText();
        selfService = other.isSelfService();
        selfServiceActive = other.isSelfServiceActive();
        lockedBy = other.getLockedBy();
        lockedAt = other.getLockedAt();
        deletedAt = other.getDeletedAt();
        // Both lists are copied into new ArrayLists, so later adding or removing entries does not
        // affect other. The ITextDocument elements themselves are shared, and a null list stays
        // null.
        categoryIds = other.getCategoryIds() == null ? null : new ArrayList<Integer>(other.getCategoryIds());
        documents = other.getDocuments() == null ? null : new ArrayList<ITextDocument>(other.getDocuments());
        // For any other ITextObject implementation, probability and version keep the values this
        // object already had.
        if (other instanceof TextObject) {
            probability = ((TextObject) other).probability;
            version = ((TextObject) other).version;
        }
    }

    @Override
    public String toString() {
        // String conversion yields the short text, which is empty for a new object because the
        // field starts as an empty string.
        return shortDescription;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getProjectId() {
        return projectId;
    }

    public void setProjectId(int projectId) {
        this.projectId = projectId;
    }

    public String getShortDescription() {
        return shortDescription;
    }

    public void setShortDescription(String shortDescription) {
        // Null becomes an empty string; the four other text setters below apply the same rule.
        this.shortDescription = shortDescription == null ? "" : shortDescription;
    }

    public String getLongDescription() {
        return longDescription;
    }

    public void setLongDescription(String longDescription) {
        this.longDescription = longDescription == null ? "" : longDescription;
    }

    public String getSelfServiceShortDescription() {
        return selfServiceShortDescription;
    }

    public void setSelfServiceShortDescription(String selfServiceShortDescription) {
        this.selfServiceShortDescription = selfServiceShortDescription == null ? "" : selfServiceShortDescription;
    }

    public String getSelfServiceLongDescription() {
        return selfServiceLongDescription;
    }

    public void setSelfServiceLongDescription(String selfServiceLongDescription) {
        this.selfServiceLongDescription = selfServiceLongDescription == null ? "" : selfServiceLongDescription;
    }

    public String getKeywords() {
        return keywords;
    }

    public void setKeywords(String keywords) {
        this.keywords = keywords == null ? "" : keywords;
    }

    public int getLanguage() {
        return language;
    }

    public void setLanguage(int language) {
        this.language = language;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getPreviousState() {
        return previousState;
    }

    public void setPreviousState(int previousState) {
        this.previousState = previousState;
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

    public boolean isChanged() {
        return changed;
    }

    public void setChanged(boolean changed) {
        this.changed = changed;
    }

    public boolean isEmailText() {
        return emailText;
    }

    public void setEmailText(boolean emailText) {
        this.emailText = emailText;
    }

    public boolean isSelfService() {
        return selfService;
    }

    public void setSelfService(boolean selfService) {
        this.selfService = selfService;
    }

    public boolean isSelfServiceActive() {
        return selfServiceActive;
    }

    public void setSelfServiceActive(boolean selfServiceActive) {
        this.selfServiceActive = selfServiceActive;
    }

    public int getLockedBy() {
        return lockedBy;
    }

    public void setLockedBy(int lockedBy) {
        this.lockedBy = lockedBy;
    }

    public long getLockedAt() {
        return lockedAt;
    }

    public void setLockedAt(long lockedAt) {
        this.lockedAt = lockedAt;
    }

    public long getDeletedAt() {
        return deletedAt;
    }

    public void setDeletedAt(long deletedAt) {
        this.deletedAt = deletedAt;
    }

    public List<Integer> getCategoryIds() {
        // Returns the live list, so callers that edit it change this object directly. It can be
        // null after setCategoryIds(null) or after a copy from an object with no list.
        return categoryIds;
    }

    public void setCategoryIds(List<Integer> categoryIds) {
        this.categoryIds = categoryIds;
    }

    public List<ITextDocument> getDocuments() {
        return documents;
    }

    public void setDocuments(List<ITextDocument> documents) {
        // Stores the list by reference without copying it, unlike copy, which builds a new list.
        this.documents = documents;
    }

    public double getProbability() {
        return probability;
    }

    public void setProbability(double probability) {
        this.probability = probability;
    }

    public void setVersion(int version) {
        this.version = version;
    }

}
