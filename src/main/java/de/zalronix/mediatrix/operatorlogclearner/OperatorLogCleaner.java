/*
 * Finds rows in the mitarbeiterlog table that occur more than once with identical values in all
 * seven columns, and reduces each such group to a single row. The main method parses the command
 * line, points the configuration at the given properties file and calls clean. clean reads every
 * duplicate group into a list on one pooled connection and releases it. Unless log-only mode is
 * set, deleteAll then processes each group on a fresh pooled connection, where delete removes
 * every copy and insertOnce writes one copy back.
 */
package de.zalronix.mediatrix.operatorlogclearner;

import de.zalronix.base.Global;
import de.zalronix.base.dbpooling.DBConnectionPoolFactory;
import de.zalronix.base.tools.encoder.UTFCodec;
import de.zalronix.mediatrix.api.interfaces.IConnectionPool;
import de.zalronix.mediatrix.data.OperatorLogRecord;

import java.math.BigInteger;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;
import org.apache.commons.dbutils.DbUtils;

public class OperatorLogCleaner {

    /**
     * Each result row is one duplicate group: its seven column values plus "count", the number of
     * identical copies (always at least 2 because of HAVING).
     */
    private final static String selectDuplicatedOperatorLogEntries =
        "SELECT count(*) AS count,"
        + "mitarbeiterid,"
        + "    frageid,"
        + "    antwortid,"
        + "    aktion,"
        + "    parameter,"
        + "    zeit,"
        + "    oper FROM mitarbeiterlog GROUP BY mitarbeiterid,"
        + "    frageid,"
        + "    antwortid,"
        + "    aktion,"
        + "    parameter,"
        + "    zeit,"
        + "    oper   HAVING COUNT(*) > 1";
    /**
     * Matches every copy of a group, so running it alone would leave no row at all; insertOnce
     * restores one copy afterwards.
     */
    private final static String deleteStmt =
        "DELETE FROM mitarbeiterlog WHERE mitarbeiterid=?"
        + " AND frageid=?"
        + " AND antwortid=?"
        + " AND aktion=?"
        + " AND parameter=?"
        + " AND zeit=?"
        + " AND oper=?";
    private final static String insertStmt =
        "INSERT INTO mitarbeiterlog "
        + " ("
        + "    mitarbeiterid,"
        + "    frageid,"
        + "    antwortid,"
        + "    aktion,"
        + "    parameter,"
        + "    zeit,"
        + "    oper"
        + "  )"
        + "  VALUES"
        + "  (?,?,?,?,?,?,?)";

    public static void main(String[] args) throws SQLException {
        Options options = createOptions();
        try {
            CommandLineParser parser = new PosixParser();
            CommandLine cl = parser.parse(options, args);
            if (cl.hasOption("config")) {
                // The option value is a file path, and stripping the file name leaves its
                // directory, e.g. "/etc/app/mediatrix.properties" becomes "/etc/app/". replaceAll
                // treats the text as a regular expression.
                Global.changePathToConfig(cl.getOptionValue('c').replaceAll("mediatrix.properties", ""));
                OperatorLogCleaner cleaner = new OperatorLogCleaner();
                boolean logOnly = cl.hasOption('L');
                BigInteger count = cleaner.clean(logOnly);
                // The printed number is the sum of all group sizes returned by clean, not the
                // number of groups.
                if (!logOnly) {
                    System.out.println(count.toString() + " tupel deleted");
                } else {
                    System.out.println("No tupel deleted, turn the logonly mode off.");
                }
            }
        } catch (ParseException e) {
            // A missing required --config option also ends up here, since commons-cli reports it
            // as a ParseException subclass.
            printHelp(options);
        }
    }

    private static void printHelp(Options options) {
        HelpFormatter form = new HelpFormatter();
        form.printHelp("startup.jar ! " + OperatorLogCleaner.class.getName() + " <options>", options);
    }

    private static Options createOptions() {
        Options options = new Options();

        // OptionBuilder keeps its settings in static state until create is called, so these calls
        // must directly precede create('c') and must not interleave with building another option.
        OptionBuilder.isRequired();
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("/path/to/mediatrix.properties");
        OptionBuilder.withDescription("Use your mediatrix.properties");
        OptionBuilder.withLongOpt("config");
        Option config = OptionBuilder.create('c');

        // Without hasArg, -L is a plain flag that main only tests for presence.
        OptionBuilder.withDescription("Enable log only mode");
        OptionBuilder.withLongOpt("logonly");
        Option log = OptionBuilder.create('L');
        options.addOption(log);


        options.addOption(config);

        return options;
    }

