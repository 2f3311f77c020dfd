/*
 * Declares server operations on answers: loading by id, by a Question or by an Answer, searching
 * by message id, and storing an answer, an e-mail or its attachments, each with the caller's
 * Connection and each able to throw SQLException.
 */
package de.zalronix.mediatrix.api.server;

import de.zalronix.mediatrix.api.interfaces.IEmail;
import de.zalronix.mediatrix.data.Answer;
import de.zalronix.mediatrix.data.Email;
import de.zalronix.mediatrix.data.Question;
import java.sql.Connection;
import java.sql.SQLException;

/** Server API of ServerAnswer, as its callers use it. */
public interface ISAnswer {

    Answer load(Connection con, int id, boolean full) throws SQLException;

    /**
     * These two overloads return an Email, not an Answer; the caller picks one by the static type
     * of the argument.
     */
    Email load(Connection con, Question email, boolean full) throws SQLException;

    Email load(Connection con, Answer email, boolean full) throws SQLException;

    /**
     * Takes the message id as a String, the full flag and an int array of subproject ids.
     */
    Answer searchMsgId(Connection con, String msgid, boolean full, int[] subprojectIds) throws SQLException;

    boolean store(Connection con, Answer answer) throws SQLException;

    boolean store(Connection con, IEmail email) throws SQLException;

    boolean storeAttachments(Connection con, IEmail email) throws SQLException;
}
