/*
 * Declares the client's calls for questions: loading one question or all of a subproject's,
 * storing, completing, locking, writing log entries, and reading answers, check lists, the log and
 * the case id.
 */
package de.zalronix.mediatrix.api.client;

import de.zalronix.mediatrix.data.Answer;
import de.zalronix.mediatrix.data.CheckList;
import de.zalronix.mediatrix.data.OperatorLogRecord;
import de.zalronix.mediatrix.data.Question;
import de.zalronix.mediatrix.data.Subproject;
import java.util.List;

/** Client API: Questions as the client reads, stores, locks and logs them. */
public interface ICQuestion {

    Question load(int questionId);

    Question load(int questionId, boolean full);

    List<Question> load(Subproject subproject);

    boolean store(Question question);

    boolean markCompleted(Question question);

    boolean setLock(Question question);

    boolean releaseLock(Question question);

    /** Writes an entry of the question's log. */
    boolean protocolLog(Question question, String text, int action);

    /**
     * Same as the three-argument form, but the caller supplies the entry's time.
     */
    boolean protocolLog(Question question, String text, int action, long time);

    boolean saveInLog(Question question);

    List<Answer> loadAnswers(Question question);

    List<CheckList> loadCheckList(Question question);

    List<OperatorLogRecord> loadQuestionLog(int questionId);

    /**
     * Gives the case only as an int id; ICCase.load turns that id into a Case.
     */
    int getCaseForQuestion(int questionId);
}
