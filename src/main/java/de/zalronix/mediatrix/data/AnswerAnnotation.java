/*
 * Serializable record of one operator note on a case: author name and id, time, text, plus an id
 * and flags for changed and customer visibility.
 */
package de.zalronix.mediatrix.data;

import java.io.Serializable;

/** Annotation of an operator to a case. */
public class AnswerAnnotation implements Serializable {
    private static final long serialVersionUID = 1L;

    private String comment;
    private long date;
    private int id;
    private int operatorId;
    private boolean changed;
    private boolean customerVisible;

    private String operatorName;

    /**
     * Only this constructor sets author, time and text, since no setters exist for them; id,
     * changed and customerVisible start at 0 and false and are set afterwards.
     */
    public AnswerAnnotation(String operatorName, int operatorId, long date, String comment) {
        this.operatorName = operatorName;
        this.operatorId = operatorId;
        this.date = date;
        this.comment = comment;
    }

    public String getComment() {
        return comment;
    }

    /**
     * The date is a long exactly as the caller passed it; this class does not interpret it.
     */
    public long getDate() {
        return date;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getOperatorId() {
        return operatorId;
    }

    public boolean isChanged() {
        return changed;
    }

    public void setChanged(boolean changed) {
        this.changed = changed;
    }

    public boolean isCustomerVisible() {
        return customerVisible;
    }

    public void setCustomerVisible(boolean customerVisible) {
        this.customerVisible = customerVisible;
    }
}
