/*
 * Upgrades the two filter tables in place so that each row carries a random numeric uuid. It reads
 * the configuration location from the arguments, sets up logging and a pooled connection with
 * auto-commit off, then runs a fixed sequence: it collapses exact duplicate rows in titelfilter,
 * adds a uuid column to inhaltfilter and titelfilter where the column count shows it is missing,
 * and finally writes a fresh value into each row of both tables. Each step commits its own work,
 * so a failure part way leaves earlier steps in place. The connection is shared by all steps and
 * returned to the pool at the end.
 */
package de.zalronix.mediatrix.migration;

import de.zalronix.base.Global;
import de.zalronix.base.MXProperties;
import de.zalronix.base.dbpooling.DBConnectionPoolFactory;
import de.zalronix.mediatrix.api.interfaces.IConnectionPool;
import de.zalronix.mediatrix.modules.tools.logger.Log;
import de.zalronix.mediatrix.modules.tools.logger.MediatrixLog;
import de.zalronix.mediatrix.util.Utils;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.dbutils.DbUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class SetFiltersUuid
{

	/**
	 * Set uuid in the filter tables,
	 * adding a new column uuid if it is missing.
	 * @param args
	 */
    public static void main(String[] args)
    {

        // Accepts exactly "--config <path>" or no arguments at all; any other shape, including
        // "--config" without a value, ends in the exception below.
        String unitHomeValue;
        if (args.length == 2 && args[0].equals("--config"))
        {
            unitHomeValue = args[1];
        }
        else if (args.length == 0)
        {
            unitHomeValue = System.getProperty("user.home");
        }
        else
        {
            throw new IllegalArgumentException("Paramaters must be --config <path to mediatrix.properties>");
        }

        // The path may name either the properties file or its directory; a file is replaced by its
        // parent, so "/opt/unit/mediatrix.properties" becomes "/opt/unit".
        File unitHomeFile = new File(unitHomeValue).getAbsoluteFile();
        if (unitHomeFile.isFile())
        {
            unitHomeFile = unitHomeFile.getParentFile();
        }
        String unitHome = unitHomeFile.getAbsolutePath();

        // The configuration directory is set before the log properties are loaded and before the
        // connection pool is requested.
        Global.changePathToConfig(unitHome);

        Utils.loadLogProperties();

        Log.init("SetFiltersUuid");
        Logger logger = Logger.getLogger(MediatrixLog.class);
        logger.setLevel(Level.INFO);

        IConnectionPool pool = DBConnectionPoolFactory.getPool();
        Connection con = null;

        try
        {
            con = pool.getCon();
            // With auto-commit off, a step's statements persist only when that step calls commit;
            // whatever is still uncommitted at a failure can be rolled back.
            con.setAutoCommit(false);

            // Duplicates are removed first, because the later uuid updates match rows by value:
            // two identical rows would both be hit by each update and end with the same uuid.
            clearQuestionCase(con);
            checkColumnsAvailableContent(con);
            checkColumnsAvailableTitle(con);

            setUuidContentfilter(con);
            setUuidTitlefilter(con);

        }
        catch (Exception ex)
        {
            // The exception is logged and not rethrown, so the tool ends normally even after a
            // failed step.
            Log.exception(ex, true);
            if (con != null)
            {
                try
                {
                    con.rollback();
                }
                catch (SQLException e)
                {
                    Log.logerror(e);
                }
            }
        }
        finally
        {
            // After a logged exception the failing step's uncommitted work was rolled back, so
            // this commit keeps only what the earlier steps committed.
            if (con != null)
            {
                try
                {
                    con.commit();
                }
                catch (SQLException e)
                {
                    Log.logerror(e);
                }
                pool.releaseCon(con);
            }
        }
    }

    /**
     * Helper class for storing filter entries.
     */
    private static class TitelfilterEntry
    {
        /** filter id */
        int filter;
        /** begriff */
        String begriff;
        /** filter type */
        int filtertype;
    }

    /**
     * Clears question cases if some entry from the formal filter table exist twice.
     * 
     * @param con 
     * 			connection
     * @throws SQLException 
     * 			If an SQL error occured.
     */
    private static void clearQuestionCase(Connection con) throws SQLException
    {
        PreparedStatement stSelect = null;
        PreparedStatement stDelete = null;
        PreparedStatement stInsert = null;
        ResultSet rs = null;

        try
        {
            // Reads every row into memory to find the duplicates before anything is changed.
            stSelect = con.prepareStatement("select filter, begriff, filtertype from titelfilter");

            rs = stSelect.executeQuery();

            Set<String> allEntries = new HashSet<String>();
            Set<String> collected = new HashSet<String>();

            Collection<TitelfilterEntry> list = new ArrayList<TitelfilterEntry>();
            while (rs.next())
            {
                TitelfilterEntry tfe = new TitelfilterEntry();
                tfe.filter = rs.getInt("filter");
                tfe.begriff = rs.getString("begriff");
                tfe.filtertype = rs.getInt("filtertype");

                // The key joins the three columns with dashes, for example filter 5, begriff
                // "abc", type 1 gives "5-abc-1"; a null begriff shows up as the text "null".
                String check = tfe.filter + "-" + tfe.begriff + '-' + tfe.filtertype;
                // Only the second occurrence is collected; the first one stays in the set, and
                // later ones are skipped.
                if (allEntries.contains(check) && collected.add(check))
                {
                    list.add(tfe);
                }
                allEntries.add(check);
            }

            // The extra "IS NULL" branch lets a null begriff match its own row, since "begriff =
            // NULL" never matches in SQL; the same value is therefore bound to parameters 2 and 3.
            stDelete = con.prepareStatement("DELETE FROM titelfilter where filter=? AND (begriff = ? OR (begriff IS NULL AND ? IS NULL)) AND filtertype= ?");
            // Deleting by value removes every copy, and then one row is inserted per collected
            // entry. A row present two or more times therefore ends up present once.
            for (TitelfilterEntry tfe : list)
            {
                stDelete.setInt(1, tfe.filter);
                stDelete.setString(2, tfe.begriff);
                stDelete.setString(3, tfe.begriff);
                stDelete.setInt(4, tfe.filtertype);

                stDelete.executeUpdate();
            }

            // Inserts run only after all deletes, so each collected entry is written back exactly
            // once.
            stInsert = con.prepareStatement("INSERT into titelfilter (filter, begriff, filtertype) VALUES (?,?,?)");
            for (TitelfilterEntry tfe : list)
            {
                stInsert.setInt(1, tfe.filter);
                stInsert.setString(2, tfe.begriff);
                stInsert.setInt(3, tfe.filtertype);

                stInsert.executeUpdate();
            }

            // Commits the deduplication on its own, before any schema change is attempted.
            con.commit();

        }
        finally
        {
            DbUtils.closeQuietly(stSelect);
            DbUtils.closeQuietly(stDelete);
            DbUtils.closeQuietly(stInsert);
            DbUtils.closeQuietly(rs);
        }
    }

    /**
     * Ensure that the content filter table contains uuid column.
     * @param con
     * 			connecrion
     * @throws SQLException
     * 				if an SQL error occured.
     */
    private static void checkColumnsAvailableContent(Connection con) throws SQLException
    {
        Log.message("Creating new column for table `inhaltfilter'");
        // Only the result metadata is used; the query reveals how many columns the table has.
        PreparedStatement st = con.prepareStatement("SELECT * FROM inhaltfilter");
        ResultSet rs = st.executeQuery();
        ResultSetMetaData metaData = rs.getMetaData();
        int colCount = metaData.getColumnCount();
        // Any column count other than 3 is taken to mean the uuid column is absent; existing rows
        // get the default 0 until the uuid step fills them.
        if (colCount != 3)
        {
            Statement alterStatement = con.createStatement();
            // The column type depends on the database: BIGINT for MySQL and SQL Server,
            // NUMBER(20,0) for Oracle. On any other database no branch runs, but the empty
            // statement is still closed and the commit still runs.
            if (MXProperties.isMySql())
            {
                alterStatement.executeUpdate("ALTER TABLE inhaltfilter ADD uuid BIGINT NOT NULL DEFAULT 0");
            }
            else if (MXProperties.isMssql())
            {
                alterStatement.executeUpdate("ALTER TABLE inhaltfilter ADD uuid BIGINT NOT NULL DEFAULT 0");
            }
            else if (MXProperties.isOracle())
            {
                // Oracle expects the DEFAULT clause before NOT NULL.
                alterStatement.executeUpdate("ALTER TABLE inhaltfilter ADD uuid NUMBER(20,0) DEFAULT 0 NOT NULL");
            }
            alterStatement.close();
            con.commit();
        }
        rs.close();
        st.close();
    }

    /**
     * Ensure that the title filter table contains uuid column.
     * @param con
     * 			connecrion
     * @throws SQLException
     * 				if an SQL error occured.
     */
    private static void checkColumnsAvailableTitle(Connection con) throws SQLException
    {
        PreparedStatement st = con.prepareStatement("SELECT * FROM titelfilter");
        ResultSet rs = st.executeQuery();
        ResultSetMetaData metaData = rs.getMetaData();
        int colCount = metaData.getColumnCount();
        // For titelfilter the expected count with uuid is 4; any other count triggers the ALTER.
        if (colCount != 4)
        {
            Statement alterStatement = con.createStatement();
            if (MXProperties.isMySql())
            {
                alterStatement.executeUpdate("ALTER TABLE titelfilter ADD uuid BIGINT NOT NULL DEFAULT 0");
            }
            else if (MXProperties.isMssql())
            {
                alterStatement.executeUpdate("ALTER TABLE titelfilter ADD uuid BIGINT NOT NULL DEFAULT 0");
            }
            else if (MXProperties.isOracle())
            {
                alterStatement.executeUpdate("ALTER TABLE titelfilter ADD uuid NUMBER(20,0) DEFAULT 0 NOT NULL");
            }
            con.commit();
            alterStatement.close();
        }
        rs.close();
        st.close();
    }

    /**
     * Set unique id for each content filter entry.
     * @param con
     * 
     * @throws SQLException
     * 			if any method fails
     */
    private static void setUuidContentfilter(Connection con) throws SQLException
    {
        PreparedStatement st = null;
        PreparedStatement st1 = null;
        ResultSet rs = null;
        ResultSet rs1 = null;

        try
        {
            // The loop reads from this result set while the update statement below writes to the
            // same table.
            st = con.prepareStatement("select * from inhaltfilter");
            rs = st.executeQuery();

            // The comparison on begriff is made case-sensitive: BINARY on MySQL, a case-sensitive
            // collation on SQL Server. Rows whose begriff differs only in case are then updated
            // separately and get different values.
            if (MXProperties.isMySql())
            {
                st1 = con.prepareStatement("UPDATE inhaltfilter SET uuid=? WHERE filter=? AND begriff = binary ?");
            }
            else if (MXProperties.isMssql())
            {
                st1 = con.prepareStatement("UPDATE inhaltfilter SET uuid=? WHERE filter=? AND begriff COLLATE Latin1_General_CS_AS = ?");
            }
            else
            {
                //TODO check this for Oracle
                st1 = con.prepareStatement("UPDATE inhaltfilter SET uuid=? WHERE filter=? AND begriff=?");
            }

            while (rs.next())
            {
                // The most significant 64 bits of a random UUID make a random long that fits the
                // BIGINT and NUMBER(20,0) columns; it may be negative.
                st1.setLong(1, UUID.randomUUID().getMostSignificantBits());
                st1.setInt(2, rs.getInt("filter"));
                st1.setString(3, rs.getString("begriff"));
                st1.executeUpdate();
                // Every row update is committed at once.
                con.commit();
            }
        }
        finally
        {
            DbUtils.closeQuietly(st1);
            DbUtils.closeQuietly(rs);
            DbUtils.closeQuietly(st);
        }
    }

    /**
     * Set unique id for each title filter entry.
     * @param con
     * 
     * @throws SQLException
     * 			if any method fails
     */
    private static void setUuidTitlefilter(Connection con) throws SQLException
    {
        PreparedStatement st = null;
        PreparedStatement st1 = null;
        ResultSet rs = null;
        ResultSet rs1 = null;

        try
        {
            st = con.prepareStatement("select * from titelfilter");
            rs = st.executeQuery();

            if (MXProperties.isMySql())
            {
                st1 = con.prepareStatement("UPDATE titelfilter SET uuid=? WHERE filter=? AND begriff = BINARY ? AND filtertype=?");
            }
            else if (MXProperties.isMssql())
            {
                st1 = con.prepareStatement("UPDATE titelfilter SET uuid=? WHERE filter=? AND begriff COLLATE Latin1_General_CS_AS = ? AND filtertype=?");
            }
            else
            {
                // TODO check this for Oracle
                st1 = con.prepareStatement("UPDATE titelfilter SET uuid=? WHERE filter=? AND begriff=? AND filtertype=?");
            }

            // Each row is matched by filter, begriff and filtertype, the same three values that
            // the deduplication made unique.
            while (rs.next())
            {
                st1.setLong(1, UUID.randomUUID().getMostSignificantBits());
                st1.setInt(2, rs.getInt("filter"));
                st1.setString(3, rs.getString("begriff"));
                st1.setInt(4, rs.getInt("filtertype"));
                st1.executeUpdate();
            }
            // Unlike the content filter step, all title filter updates are committed together
            // after the loop.
            con.commit();
        }
        finally
        {
            DbUtils.closeQuietly(st1);
            DbUtils.closeQuietly(rs);
            DbUtils.closeQuietly(st);
        }
    }
}
