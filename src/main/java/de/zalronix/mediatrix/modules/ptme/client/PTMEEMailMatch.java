/*
 * Serializable result item of a text match, holding the fixed id of a matched mail and a subject
 * that stays null until set.
 */
package de.zalronix.mediatrix.modules.ptme.client;

import java.io.Serializable;

/**
 * Eine zu einem Text passende Mail, mit Betreff.
 */
public class PTMEEMailMatch implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int emailid;
    private String subject;

    public PTMEEMailMatch(int emailid) {
        this.emailid = emailid;
    }

    public int getEmailid() {
        return emailid;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }
}
