/*
 * Sets the prio column of every teilprojekt row to 10. It uses the same configuration, logging and
 * pooled-connection setup as the other migration tools, and a failure is logged without being
 * rethrown.
 */
package de.zalronix.mediatrix.migration;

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

import org.apache.commons.dbutils.DbUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class SetNewPriority
{

    public static void main(final String[] args)
    {
        // Either "--config <path>" or no arguments, where the user's home directory is used. If
        // the path names a file, its parent directory is used instead.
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
            throw new IllegalArgumentException("Parameters must be --config <path to mediatrix.properties>");
        }

        File unitHomeFile = new File(unitHomeValue).getAbsoluteFile();
        if (unitHomeFile.isFile())
        {
            unitHomeFile = unitHomeFile.getParentFile();
        }
        String unitHome = unitHomeFile.getAbsolutePath();

        Global.changePathToConfig(unitHome);

        Utils.loadLogProperties();

        Log.init("SetNewPriority");
        Logger logger = Logger.getLogger(MediatrixLog.class);
        logger.setLevel(Level.INFO);

        IConnectionPool pool = DBConnectionPoolFactory.getPool();
        Connection con = null;

        try
        {
            con = pool.getCon();
            // Auto-commit is off, so the update persists only through the commits below.
            con.setAutoCommit(false);

            setNewPriority(con);

        }
        catch (Exception ex)
        {
            Log.exception(ex, true);
        }
        finally
        {
            if (con != null)
            {
                try
                {
                    // Runs even after an exception, so a successful update is committed again
                    // here, which has no further effect.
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
     * Set prio to 10 for each entry of table teilprojekt.
     * @param con
     * 
     * @throws SQLException
     * 			if any method fails
     */
    private static void setNewPriority(Connection con) throws SQLException
    {
        PreparedStatement setPriority = null;
        ResultSet rs = null;
        try
        {
            // The UPDATE has no WHERE clause and affects every row, deleted ones included.
            setPriority = con.prepareStatement("UPDATE teilprojekt SET prio=10");
            setPriority.executeUpdate();
            con.commit();
        }
        finally
        {
            DbUtils.closeQuietly(setPriority);
            DbUtils.closeQuietly(rs);
        }
    }
}
