/*
 * Serializable search hit whose identity is its id alone: two hits are equal when they have the
 * same concrete class and id, whatever their case, subject or date.
 */
package de.zalronix.mediatrix.data.serverresults;

import java.io.Serializable;

/** Ein Treffer der externen Suche: Id, Vorgang, Betreff und Datum. */
public class SearchExternalResult implements Serializable {
    private static final long serialVersionUID = 1L;
    private int id;
    private int caseId;
    private String subject;
    private long date;

    @Override
    public boolean equals(Object obj) {
        // The exact class check keeps an answer hit and a question hit with the same id apart, and
        // hashCode returns that same id.
        return obj != null && obj.getClass() == getClass() && ((SearchExternalResult) obj).id == id;
    }

    @Override
    public int hashCode() {
        return id;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setCaseId(int caseId) {
        this.caseId = caseId;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setDate(long date) {
        this.date = date;
    }

}
