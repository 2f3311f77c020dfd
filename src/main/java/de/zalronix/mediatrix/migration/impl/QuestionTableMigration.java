/*
 * Copies email attributes into the frage rows that reference them and fills outboxtime, in
 * batches. migrate counts the rows whose copy differs from the email row and stops there in
 * log-only mode. Otherwise it calls selectQuestions repeatedly, and each call updates a batch of
 * mismatching rows one by one. Updated rows stop matching the filter, so each call reaches further
 * rows, and the loop ends on a call that updates none. Every call uses the same select connection
 * and the same manually committed update connection.
 */
package de.zalronix.mediatrix.migration.impl;

import de.zalronix.base.Global;
import de.zalronix.base.MXProperties;
import de.zalronix.base.dbpooling.DBConnectionPoolFactory;
import de.zalronix.mediatrix.api.interfaces.IConnectionPool;
import de.zalronix.mediatrix.modules.tools.logger.Log;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.ParseException;
import org.apache.commons.dbutils.DbUtils;

/**
 * Migration Klasse für die Email- und Frage Attribute in der Frage Tabelle.
 * Migration zur Version 2.2 . 
 * Aktualisiert die outboxtime, email_date und email_typ der frage tabelle. 
 * 
 */

public class QuestionTableMigration extends
        AbstractStepableMigrationable {
    
    /**
     * Newest send time among undeleted answers with status erledigt or zwischenbescheid for one
     * question. With no such answer, MAX yields NULL, which getLong reads as 0.
     */
    private static final String SELECT_OUTBOXTIME = 
    "SELECT MAX(sendtime) AS emaildate "
    + "      FROM antwort "
    + "      WHERE frageid          =? "
    + "      AND (antwort.status    ='erledigt' " 
    + "      OR antwort.status      ='zwischenbescheid') " 
    + "      AND antwort.geloeschtam=0";
    
    /**
     * Columns copied by selectQuestions; servicecenter chooses how outboxtime is computed.
     */
    private static final String SELECT_SQL_SELECT_CLAUSE =   
      "SELECT frage.id AS questionid, "
    + "  frage.emailid, "
    + "  email.typ, email.emaildate, email.subject, "
    + "  email.sender, email.mid, email.headers, email.hasattach, "
    + "  email.groesse,  email.extra1, email.extra2, email.extra3, "
    + "  email.extra4, email.extra5, email.extra6, email.extra7, "
    + "  email.extra8, email.extra9, email.extra10, email.extra11, email.extra12, frage.servicecenter ";
    
    /**
     * Combined with the same FROM clause as the batch select, so the logged total counts the rows
     * the filter matches at that moment.
     */
    private static final String COUNT_SQL_SELECT_CLAUSE = "SELECT COUNT(*) "
            + " AS count ";

    /**
     * Selects questions whose copied email columns differ from the email row. A comparison with
     * NULL is never true, so NULL columns are checked separately (only where the email has a value,
     * else the row would be selected again after its update). email_headers is only checked
     * for NULL, so a changed header alone does not select a row.
     */
    private static final String SELECT_SQL_FROM_CLAUSE = 
      "FROM frage inner join email on emailid=email.id "
    + "WHERE frage.email_typ <> email.typ "
    + "OR frage.email_date <> email.emaildate "
    + "OR frage.email_subject <> email.subject "
    + "OR frage.email_sender <> email.sender "
    + "OR frage.email_mid <> email.mid "
    + "OR frage.email_hasattach <> email.hasattach "
    + "OR frage.email_groesse <> email.groesse "
    + "OR frage.email_extra1 <> email.extra1 "
    + "OR frage.email_extra2 <> email.extra2 "
    + "OR frage.email_extra3 <> email.extra3 "
    + "OR frage.email_extra4 <> email.extra4 "
    + "OR frage.email_extra5 <> email.extra5 "
    + "OR frage.email_extra6 <> email.extra6 "
    + "OR frage.email_extra7 <> email.extra7 "
    + "OR frage.email_extra8 <> email.extra8 "
    + "OR frage.email_extra9 <> email.extra9 "
    + "OR frage.email_extra10 <> email.extra10 "
    + "OR frage.email_extra11 <> email.extra11 "
    + "OR frage.email_extra12 <> email.extra12 "
    + "OR outboxtime is NULL "
    + "OR (email_subject IS NULL AND email.subject IS NOT NULL) "
    + "OR (email_sender IS NULL AND email.sender IS NOT NULL) "
    + "OR (email_headers IS NULL AND email.headers IS NOT NULL) ";

    /**
     * The 22 parameters are set by position in selectQuestions: 1 to 20 are email columns, 21 is
     * outboxtime and 22 is the question id.
     */
    private static final String UPDATE_SQL =
      "UPDATE frage SET "
    + "email_typ = ?, email_date = ?, email_subject = ?, email_sender = ?, "
    + "email_mid = ?, email_headers = ?, email_hasattach = ?, "
    + "email_groesse = ?, email_extra1 = ?, email_extra2 = ?, "
    + "email_extra3 = ?, email_extra4 = ?, email_extra5 = ?, "
    + "email_extra6 = ?, email_extra7 = ?, email_extra8 = ?, "
    + "email_extra9 = ?, email_extra10 = ?, email_extra11 = ?, "
    + "email_extra12 = ?, outboxtime = ? "  
       
    + "WHERE id = ?";
    
    /**
     * Declares the same option as the parent, but takes the name from QuestionTableMigration.class
     * instead of getClass(), which gives QuestionTableMigrationsteps for this class.
     */
    @Override
    public List<Option> getOptions() {
        List<Option> options = new ArrayList<Option>();
        OptionBuilder.withDescription("To update in increments above 1000");
        OptionBuilder.withLongOpt(QuestionTableMigration.class.getSimpleName() + "steps");        
        OptionBuilder.withArgName("count of steps as integer above 1000");
        OptionBuilder.hasArg();
        Option steps = OptionBuilder.create();
        options.add( steps);
        return options;
    }

    @Override
    public void preExecuteUpdate(CommandLine cli) throws ParseException {
        // Writes uselimit=1 into the global configuration before the parent parses the steps
        // option, also in log-only mode.
        Global.getConfig().setProperty("uselimit", "1");
        super.preExecuteUpdate(cli);
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public void migrate() throws Throwable {
        IConnectionPool pool = DBConnectionPoolFactory.getPool();
        Connection selectCon = null;
        Connection updateCon = null;
        try {            
            selectCon = pool.getCon();
            // Updates and commits run on their own connection with auto-commit off, apart from the
            // connection that holds the open select.
            updateCon = pool.getCon();
            updateCon.setAutoCommit(false);
            long count = this.countQuestions(selectCon);            
            Log.loginfo("Rows to update: " + count);
            // In log-only mode the method stops after logging the count; no row is changed, and
            // the finally block still returns both connections.
            if (isLogOnly()) { return; }
            Log.loginfo("Start updating");
            long processed = 0;
            int processedThisStep;
            do { 
                processedThisStep = this.selectQuestions(selectCon, updateCon, getSteps());
                processed += processedThisStep;
                // The running total is capped at count, which is taken once before the loop and
                // can be passed if rows change in the meantime. E.g. count 25000 with rounds of
                // 10000, 10000, 5000 and 0 rows logs 10000/25000, 20000/25000, 25000/25000, then
                // 25000/25000 again before the zero round ends the loop.
                if (processed > count) {
                    processed = count;
                }
                Log.loginfo("Updated " + processed + "/" + count);
            } while (processedThisStep > 0);
        }  finally {
            pool.releaseCon(selectCon);
            pool.releaseCon(updateCon);
        }
    }
    
    
    /**
     * Runs one batch: it selects mismatching rows by descending id, with the step size passed as
     * limit to MXProperties.limitSettings, and writes each row back with its email values and
     * computed outboxtime. Returns the number of rows updated.
     */
    private int selectQuestions(Connection selectCon, Connection updateCon, int limit) throws SQLException {
                
        int resultCounter = 0;
        PreparedStatement selectStatement = null;
        PreparedStatement updateStatement = null;
        ResultSet rs = null;
        // Prepared once per batch and rebound for each row; the finally block closes it.
        PreparedStatement outboxTimeStatement = getOutboxTimePs(selectCon);

        try {
            String sql = MXProperties.limitSettings(SELECT_SQL_SELECT_CLAUSE
                    + SELECT_SQL_FROM_CLAUSE
                    + " ORDER BY frage.id DESC",
                    limit);
            
            selectStatement = selectCon.prepareStatement(sql);
            updateStatement = updateCon.prepareStatement(UPDATE_SQL);
            rs = selectStatement.executeQuery();

            while (rs.next()) {
                // JDBC matches column labels without regard to case, so questionId finds the alias
                // questionid.
                int questionId = rs.getInt("questionId");
                
                // getInt and getLong turn SQL NULL into 0, so a NULL typ, mid, hasattach, groesse
                // or emaildate is written as 0; getString keeps NULL.
                updateStatement.setInt(1, rs.getInt("typ"));
                long emaildate = rs.getLong("emaildate");
                updateStatement.setLong(2, emaildate);
                updateStatement.setString(3, rs.getString("subject"));        
                updateStatement.setString(4, rs.getString("sender"));
                updateStatement.setInt(5, rs.getInt("mid"));
                updateStatement.setString(6, rs.getString("headers"));
                updateStatement.setInt(7, rs.getInt("hasattach"));
                updateStatement.setInt(8, rs.getInt("groesse"));
                updateStatement.setString(9, rs.getString("extra1"));
                updateStatement.setString(10, rs.getString("extra2"));
                updateStatement.setString(11, rs.getString("extra3"));
                updateStatement.setString(12, rs.getString("extra4"));
                updateStatement.setString(13, rs.getString("extra5"));
                updateStatement.setString(14, rs.getString("extra6"));
                updateStatement.setString(15, rs.getString("extra7"));
                updateStatement.setString(16, rs.getString("extra8"));
                updateStatement.setString(17, rs.getString("extra9"));
                updateStatement.setString(18, rs.getString("extra10"));
                updateStatement.setString(19, rs.getString("extra11"));
                updateStatement.setString(20, rs.getString("extra12"));
                boolean isServicecenter = rs.getBoolean("servicecenter");                                
                // Service-center questions take the email date as their outbox time; other
                // questions take the newest qualifying answer time, or 0 if there is none.
                long outboxTime = isServicecenter ? emaildate : getOutboxTime(outboxTimeStatement, questionId);
                updateStatement.setLong(21, outboxTime);
                updateStatement.setInt(22, questionId);
                
                updateStatement.executeUpdate();
                // Committing after each row keeps every finished row if a later one fails; those
                // rows no longer match the filter, so a new run goes on with the rest.
                updateCon.commit();
                resultCounter++;
            }
        } finally {
            DbUtils.closeQuietly(rs);
            DbUtils.closeQuietly(selectStatement);
            DbUtils.closeQuietly(updateStatement);
            DbUtils.closeQuietly(outboxTimeStatement);
        }
        return resultCounter;
    }

    /**
     * Counts with the shared FROM clause; the result stays 0 if the query returns no row.
     */
    private long countQuestions(Connection con) throws SQLException {
        PreparedStatement ps = null;
        ResultSet rs = null;
        long count = 0;
        try {
            ps = con.prepareStatement(COUNT_SQL_SELECT_CLAUSE + SELECT_SQL_FROM_CLAUSE);
            rs = ps.executeQuery();
            if (rs.next()) {
                count = rs.getLong("count");                
            } 
        } finally {
            DbUtils.closeQuietly(rs);
            DbUtils.closeQuietly(ps);
        }        
        return count;
    }

    /**
     * Binds the question id to the caller's statement and reads the maximum send time; the caller
     * closes the statement, and this method closes only its result set. A SQLException is logged
     * and rethrown as an unchecked IllegalStateException, which passes through migrate to the
     * starter's error handling.
     */
    private long getOutboxTime(PreparedStatement ps, int questionId ) {        
        ResultSet rs = null;
        try {            
            ps.setInt(1, questionId);
            rs = ps.executeQuery();
            if (!rs.next()) {
                return 0;
            } 

            return rs.getLong("emaildate") ;
        } catch (SQLException e) {
            Log.exception(e);
            throw new IllegalStateException(e);
        } finally {
            DbUtils.closeQuietly(rs);
        }

    }
    private PreparedStatement getOutboxTimePs(Connection con) throws SQLException{
        return con.prepareStatement(SELECT_OUTBOXTIME);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getInfo() {
        // Logged by the starter just before migrate runs.
        return "Migrates the question table to the 2.2 version. To go more into detail, it updates the columns outboxtime, email_date and email_typ of the frage - table.";
    }
    
}
