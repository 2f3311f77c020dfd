/*
 * Brings the vorgang.hasquestions and frage.hasanswers flags in line with the rows actually
 * present in frage and antwort. migrate takes one pooled connection, turns auto-commit off and
 * runs the case pass and then the question pass on it. Each pass selects the ids whose stored flag
 * disagrees with the join, or is NULL, into an id-to-flag map and logs the count. Unless
 * isLogOnly() is set, it then drains that map in batches of getSteps() rows and commits after
 * every single update. The map is the only state that a pass's select, batch and loop methods
 * share.
 */
package de.zalronix.mediatrix.migration.impl;

import de.zalronix.base.dbpooling.DBConnectionPoolFactory;
import de.zalronix.mediatrix.api.interfaces.IConnectionPool;
import de.zalronix.mediatrix.modules.tools.logger.Log;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.commons.dbutils.DbUtils;

public class UpdateTableCaseAndQuestionRelationFields extends AbstractStepableMigrationable {

    private static final String UPDATE_CASES_SQL = "UPDATE vorgang" +
                                                   " SET vorgang.hasquestions=?" +
                                                   " WHERE vorgang.id=?";
    private static final String UPDATE_QUESTIONS_SQL = "UPDATE frage" +
                                                       " SET frage.hasanswers=?" +
                                                       " WHERE frage.id=?";
    /**
     * The LEFT JOIN yields one row per question, so case 7 with questions 3 and 4 returns (7,1)
     * twice, while a case with no question returns one row with flag 0. Only rows whose computed
     * flag differs from the stored one, or whose stored flag is NULL, are selected.
     */
    private static final String SELECT_CASES_SQL = "SELECT vorgang.id AS caseid," +
                                                   " CASE WHEN frage.id IS NOT NULL THEN 1 ELSE 0 END AS hasquestions" +
                                                   " FROM vorgang" +
                                                   " LEFT JOIN frage" +
                                                   " ON vorgang.id=vorgangid" +
                                                   " WHERE (frage.id IS NULL AND hasquestions = 1)" +
                                                   " OR (frage.id IS NOT NULL AND hasquestions=0)" +
                                                   " OR hasquestions IS NULL" +
                                                   " ORDER BY vorgang.id DESC";
    /**
     * Same shape as the case query: one row per answer, flag 1 when an answer joins and 0 when
     * none does.
     */
    private static final String SELECT_QUESTIONS_SQL = "SELECT frage.id AS questionid," +
                                                       " CASE WHEN antwort.id IS NOT NULL THEN 1 ELSE 0 END AS hasanswers" +
                                                       " FROM frage" +
                                                       " LEFT OUTER JOIN antwort" +
                                                       " ON frage.id = antwort.frageid" +
                                                       " WHERE (antwort.id IS NULL AND hasanswers = 1)" +
                                                       " OR (antwort.id IS NOT NULL AND hasanswers=0)" +
                                                       " OR hasanswers IS NULL" +
                                                       " ORDER BY frage.id DESC";

    @Override
    public void migrate() throws Throwable {
        IConnectionPool pool = DBConnectionPoolFactory.getPool();
        Connection con = null;
        try {
            con = pool.getCon();
            // With auto-commit off, the explicit commit after each row is the unit of work, so a
            // failure leaves at most the row in flight uncommitted.
            con.setAutoCommit(false);
            // Cases run first; an exception here skips the question pass entirely.
            updateCaseTable(con);
            updateQuestionTable(con);
        } finally {
            // Runs even when a pass throws, so the connection always goes back to the pool.
            pool.releaseCon(con);
        }
    }

    private void updateQuestionTable(Connection con) throws SQLException {
        Map<Integer, Boolean> questionIdToHasAnswers = selectQuestions(con);
        int toDo = questionIdToHasAnswers.size();
        Log.loginfo(toDo +" rows of table frage need an update!");
        // In log-only mode the count is reported and no row is written.
        if (isLogOnly())
            return;

        Log.loginfo("Starting update now. Proceeding in "+ getSteps() +" steps");
        // Each call removes up to getSteps() entries, e.g. 250 rows with 100 steps gives calls
        // leaving 150, 50 and 0 remaining.
        do {
            updateQuestions(con, questionIdToHasAnswers);
            Log.loginfo("Rows remaining: "+ questionIdToHasAnswers.size());
        } while (! questionIdToHasAnswers.isEmpty());

        Log.loginfo("Done with updating of table frage");
    }

