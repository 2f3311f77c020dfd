/*
 * Declares question lookups for an Operator, filtered by subproject, language and document type
 * ids, with the languages and document types given both as integer lists and as preformatted
 * Strings. It also covers counting candidates and checking a list of found question ids.
 */
package de.zalronix.mediatrix.api.server;

import de.zalronix.mediatrix.data.Operator;
import de.zalronix.mediatrix.data.Question;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

/** Server API of ServerProcessing, as its callers use it. */
public interface ISProcessing {

    /**
     * Takes the found question ids and an operator id and returns a single int.
     */
    int checkQuestionId(Connection con, List<Integer> foundFragen, int operatorId) throws SQLException;

    /**
     * Languages and document types arrive twice, as the lists sprachen and doctypen and as
     * languagesStr and doctypesStr, so callers pass both forms; rolle is a String.
     */
    Question findRequeuedQuestion(Connection con, int id, Operator op, List<Integer> sprachen, List<Integer> doctypen, String rolle, String subprojectIds, String languagesStr, String doctypesStr, int queueCount, boolean prefetchMode) throws SQLException;

    Question findTopPriorityQuestion(Connection con, int id, Operator op, List<Integer> sprachen, List<Integer> doctypen, String subprojectIds, String languagesStr, String doctypesStr, int queueCount, boolean prefetchMode) throws SQLException;

    /**
     * Takes only the String forms of the subproject, language and document type filters, with no
     * Operator.
     */
    int getCount(Connection con, int id, String subprojectIds, String languagesStr, String doctypesStr) throws SQLException;

    /**
     * Neither getNextQuestionDefaultClassic overload declares a checked exception, unlike the
     * other four methods.
     */
    Question getNextQuestionDefaultClassic(Connection con, int id, Operator op, String subprojectIds, List<Integer> sprachen, List<Integer> doctypen, int notificationOption, int notificationCustomerId, long notificationQuestionDate, String rolle, boolean prefetchMode);

    /**
     * Differs from the previous overload only by the extra String addSQL before prefetchMode.
     */
    Question getNextQuestionDefaultClassic(Connection con, int id, Operator op, String subprojectIds, List<Integer> sprachen, List<Integer> doctypen, int notificationOption, int notificationCustomerId, long notificationQuestionDate, String rolle, String addSQL, boolean prefetchMode);
}