    public final BigInteger clean(boolean logOnly) throws SQLException {
        IConnectionPool pool = DBConnectionPoolFactory.getPool();
        Connection con = null;
        PreparedStatement queryPstmt = null;
        ResultSet queryRs = null;
        // Sums the copy counts of all groups, e.g. one group of 3 and one of 2 give 5.
        BigInteger count = BigInteger.ZERO;
        LinkedList<OperatorLogRecord> logRecordsTodelete = new LinkedList<OperatorLogRecord>();
        try {
            con = pool.getCon();
            con.setAutoCommit(false);
            queryPstmt = con.prepareStatement(selectDuplicatedOperatorLogEntries);
            queryRs = queryPstmt.executeQuery();
            while (queryRs.next()) {
                int operatorId = queryRs.getInt("mitarbeiterid");
                int questionId = queryRs.getInt("frageid");
                int answerId = queryRs.getInt("antwortid");
                int action = queryRs.getInt("aktion");
                // The parameter is decoded here, and delete and insertOnce encode it again before
                // binding it.
                String parameter = UTFCodec.decode(queryRs.getString("parameter"));
                long timestamp = queryRs.getLong("zeit");
                int oper = queryRs.getInt("oper");
                long tupelCount = queryRs.getLong("count");
                // Only one record per group is kept; the number of copies lives only in count.
                logRecordsTodelete.add(new OperatorLogRecord(operatorId, questionId, answerId, action, parameter, timestamp, oper));
                count = count.add(BigInteger.valueOf(tupelCount));
            }
        } finally {
            DbUtils.closeQuietly(queryRs);
            DbUtils.closeQuietly(queryPstmt);
            pool.releaseCon(con);
        }
        System.out.println("Found " + count.toString() + " duplicates");
        if (!logOnly) {
            deleteAll(logRecordsTodelete);
        }
        return count;
    }

    /**
     * Each record gets its own pooled connection and its own commit. If one record fails, the
     * exception stops the loop, and records already handled stay committed.
     */
    private final void deleteAll(final List<OperatorLogRecord> recordsToDelete) throws SQLException {
        for (OperatorLogRecord operatorLogRecord : recordsToDelete) {
            IConnectionPool pool = DBConnectionPoolFactory.getPool();
            Connection con = null;
            try {
                con = pool.getCon();
                // Auto-commit is turned off so the delete and the re-insert in delete are
                // committed together by its explicit commit.
                con.setAutoCommit(false);
                delete(con, operatorLogRecord);
            } finally {
                pool.releaseCon(con);
            }
        }
    }

    private final void insertOnce(final Connection con, final OperatorLogRecord record) throws SQLException {

        PreparedStatement stmt = null;
        try {
            stmt = con.prepareStatement(insertStmt);
            stmt.setInt(1, record.getOperatorId());
            stmt.setInt(2, record.getQuestionId());
            stmt.setInt(3, record.getAnswerId());
            stmt.setInt(4, record.getAction());
            stmt.setString(5, UTFCodec.encode(record.getParameter()));
            stmt.setLong(6, record.getTime());
            // The boolean oper flag is stored as 1 or 0, the same encoding delete uses to match
            // rows.
            stmt.setInt(7, (record.getOper() ? 1 : 0));
            stmt.executeUpdate();
        } finally {
            DbUtils.closeQuietly(stmt);
        }
    }

    /**
     * Removes all copies of the given record and inserts it again once, in one transaction.
     */
    private final int delete(Connection con, OperatorLogRecord record) throws SQLException {
        PreparedStatement deletePstmt = null;
        // The savepoint is taken before the DELETE. If the DELETE or the following insert throws,
        // rolling back to it undoes both, so a group is never left with no row.
        Savepoint savepoint = con.setSavepoint();
        try {
            System.out.println("Deleting tupel with operatorId=" + record.getOperatorId() + ", questionId=" + record.getQuestionId() + ", answerId=" + record.getAnswerId() + ", action=" + record.getAction() + ", parameter=" + record.getParameter() + ", timestamp=" + record.getTime());
            deletePstmt = con.prepareStatement(deleteStmt);
            deletePstmt.setInt(1, record.getOperatorId());
            deletePstmt.setInt(2, record.getQuestionId());
            deletePstmt.setInt(3, record.getAnswerId());
            deletePstmt.setInt(4, record.getAction());
            deletePstmt.setString(5, UTFCodec.encode(record.getParameter()));
            deletePstmt.setLong(6, record.getTime());
            deletePstmt.setInt(7, (record.getOper() ? 1 : 0));
            // The affected row count is not checked. A group that no longer matches still gets one
            // row inserted.
            deletePstmt.executeUpdate();
            insertOnce(con, record);
            con.commit();
            return 1;
        } catch (SQLException e) {
            // The exception is rethrown after the rollback, which ends deleteAll's loop.
            con.rollback(savepoint);
            throw e;
        } finally {
            DbUtils.closeQuietly(deletePstmt);
        }
    }
}