    /**
     * Writes at most getSteps() rows per call, committing each row and then dropping it from the
     * map. On a SQLException the entry stays, and the exception is passed on to the caller.
     */
    private void updateQuestions(Connection con, Map<Integer, Boolean> questionIdToHasAnswers) throws SQLException {
        PreparedStatement ps = null;
        int counter = 0;
        try {
            ps = con.prepareStatement(UPDATE_QUESTIONS_SQL);

            Iterator<Entry<Integer, Boolean>> i = questionIdToHasAnswers.entrySet().iterator();
            // The counter caps this call at getSteps() rows; the caller's loop handles the rest.
            while (i.hasNext() && (counter != getSteps())) {
                Entry<Integer, Boolean> entry = i.next();
                Integer questionId = entry.getKey();
                Boolean hasAnswers = entry.getValue();

                ps.setBoolean(1, hasAnswers);
                ps.setInt(2, questionId);
                ps.executeUpdate();
                counter++;
                // Committing before i.remove() means an entry leaves the map only after its row is
                // committed.
                con.commit();
                i.remove();
            }
        } catch(SQLException e) {
            Log.exception(e);
            throw e;
        } finally {
            DbUtils.closeQuietly(ps);
        }
    }

    private Map<Integer, Boolean> selectQuestions(Connection con) throws SQLException {
        Map<Integer, Boolean> questionIdToHasAnswer = new HashMap<>();

        PreparedStatement ps = null;
        ResultSet rs = null;

        try {
            ps = con.prepareStatement(SELECT_QUESTIONS_SQL);
            rs = ps.executeQuery();

            while (rs.next()) {
                // getBoolean turns the CASE result 1 or 0 into true or false; the id key means
                // repeated join rows for one question collapse into a single entry.
                questionIdToHasAnswer.put(rs.getInt("questionid"), rs.getBoolean("hasAnswers"));
            }
        } finally {
            DbUtils.closeQuietly(rs);
            DbUtils.closeQuietly(ps);
        }

        return questionIdToHasAnswer;
    }

    private void updateCaseTable(Connection con) throws SQLException {
        Map<Integer, Boolean> caseIdToQuestionId = selectCases(con);
        int toDo = caseIdToQuestionId.size();
        Log.loginfo(toDo +" rows of table vorgang need an update!");
        if (isLogOnly())
            return;

        Log.loginfo("Starting update now. Proceeding in "+ getSteps() +" steps");
        do {
            updateCases(con, caseIdToQuestionId);
            Log.loginfo("Rows remaining: "+ caseIdToQuestionId.size());
        } while (! caseIdToQuestionId.isEmpty());

        Log.loginfo("Done with updating of table vorgang");
    }

    /**
     * Batches exactly like updateQuestions, but sets a savepoint first and rolls the connection
     * back before rethrowing a SQLException; the entry that failed stays in the map.
     */
    private void updateCases(Connection con, Map<Integer, Boolean> caseIdToHasQuestion) throws SQLException {
        Savepoint sp = null;
        PreparedStatement ps = null;
        int counter = 0;
        try {
            sp = con.setSavepoint("updateCases");
            ps = con.prepareStatement(UPDATE_CASES_SQL);

            Iterator<Entry<Integer, Boolean>> i = caseIdToHasQuestion.entrySet().iterator();
            while (i.hasNext() && (counter != getSteps())) {
                Entry<Integer, Boolean> entry = i.next();
                Integer caseId = entry.getKey();
                Boolean hasQuestions = entry.getValue();

                ps.setBoolean(1, hasQuestions);
                ps.setInt(2, caseId);
                ps.executeUpdate();
                con.commit();
                counter++;
                i.remove();
            }
        } catch(SQLException e) {
            if (sp != null) {
                // Earlier rows in this batch were already committed, so the rollback only undoes
                // the uncommitted update that was in flight.
                con.rollback();
            }
            Log.exception(e);
            throw e;
        } finally {
            DbUtils.closeQuietly(ps);
        }
    }

    private Map<Integer, Boolean> selectCases(Connection con) throws SQLException {
        Map<Integer, Boolean> caseIdToHasQuestion = new HashMap<>();

        PreparedStatement ps = null;
        ResultSet rs = null;

        try {
            ps = con.prepareStatement(SELECT_CASES_SQL);
            rs = ps.executeQuery();

            while (rs.next()) {
                // A case with several questions appears once per question; each put writes the
                // same true value, so the map ends up with one entry per case id.
                caseIdToHasQuestion.put(rs.getInt("caseid"), rs.getBoolean("hasquestions"));
            }
        } finally {
            DbUtils.closeQuietly(rs);
            DbUtils.closeQuietly(ps);
        }

        return caseIdToHasQuestion;
    }

    @Override
    public String getInfo() {
        // Describes the migration; it names the two flag columns that migrate rewrites.
        return "Migrates the frage-table and the vorgang-table to get faster search results."+
        		" Updates the frage.hasanswers and vorgang.hasquestions fields.";
    }

}
