/*
 * Carries a question that an operator has put on personal requeue: the question id, the requeue
 * date as a long, subject, body and comment text, and the customer's name and first name. Every
 * field only has a setter and starts as 0 or null.
 */
package de.zalronix.mediatrix.data;

import java.io.Serializable;

/** Persönliche Wiedervorlage einer Frage. */
public class PersonalRequeueInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private int questionId;
    private long requeueDate;
    private String subject;
    private String body;
    private String comment;
    private String customerName;
    private String customerFirstname;

    public void setQuestionId(int questionId) {
        this.questionId = questionId;
    }

    public void setRequeueDate(long requeueDate) {
        this.requeueDate = requeueDate;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public void setCustomerFirstname(String customerFirstname) {
        this.customerFirstname = customerFirstname;
    }

}
