/*
 * Purges old rows from emailscheduling_log for every unit in turn, each in its own transaction on
 * a pooled connection. For each unit it switches the current unit name, turns off auto-commit,
 * deletes entries older than the configured maximum age and commits, rolling back on failure.
 * Errors are logged and the loop moves on to the next unit.
 */
package de.zalronix.mediatrix.server.daemon.email;

import de.zalronix.base.Global;
import de.zalronix.base.UnitDirectory;
import de.zalronix.base.dbpooling.DBConnectionPoolFactory;
import de.zalronix.mediatrix.modules.tools.logger.Log;
import de.zalronix.mediatrix.server.daemon.IDaemonJob;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.apache.commons.dbutils.DbUtils;

public class EmailSchedulingJob implements IDaemonJob {
	private final Iterable<String> unitNames;
	private final UnitModel unitModel;

	/**
	 * Shared by every deleteLog call on this instance and reset to the current time at the start
	 * of each call.
	 */
	final Calendar calendar = new GregorianCalendar();

	private Connection con;
	
	private static final SimpleDateFormat sdf = new SimpleDateFormat("EE dd MMM yyyy kk:mm:ss zzz");
	
	public EmailSchedulingJob(Iterable<String> unitNames, UnitModel unitModel) {
		this.unitModel = unitModel;
		this.unitNames = unitNames;
	}

	@Override
	public void run() {
		try {
			execute();
		} catch (Exception e) {
			Log.exception(e);
		}
	}

	private void execute() {
		for(final String unit : unitNames) {
			UnitDirectory.getInstance().getUnitInfo().setUnitName(unit);
			Log.message("EmailSchedulingJob runs with unit: " + unit);
			try {
				Log.message("EmailSchedulingJob.run () START");
				Log.message("EmailSchedulingJob start time: " + sdf.format(new Date()));
				con = DBConnectionPoolFactory.getPool().getCon();
				try {
					con.setAutoCommit(false);
				} catch (SQLException ex) {
					Log.exception(ex, true);
				}
				try {
					deleteLog(con);
					con.commit();
				} catch (SQLException ex) {
					// If the rollback also fails, both errors are logged; the connection is still
					// released in finally.
					try {
						con.rollback();
					} catch (Exception ex1) {
						Log.message("Couldn't roll back transaction on database-server: EmailSchedulingJob");
						Log.exception(ex1, true);
					}
					Log.exception(ex, true);
				}

			} catch (Exception ex) {
				Log.exception(ex, true);
			} finally {
				// Releasing and nulling the field per unit keeps one unit's connection from
				// carrying into the next iteration.
				if (con != null) {
					DBConnectionPoolFactory.getPool().releaseCon(con);
					con = null;
				}
			}
		}
		Log.message("EmailSchedulingJob.run () END");
	}

	public boolean deleteLog(Connection con) throws SQLException {
		PreparedStatement pStmt = null;
		try {
			pStmt = con.prepareStatement("delete from emailscheduling_log where receivedate <= ? ");
			calendar.setTimeInMillis(System.currentTimeMillis());

			int day = 0;
			try {
				// Maximum age in days; a missing property gives 90 and a non-numeric value also
				// falls back to 90. With 90, a run at time T deletes entries whose receivedate, in
				// epoch milliseconds, is at or before T minus 90 days.
				day = Integer.parseInt(Global.getProperty("emaildaemon.logentry.maxage", "90"));
			} catch (NumberFormatException e) {
				day = 90;
			}

			calendar.add(Calendar.DAY_OF_MONTH, -day);
			pStmt.setLong(1, calendar.getTimeInMillis());

			pStmt.executeUpdate();
		} finally {
			DbUtils.closeQuietly(pStmt);
		}

		return true;
	}
}
