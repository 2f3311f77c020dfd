/*
 * Moves keyword filters out of titelfilter into keyword_filter. The rows with filtertype 3 are
 * read into KeywordFilter objects, batch-inserted into keyword_filter with their filter id,
 * begriff read as a numeric keyword id, and existing uuid, and then deleted from titelfilter. All
 * three steps run in one transaction, which is committed only if every step succeeds and is rolled
 * back otherwise.
 */
package de.zalronix.mediatrix.migration;

import data.KeywordFilter;

import de.zalronix.base.Global;
import de.zalronix.base.dbpooling.DBConnectionPoolFactory;
import de.zalronix.mediatrix.api.interfaces.IConnectionPool;
import de.zalronix.mediatrix.modules.tools.logger.Log;
import de.zalronix.mediatrix.modules.tools.logger.MediatrixLog;
import de.zalronix.mediatrix.util.Utils;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.dbutils.DbUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class SetKeywordFilter
{

	/**
	 * Copy the keywords filter from titelfilter to the table keyword_filter
	 * (columns uuid, filterid, keywordid).
	 * @param args
	 */
    public static void main(String[] args)
    {

        // Same argument rules as the other migration tools: "--config <path>" or nothing, with a
        // file path reduced to its directory.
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

        File unitHomeFile = new File(unitHomeValue).getAbsoluteFile();
        if (unitHomeFile.isFile())
        {
            unitHomeFile = unitHomeFile.getParentFile();
        }
        String unitHome = unitHomeFile.getAbsolutePath();

        Global.changePathToConfig(unitHome);

        Utils.loadLogProperties();

        Log.init("setKeywordFilter");
        Logger logger = Logger.getLogger(MediatrixLog.class);
        logger.setLevel(Level.INFO);

        IConnectionPool pool = DBConnectionPoolFactory.getPool();
        Connection con = null;
        // Set only after all three steps have returned, so the finally block can choose between
        // commit and rollback.
        boolean ok = false;

        try
        {
            con = pool.getCon();
            con.setAutoCommit(false);
            // Rows are read, copied and only then deleted. If the copy fails, the rollback leaves
            // titelfilter unchanged.
            List<KeywordFilter> list = getKeywordsFilter(con);
            storeKeywords(con, list);
            deleteOldData(con);
            ok = true;

        }
        catch (Exception ex)
        {
            Log.exception(ex, true);
        }
        finally
        {
            try
            {
                // A rollback on any failure undoes both the inserts and the deletion, so the move
                // never half-happens.
                if (ok)
                {
                    con.commit();
                }
                else if (con != null)
                {
                    con.rollback();
                }
            }
            catch (SQLException e)
            {
                Log.logerror(e);
            }
            if (con != null)
            {
                pool.releaseCon(con);
            }
        }
    }

    /**
     * delete all keywords from titel filter
     * @param con a usable connection
     * @throws SQLException
     */
    private static void deleteOldData(Connection con) throws SQLException
    {
    	Log.message("Delete old data  from  table `titelfilter'");
        PreparedStatement st = null;

        try
        {
            st = con.prepareStatement("delete from titelfilter where filtertype=3");
             st.executeUpdate();
        }
        finally
        {
            DbUtils.closeQuietly(st);
        }
    }

    /**
     * get all keywords from title filter
     * @param con a usable connection
     * @return a list with all keywords
     * @throws SQLException
     */
    private static List<KeywordFilter> getKeywordsFilter(Connection con) throws SQLException
    {
    	Log.message("Select data  for keywords from table `titelfilter'");
        PreparedStatement st = null;
        ResultSet rs = null;
        List<KeywordFilter> result = new ArrayList<KeywordFilter>();
        try
        {
            // Reads the uuid column by name below, so titelfilter must already have that column
            // for this query to succeed.
            st = con.prepareStatement("select * from titelfilter where filtertype=3");
            rs = st.executeQuery();

            while (rs.next())
            {
            	KeywordFilter filter = new KeywordFilter();
            	filter.setFilterid(rs.getInt("filter"));
            	// begriff must hold an integer in decimal form; any other text throws
            	// NumberFormatException, and main then rolls back everything.
            	filter.setKeywordid(new Integer(rs.getString("begriff")));
            	filter.setUuid(rs.getLong("uuid"));
            	result.add(filter);
            }
        }
        finally
        {
            DbUtils.closeQuietly(rs);
            DbUtils.closeQuietly(st);
        }
        return result;
    }

    /**
     * store the keywords  in new table keyword_filter
     * @param con
     * @param list
     * @throws SQLException
     */
    private static void storeKeywords(Connection con, List<KeywordFilter> list) throws SQLException
    {
    	Log.message("Insert data  in new table `keyword_filter'");
        PreparedStatement st = null;
        ResultSet rs = null;
        try
        {
            // Each keyword filter becomes one batched insert, sent in a single executeBatch call;
            // with an empty list the batch is empty.
            st = con.prepareStatement("INSERT into keyword_filter (uuid, filterid, keywordid) VALUES (?,?,?)");
            for (KeywordFilter keywordFilter : list)
            {
                st.setLong(1, keywordFilter.getUuid());
                st.setInt(2, keywordFilter.getFilterid());
                st.setInt(3,keywordFilter.getKeywordid());
                st.addBatch();
            }
            st.executeBatch();
        }
        finally
        {
            DbUtils.closeQuietly(rs);
            DbUtils.closeQuietly(st);
        }
    }
}
