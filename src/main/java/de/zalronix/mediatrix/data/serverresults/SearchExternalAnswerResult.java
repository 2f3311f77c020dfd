/*
 * Answer hit that also records the id of its question; equality still compares only class and id.
 */
package de.zalronix.mediatrix.data.serverresults;

/** Eine gefundene Antwort mit ihrer Frage. */
public class SearchExternalAnswerResult extends SearchExternalResult {
    private int questionId;

    private static final long serialVersionUID = 1L;

    public void setQuestionId(int questionId) {
        this.questionId = questionId;
    }

}
