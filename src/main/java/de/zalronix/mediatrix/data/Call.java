/*
 * Serializable record of one phone call between an operator and a customer: both ids and numbers,
 * duration, status, a free-text note, the call time, and lock and deletion data. Values are only
 * stored; the class derives nothing.
 */
package de.zalronix.mediatrix.data;

import java.io.Serializable;

/** Phone call of an operator with a customer. */
public class Call implements Serializable {
    private static final long serialVersionUID = 1L;

    private String annotation;
    private int customerId;
    /**
     * Phone numbers are kept as strings, so formatting and leading zeros stay exactly as given.
     */
    private String customerPhone;
    private long deletedAt;
    /**
     * Duration and status are plain ints whose units and codes are not defined in this class.
     */
    private int duration;
    private int id;
    private long lockedAt;
    /**
     * lockedAt and lockedBy start at 0, and this class never interprets them.
     */
    private int lockedBy;
    private int operatorId;
    private String operatorPhone;
    private int status;
    /**
     * Read through getDatum but written through setDate, so the pair shares no property name;
     * JavaBeans introspection sees a read-only "datum" and a write-only "date".
     */
    private long datum;

    public String getAnnotation() {
        return annotation;
    }

    public void setAnnotation(String annotation) {
        this.annotation = annotation;
    }

    public int getCustomerId() {
        return customerId;
    }

    public void setCustomerId(int customerId) {
        this.customerId = customerId;
    }

    public String getCustomerPhone() {
        return customerPhone;
    }

    public void setCustomerPhone(String customerPhone) {
        this.customerPhone = customerPhone;
    }

    public long getDeletedAt() {
        return deletedAt;
    }

    public void setDeletedAt(long deletedAt) {
        this.deletedAt = deletedAt;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public long getLockedAt() {
        return lockedAt;
    }

    public void setLockedAt(long lockedAt) {
        this.lockedAt = lockedAt;
    }

    public int getLockedBy() {
        return lockedBy;
    }

    public void setLockedBy(int lockedBy) {
        this.lockedBy = lockedBy;
    }

    public int getOperatorId() {
        return operatorId;
    }

    public void setOperatorId(int operatorId) {
        this.operatorId = operatorId;
    }

    public String getOperatorPhone() {
        return operatorPhone;
    }

    public void setOperatorPhone(String operatorPhone) {
        this.operatorPhone = operatorPhone;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public long getDatum() {
        return datum;
    }

    public void setDate(long datum) {
        this.datum = datum;
    }
}
