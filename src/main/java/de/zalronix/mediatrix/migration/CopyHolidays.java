/*
 * Command-line migration that fills the holiday column of the feiertage table from its feiertag
 * date column. main resolves the config folder from --config or the user home, points Global at it
 * and sets up logging. It then takes a pooled connection with auto-commit off and runs
 * copyHolidays only when isMigrated finds no positive holiday value. On an exception it rolls
 * back, and the finally block then commits and returns the connection to the pool.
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
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.dbutils.DbUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

//migrationsprozess für feiertage
public class CopyHolidays {

	// migrationsprozess starten
	public static void main(String[] args) {
		final String unitHomeValue;
		// Only exactly "--config <path>" or no arguments are accepted; a path to the properties
		// file itself is reduced to its folder below.
		if (args.length == 2 && args[0].equals("--config"))
			unitHomeValue = args[1];
		else if (args.length == 0)
			unitHomeValue = System.getProperty("user.home");
		else
			throw new IllegalArgumentException("Parameters must be --config <path to mediatrix.properties>");
		File unitHomeFile = new File(unitHomeValue).getAbsoluteFile();
		if (unitHomeFile.isFile())
			unitHomeFile = unitHomeFile.getParentFile();

		final String unitHome = unitHomeFile.getAbsolutePath();
		Global.changePathToConfig(unitHome);

		Utils.loadLogProperties();
		Log.init("CopyHolidays");
		Logger logger = Logger.getLogger(MediatrixLog.class);
		// INFO level is set on the MediatrixLog logger after Log.init has configured logging.
		logger.setLevel(Level.INFO);
		
		IConnectionPool pool = DBConnectionPoolFactory.getPool();
		Connection con = null;
		try {
			con = pool.getCon();
			// Auto-commit is off so that all row updates stay in one transaction until
			// copyHolidays commits.
			con.setAutoCommit(false);

			// ist feiertage-tabelle migriert?
			//wenn nicht, feiertage migrieren
			if (!isMigrated(con))
				copyHolidays(con);

		} catch (Exception ex) {
			Log.exception(ex, true);
			if (con != null) {
				try {
					con.rollback();
				} catch (SQLException e) {
					Log.logerror(e);
				}
			}
		} finally {
			if (con != null) {
				try {
					con.commit();
				} catch (SQLException e) {
					Log.logerror(e);
				}
				pool.releaseCon(con);
			}
		}
	}

	//feiertag eines teilprojekts
	private static class Feiertag {
		int subProjectID;
		Date holiday;
	}
	
	//ist es migriert?
	private static boolean isMigrated(final Connection con) throws SQLException {
		ResultSet rs = null;
		PreparedStatement getHolidays = null;
		boolean isMigrated = false;

		try {
			getHolidays = con.prepareStatement("SELECT holiday FROM feiertage ORDER BY holiday DESC");
			rs = getHolidays.executeQuery();
			
			while (rs.next()) {
				// A NULL holiday reads as 0 through getLong, so only rows already given a
				// timestamp count as migrated; one positive row is enough.
				if (rs.getLong(1) > 0) {
					isMigrated = true;
					break;
				}
			}
			// Commits to end the read transaction opened by the query.
			con.commit();
			return isMigrated;

		} finally {
			DbUtils.closeQuietly(getHolidays);
		}
	}

	//feiertage kopieren
	private static void copyHolidays(final Connection con) throws SQLException {
		ResultSet rs = null;
		PreparedStatement getHolidays = null;
		PreparedStatement setHolidays = null;

		try {
			getHolidays = con.prepareStatement("SELECT teilprojektid, feiertag FROM feiertage ORDER BY feiertag");
			rs = getHolidays.executeQuery();

			// All rows are read into the list first, so the select is finished before any update
			// touches the same table.
			List<Feiertag> list = new ArrayList<Feiertag>();

			while (rs.next()) {
				Feiertag holiday = new Feiertag();
				holiday.subProjectID = rs.getInt(1);
				holiday.holiday = new Date(rs.getDate(2).getTime());
				list.add(holiday);
			}
			
			setHolidays = con
					.prepareStatement("UPDATE feiertage SET holiday=? WHERE teilprojektid=? AND feiertag=?");
			for (Feiertag holiday : list) {
				// The new value is the date's millisecond timestamp, which is positive for dates
				// after 1970 and so is what isMigrated detects on a later run.
				setHolidays.setLong(1, holiday.holiday.getTime());
				setHolidays.setInt(2, holiday.subProjectID);
				// The sub-project id and the original date together select the row being
				// converted.
				setHolidays.setDate(3, new java.sql.Date(holiday.holiday.getTime()));

				setHolidays.executeUpdate();
			}
			con.commit();

		} finally {
			DbUtils.closeQuietly(getHolidays);
			DbUtils.closeQuietly(setHolidays);
			DbUtils.closeQuietly(rs);
		}
	}
}
