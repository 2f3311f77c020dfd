/*
 * Email subclass for a reply that adds the id of the question it answers and a header-check flag.
 */
package de.zalronix.mediatrix.data;

import de.zalronix.mediatrix.api.interfaces.IEmail;

/** Answer to a question. */
public class Answer extends Email {
    private static final long serialVersionUID = 1L;

    private int questionId;
    private boolean headerCheck;

    public int getQuestionId() {
        return questionId;
    }

    public void setQuestionId(int questionId) {
        this.questionId = questionId;
    }

    public boolean isHeaderCheck() {
        return headerCheck;
    }

    public void setHeaderCheck(boolean headerCheck) {
        this.headerCheck = headerCheck;
    }

    @Override
    public void copy(IEmail iface) {
        super.copy(iface);
        // The two extra fields come only from another Answer; with a plain Email source, this
        // object's questionId and headerCheck keep their current values.
        if (iface instanceof Answer) {
            questionId = ((Answer) iface).questionId;
            headerCheck = ((Answer) iface).headerCheck;
        }
    }
}
