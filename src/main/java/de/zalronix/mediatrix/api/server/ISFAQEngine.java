/*
 * Declares FAQ lookups: an answer by id, the questions for a given FAQAnswer, and two
 * getBestQuestions overloads that differ only in taking a String command or an int project id. All
 * results that hold several questions come back as arrays.
 */
package de.zalronix.mediatrix.api.server;

import de.zalronix.mediatrix.modules.askme.faq.FAQAnswer;
import de.zalronix.mediatrix.modules.askme.faq.FAQQuestion;
import java.sql.Connection;
import java.sql.SQLException;

/** Server API of ServerFAQEngine, as its callers use it. */
public interface ISFAQEngine {

    FAQAnswer getAnswer(Connection con, int answerid) throws SQLException;

    FAQQuestion[] getBestQuestions(Connection con, String cmd) throws SQLException;

    FAQQuestion[] getBestQuestions(Connection con, int projectid) throws SQLException;

    FAQQuestion[] getQuestions(Connection con, FAQAnswer answer) throws SQLException;
}
