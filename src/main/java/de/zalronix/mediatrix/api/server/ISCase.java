/*
 * Declares case operations over a caller-supplied JDBC Connection: loading and storing Case
 * objects, single-column updates, searches that return CaseInfo or Case lists, session-based
 * locking, deletion checks and hard deletion, and checklist and archive lookups. Every method
 * declares SQLException.
 */
package de.zalronix.mediatrix.api.server;

import de.zalronix.mediatrix.api.interfaces.popup.ISelection;
import de.zalronix.mediatrix.data.Case;
import de.zalronix.mediatrix.data.CaseInfo;
import de.zalronix.mediatrix.data.CheckList;
import de.zalronix.mediatrix.data.DeleteProcessData;
import de.zalronix.mediatrix.data.Question;
import de.zalronix.mediatrix.data.QuestionInfo;
import de.zalronix.mediatrix.data.search.CaseSearchParameters;
import de.zalronix.mediatrix.data.search.IdSearchParameters;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

/** Server API of ServerCase, as its callers use it. */
public interface ISCase {

    Case load(Connection con, int locId) throws SQLException;

    List<Question> loadQuestion(Connection con, int myCase) throws SQLException;

    boolean store(Connection con, Case myCase) throws SQLException;

    /**
     * The column is named by a String and the value passed as Object, so the compiler checks
     * neither the column name nor the value type against the table.
     */
    boolean updateCase(Connection con, int caseId, String column, Object value) throws SQLException;

    List<CaseInfo> loadSearchCaseInfo(Connection con, CaseSearchParameters parameters) throws SQLException;

    /**
     * Overload of the parameter-object search that takes title, comment and subproject ids
     * directly.
     */
    List<CaseInfo> loadSearchCaseInfo(Connection con, String title, String comment, List<Integer> listOfSubprojectIds) throws SQLException;

    List<Case> getCaseMonitored(Connection con, int tid) throws SQLException;

    List<Case> searchCase(Connection con, String title, String comment, List<Integer> listOfSubprojectIds) throws SQLException;

    /**
     * Both lock calls take the session id as a String and return a Case rather than a success
     * flag.
     */
    Case setLock(Connection con, Case myCase, String sessionid) throws SQLException;

    Case releaseLock(Connection con, Case myCase, String sessionid) throws SQLException;

    /**
     * The parameters arrive as an untyped List<Object>, so their count and order are not checked
     * by the compiler.
     */
    boolean canDeleteCase(Connection con, List<Object> param) throws SQLException;

    List<Case> getCasesByIdRange(Connection con, IdSearchParameters parameters) throws SQLException;

    List<QuestionInfo> loadCaseInfo(Connection con, int caseId) throws SQLException;

    List<CheckList> loadActiveCheckListsForCase(Connection con, int caseId) throws SQLException;

    List<CheckList> loadPossibleCheckListsForCase(Connection con, int caseId) throws SQLException;

    List<Integer> getCasesForSelection(Connection con, ISelection selection) throws SQLException;

    /**
     * Takes a DeleteProcessData and returns a DeleteProcessData.
     */
    DeleteProcessData hardDeleteCase(Connection con, DeleteProcessData delData) throws SQLException;

    List<Integer> getCaseIdsInArchive(Connection con, List<Integer> caseIds) throws SQLException;

    /**
     * Takes an id range as two ints together with an operator id and a list of responsibility ids.
     */
    List<Case> getCaseById(Connection con, int minId, int maxId, int operatorId, List<Integer> responsibilities) throws SQLException;
}
