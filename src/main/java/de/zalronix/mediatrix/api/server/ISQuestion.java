/*
 * Declares Question persistence over a caller-supplied Connection: loading by id, email id or
 * message id; loading answers and the operator log; several store overloads; keyword, forward,
 * completion and mail-input writes; single-column updates; status, escalation and external time
 * fields; and operations keyed by long extra1 or extra2 values. Every method declares
 * SQLException, and setWhitekey also declares LicensingException.
 */
package de.zalronix.mediatrix.api.server;

import de.zalronix.licensing.exception.LicensingException;
import de.zalronix.mediatrix.api.interfaces.IEmail;
import de.zalronix.mediatrix.data.Account;
import de.zalronix.mediatrix.data.Answer;
import de.zalronix.mediatrix.data.Case;
import de.zalronix.mediatrix.data.Email;
import de.zalronix.mediatrix.data.Filter;
import de.zalronix.mediatrix.data.OperatorLogRecord;
import de.zalronix.mediatrix.data.Question;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

/** Server API of ServerQuestion, as its callers use it. */
public interface ISQuestion {

    /**
     * Keyed by a long process id, while questions elsewhere use int ids.
     */
    boolean clearHoldByExtra1(Connection con, long processId) throws SQLException;

    Integer getCaseToQuestion(Connection con, int questionId) throws SQLException;

    /**
     * Takes a long document pool id and returns an int email id.
     */
    int getEmailIdByExtra1(Connection con, long documentPoolId) throws SQLException;

    /**
     * The two getMsgId overloads differ in the third and fourth arguments: String accountName with
     * externalWL here, int projectId with externalFW in the next overload. Subproject ids come as
     * an int array.
     */
    Question getMsgId(Connection con, String msgid, String email, String accountName, boolean externalWL, int[] subprojectIds) throws SQLException;

    Question getMsgId(Connection con, String msgid, String email, int projectId, boolean externalFW, int[] subprojectIds) throws SQLException;

    Question getServiceCenterMsgId(Connection con, String msgid, String email, int[] subprojectIds) throws SQLException;

    /**
     * Of the three load overloads, the one taking an int id returns a Question, while the Question
     * and Answer overloads return an Email.
     */
    Question load(Connection con, int locId, boolean full) throws SQLException;

    Email load(Connection con, Question email, boolean full) throws SQLException;

    Email load(Connection con, Answer email, boolean full) throws SQLException;

    List<Answer> loadAnswers(Connection con, int question, boolean full) throws SQLException;

    Question loadFromEmailid(Connection con, int locId, boolean full) throws SQLException;

    List<Integer> loadInternal(Connection con, int id) throws SQLException;

    List<OperatorLogRecord> loadQuestionLog(Connection con, int questionId) throws SQLException;

    /**
     * A separate loader from load with its full flag, taking only the id.
     */
    Question loadQuestionShort(Connection con, int id) throws SQLException;

    void resetStatusAnswer(Connection con, int questionId) throws SQLException;

    boolean setDeletedByExtra1(Connection con, long docPoolId) throws SQLException;

    boolean setDeletedByExtra2(Connection con, long processId) throws SQLException;

    void setEscalationStart(Connection con, int questionId, long currentTime) throws SQLException;

    /**
     * The only setter here that returns a long, whereas setEscalationStart returns void with the
     * same parameters.
     */
    long setExternalTime(Connection con, int questionId, long currentTime) throws SQLException;

    boolean setHoldByExtra1(Connection con, long processId) throws SQLException;

    void setWhitekey(Connection con, Question question) throws LicensingException, SQLException;

    /**
     * The three Question store overloads add, step by step, a daemon flag and then a long
     * currentTime.
     */
    boolean store(Connection con, Question question) throws SQLException;

    boolean store(Connection con, Question question, boolean daemon) throws SQLException;

    boolean store(Connection con, Question question, boolean daemon, long currentTime) throws SQLException;

    /**
     * Same signature as ISEmail.store, so one implementation can serve both interfaces.
     */
    boolean store(Connection con, IEmail email) throws SQLException;

    boolean storeAttachments(Connection con, IEmail email) throws SQLException;

    boolean storeForward(Connection con, Question question, int action) throws SQLException;

    boolean storeKeywords(Connection con, Question question) throws SQLException;

    /**
     * The second overload adds the autocomplete boolean after finalCode.
     */
    boolean storeMailComplete(Connection con, Question question, String finalCode) throws SQLException;

    boolean storeMailComplete(Connection con, Question question, String finalCode, boolean autocomplete) throws SQLException;

    /**
     * Takes the Account, the Filter and a long emaildate alongside the Question.
     */
    boolean storeMailInput(Connection con, Question question, Account account, Filter filter, long emaildate) throws SQLException;

    void storeQuestionCase(Connection con, Question question, Case ccase) throws SQLException;

    /**
     * Overload resolution uses the static type of the argument: updateQuestion(con, 5, "status",
     * "x") picks the String overload, while a String held in an Object variable picks this Object
     * overload.
     */
    boolean updateQuestion(Connection con, int questionId, String column, Object value) throws SQLException;

    boolean updateQuestion(Connection con, int questionId, String column, String value) throws SQLException;

    /**
     * Same signature as ISCommon.writeLog.
     */
    boolean writeLog(Connection con, int operatorid, int questionid, int answerid, int action, String parameter, boolean operator) throws SQLException;
}
