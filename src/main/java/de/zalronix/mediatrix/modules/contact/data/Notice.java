/*
 * Holds one customer note as plain fields, together with a list of attachments. That list starts
 * empty and grows only through addAttachment. Times are stored as longs and ids as ints, and no
 * setter validates or links the values. The note and its attachments serialize together, since
 * Notice_Attachment and ArrayList are Serializable.
 */
package de.zalronix.mediatrix.modules.contact.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** Eine Notiz zu einem Kunden (Tabelle notiz) mit ihren Anhängen. */
public class Notice implements Serializable {
    /**
     * Fixed at 1, so instances serialized earlier still deserialize after compatible field
     * changes; changing it breaks reading them.
     */
    private static final long serialVersionUID = 1L;
    private int id;
    private int subprojectId;
    private int projectId;
    private int customerId;
    private int createdBy;
    /**
     * Unset time fields stay 0, the long default, just as unset ids stay 0.
     */
    private long createDate;
    private long changedAt;
    private int changedBy;
    private int lockedBy;
    private long lockedAt;
    private long deletedAt;
    private long expirationTime;
    private long requeueTime;
    private int status;
    private String title;
    private String body;
    /**
     * Starts as an empty list so addAttachment works on a new note without any setup.
     */
    private List<Notice_Attachment> attachments = new ArrayList<Notice_Attachment>();

    /**
     * The only setter for createdBy; getCreatedBy reads the same field.
     */
    public void setAngelegtvon(int createdBy) {
        this.createdBy = createdBy;
    }

    /**
     * Appends in call order with no duplicate check, so adding the same attachment twice lists it
     * twice.
     */
    public void addAttachment(Notice_Attachment attachment) {
        attachments.add(attachment);
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getSubprojectId() {
        return subprojectId;
    }

    public void setSubprojectId(int subprojectId) {
        this.subprojectId = subprojectId;
    }

    public void setProjectId(int projectId) {
        this.projectId = projectId;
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

    public long getCreateDate() {
        return createDate;
    }

    public void setCreateDate(long createDate) {
        this.createDate = createDate;
    }

    public long getChangedAt() {
        return changedAt;
    }

    public void setChangedAt(long changedAt) {
        this.changedAt = changedAt;
    }

    public int getChangedBy() {
        return changedBy;
    }

    public void setChangedBy(int changedBy) {
        this.changedBy = changedBy;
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

    public long getExpirationTime() {
        return expirationTime;
    }

    public void setExpirationTime(long expirationTime) {
        this.expirationTime = expirationTime;
    }

    public long getRequeueTime() {
        return requeueTime;
    }

    public void setRequeueTime(long requeueTime) {
        this.requeueTime = requeueTime;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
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

}
