/*
 * Serializable holder for a mail's subject and body plus an answer text; all three start null and
 * are filled only through their setters.
 */
package de.zalronix.mediatrix.modules.ptme.client;

import java.io.Serializable;

/**
 * Betreff und Text einer Mail und der Text der Antwort darauf.
 */
public class PTMEEmail implements Serializable {

    private static final long serialVersionUID = 1L;

    private String subject;
    private String body;
    private String answerBody;

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setAnswerBody(String answerBody) {
        this.answerBody = answerBody;
    }
}
