/*
 * Adds a sender project id to report configurations that lack one. After it resolves the
 * configuration directory and sets up logging, it picks one fallback project that has an active
 * konto. It then reads every reportelement configuration as Properties, sets email.from.project.id
 * to that fallback where the key is absent, and writes the changed blob back. All updates share
 * one connection with auto-commit off and are committed in the finally block.
 */
package de.zalronix.mediatrix.migration;

import de.zalronix.base.Global;
import de.zalronix.base.dbpooling.DBConnectionPoolFactory;
import de.zalronix.mediatrix.api.interfaces.IConnectionPool;
import de.zalronix.mediatrix.modules.tools.logger.Log;
import de.zalronix.mediatrix.modules.tools.logger.MediatrixLog;
import de.zalronix.mediatrix.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class ScheduledReports
{


	
	public static void main(String[] args)
	{

		String unitHomeValue;
		// Accepts "--config <path>" or no arguments; a path that names a file is reduced to its
		// parent directory before the config path is changed.
		if (args.length == 2 && args[0].equals("--config")){
			unitHomeValue = args[1];
		}else if (args.length == 0)
		{
			unitHomeValue = System.getProperty("user.home");
		}else{
			throw new IllegalArgumentException("Parameters must be --config <path to mediatrix.properties>");
		}

		File unitHomeFile = new File(unitHomeValue).getAbsoluteFile();
		// get the home directory of mediatrix
		if(unitHomeFile.isFile()){
			unitHomeFile = unitHomeFile.getParentFile();
		}
		String unitHome = unitHomeFile.getAbsolutePath();
		Global.changePathToConfig(unitHome);

		Utils.loadLogProperties();
		Log.init("ScheduledReports");
		Logger logger = Logger.getLogger(MediatrixLog.class);

		logger.setLevel(Level.INFO);

		IConnectionPool pool = DBConnectionPoolFactory.getPool();
		Connection con = null;
		try {
			con = pool.getCon();
			// With auto-commit off, every rewritten configuration is committed together in
			// finally, whether the loop finished or an exception was logged.
			con.setAutoCommit(false);
			// The fallback id is resolved once before the loop; if no project qualifies, the
			// SQLException skips every row.
			int backupId = getProjectId(con);
			PreparedStatement ps = con.prepareStatement("SELECT reportid, configuration FROM reportelement");
			ResultSet rs = ps.executeQuery();
			while(rs.next()) {
				Properties config = loadConfiguration(rs);
				// Only rows whose configuration lacked the key are written back; all other rows
				// are left untouched.
				if(insertMissingProjectId(config, backupId)) {
					Log.message("Insert missing project id in report " + rs.getInt("reportid"));
					storeConfiguration(con, rs.getInt("reportid"), config);
				}
			}
			rs.close();
			ps.close();
		} catch (Exception ex)
		{
			Log.exception(ex, true);
		} finally
		{
			try
			{
				if(con != null)
					con.commit();
			} catch (SQLException e)
			{
				Log.logerror(e);
			}
			pool.releaseCon(con);
		}
	}

	/**
	 * Returns the first positive id among projects that have a konto row with aktiv=1. The query
	 * has no ORDER BY, so which project is chosen follows the order in which the database returns
	 * rows. Zero rows, or only zero ids, raise an SQLException.
	 */
	private static int getProjectId(Connection con) throws SQLException
	{
		PreparedStatement ps = con.prepareStatement("SELECT projekt.id AS projectid FROM projekt, konto WHERE konto.projekt=projekt.id AND konto.aktiv=1 GROUP BY projekt.id");
		ResultSet rs = ps.executeQuery();
		int id = 0;

		while(rs.next()) {
			id = rs.getInt("projectid");
			if(id > 0)
				break;
		}

		if(id == 0)
			throw new SQLException("No project with an active account found!");

		Log.message("Set backup project id to " + id);

		rs.close();
		ps.close();
		return id;
	}

	/**
	 * Only a missing key counts; a key that is present with an empty value is left as is. The
	 * return value tells the caller whether the configuration changed and must be logged and
	 * stored.
	 */
	private static boolean insertMissingProjectId(Properties config, int backupId)
	{
		Object projectId = config.get("email.from.project.id");
		if(projectId == null) {
			config.put("email.from.project.id", Integer.toString(backupId));
			return true;
		}

		return false;
	}

	/**
	 * Parses the configuration blob with Properties.load, which reads the bytes as ISO 8859-1
	 * key=value lines.
	 */
	private static Properties loadConfiguration(ResultSet rs) throws SQLException, IOException
	{
		Properties prop = new Properties();
		byte[] conf = rs.getBytes("configuration");
		prop.load(new ByteArrayInputStream(conf));

		return prop;
	}

	private static void storeConfiguration(Connection con, int id, Properties prop)
			throws SQLException, IOException
	{
		// Properties.store writes a comment line and a timestamp line and lists keys in hash
		// order, so the stored text can change layout even for keys that were not touched.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		prop.store(baos, "");
		byte[] buffer = baos.toByteArray();

		IOUtils.closeQuietly(baos);

		PreparedStatement blobStmt = null;

		// The update matches the row with id 1 for the given reportid.
		blobStmt = con.prepareStatement("UPDATE reportelement SET configuration=? WHERE id=1 and reportid=" + id);
		blobStmt.setBytes(1, buffer);
		blobStmt.executeUpdate();
		blobStmt.close();
	}
}
