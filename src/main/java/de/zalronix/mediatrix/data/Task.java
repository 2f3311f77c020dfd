/*
 * Holds one task row as a plain serializable bean. It stores ids that link the task to its parent,
 * operator, subproject, customer and creator, along with integer status and effort values and
 * several long time values. It also keeps three texts, lock and deletion markers, a private flag
 * and attached text documents. Every member is a getter or setter that reads or writes one field
 * with no checks, so validation and the meaning of the codes rest with the callers.
 */
package de.zalronix.mediatrix.data;

import de.zalronix.mediatrix.api.interfaces.textobjects.ITextDocument;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** Eine Aufgabe (Tabelle aufgabe) zu einem Kunden in einem Teilprojekt. */
public class Task implements Serializable {
    /**
     * A fixed serial version keeps serialized tasks readable as long as the fields stay
     * compatible.
     */
    private static final long serialVersionUID = 1L;
    private int id;
    private int parentid;
    private int status;
    private int operatorId;
    private int subprojectId;
    private int customerId;
    private int createdBy;
    private int effortType;
    private int effort;
    /**
     * The long time fields start at 0 and are stored exactly as given, with no unit conversion and
     * no ordering check between latestStart and expirationDate.
     */
    private long latestStart;
    private long expirationDate;
    private long createdAt;
    private long alarm;
    private String title;
    private String body;
    private String notice;
    /**
     * This is paired with lockedAt; nothing in this class clears or checks it, so the lock state
     * is whatever the caller last set.
     */
    private int lockedBy;
    private long lockedAt;
    private long deletedAt;
    /**
     * The trailing underscore is needed because private is a Java keyword; isPrivate and
     * setPrivate expose the field.
     */
    private boolean private_;
    /**
     * Starts as an empty list, so a fresh task reports no documents rather than null; setDocuments
     * can still replace it with any list, null included.
     */
    private List<ITextDocument> documents = new ArrayList<ITextDocument>();

    public boolean isPrivate() {
        return private_;
    }

    public void setPrivate(boolean private_) {
        this.private_ = private_;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getParentid() {
        return parentid;
    }

    public void setParentid(int parentid) {
        this.parentid = parentid;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getOperatorId() {
        return operatorId;
    }

    public void setOperatorId(int operatorId) {
        this.operatorId = operatorId;
    }

    public int getSubprojectId() {
        return subprojectId;
    }

    public void setSubprojectId(int subprojectId) {
        this.subprojectId = subprojectId;
    }

    public int getCustomerId() {
        return customerId;
    }

    public void setCustomerId(int customerId) {
        this.customerId = customerId;
    }

    public int getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(int createdBy) {
        this.createdBy = createdBy;
    }

    public int getEffortType() {
        return effortType;
    }

    public void setEffortType(int effortType) {
        this.effortType = effortType;
    }

    public int getEffort() {
        return effort;
    }

    public void setEffort(int effort) {
        this.effort = effort;
    }

    public long getLatestStart() {
        return latestStart;
    }

    public void setLatestStart(long latestStart) {
        this.latestStart = latestStart;
    }

    public long getExpirationDate() {
        return expirationDate;
    }

    public void setExpirationDate(long expirationDate) {
        this.expirationDate = expirationDate;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public long getAlarm() {
        return alarm;
    }

    public void setAlarm(long alarm) {
        this.alarm = alarm;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getNotice() {
        return notice;
    }

    public void setNotice(String notice) {
        this.notice = notice;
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

    public List<ITextDocument> getDocuments() {
        // Returns the stored list itself, so adding or removing documents through it changes this
        // task directly.
        return documents;
    }

    public void setDocuments(List<ITextDocument> documents) {
        // Keeps the given list by reference, so later changes the caller makes to it show up in
        // this task.
        this.documents = documents;
    }

}
