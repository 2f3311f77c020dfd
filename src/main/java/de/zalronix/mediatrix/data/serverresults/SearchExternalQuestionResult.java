/*
 * Question hit with no fields of its own; its second constructor fills id, case, subject and date
 * through the base setters.
 */
package de.zalronix.mediatrix.data.serverresults;

/** Eine gefundene Frage. */
public class SearchExternalQuestionResult extends SearchExternalResult {

    private static final long serialVersionUID = 1L;

    public SearchExternalQuestionResult() {
    }

    public SearchExternalQuestionResult(int id, int caseId, String subject, long date) {
        setId(id);
        setCaseId(caseId);
        setSubject(subject);
        setDate(date);
    }
}
