/*
 * Runs one scheduled report for one unit. It sets the unit name and takes a pooled connection,
 * then skips the report if it is deleted. Otherwise it loads the report's email sender project,
 * generates the report, and commits when auto-commit is off.
 */
package de.zalronix.mediatrix.server.daemon.report;

import de.zalronix.base.UnitDirectory;
import de.zalronix.base.dbpooling.DBConnectionPoolFactory;
import de.zalronix.mediatrix.api.API;
import de.zalronix.mediatrix.data.Project;
import de.zalronix.mediatrix.data.ScheduledReport;
import de.zalronix.mediatrix.modules.tools.logger.Log;
import de.zalronix.mediatrix.server.daemon.IDaemonJob;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.commons.dbutils.DbUtils;

class ReportJob implements IDaemonJob {

  private final ScheduledReport scheduledReport;
  private final String unitName;

  public ReportJob(ScheduledReport sr, String unitName) {
    scheduledReport = sr;
    this.unitName = unitName;
  }

  @Override
  public void run() {
    // The unit name is set on the shared UnitDirectory before the log line and the connection
    // request that follow.
    UnitDirectory.getInstance().getUnitInfo().setUnitName(unitName);
    Log.loginfo("Running (" + scheduledReport.toString() + ") for unit "
        + UnitDirectory.getInstance().getUnitInfo().getMXUnitName());
    Connection con = DBConnectionPoolFactory.getPool().getCon();
    try {
      // A report with no row counts as deleted and is skipped too; the finally block still closes
      // the connection.
      if (isScheduledReportDeleted(con, scheduledReport.getId())) {
    	Log.loginfo(scheduledReport.toString()+"for unit "
    	        + UnitDirectory.getInstance().getUnitInfo().getMXUnitName() + " is deleted");
        return;
      }
      int projectId = scheduledReport.getReportElement().getEmailFromProjectId();
      Project projekt = API.getServerAPI().getProjectAPI().load(con, projectId, true);
      API.getServerAPI().getScheduledReportAPI().generateReport(con, scheduledReport, projekt);
      // Commits only when auto-commit is off, because otherwise the work is already committed.
      if (!con.getAutoCommit()) {
        con.commit();
      }
      Log.loginfo("Job executed fine: " + scheduledReport.toString());
    } catch (SQLException e) {
      Log.exception(e);
    } finally {
      DbUtils.closeQuietly(con);
    }
  }

  @Override
  public int hashCode() {
    // Hashes only the report, giving 31 when it is null.
    final int prime = 31;
    int result = 1;
    result = prime * result + ((scheduledReport == null) ? 0 : scheduledReport.hashCode());
    return result;
  }

  /**
   * Jobs compare equal when their reports carry the same id and changedAt value, so an edited
   * report counts as a different job.
   */
  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    ReportJob other = (ReportJob) obj;
    if (scheduledReport == null) {
      if (other.scheduledReport != null)
        return false;
    } else if (scheduledReport.getId() != other.scheduledReport.getId()
        || scheduledReport.getChangedAt() != other.scheduledReport.getChangedAt())
      return false;
    return true;
  }

  /**
   * Returns a new ScheduledReport filled through copy from the job's report instead of the field
   * itself.
   */
  final ScheduledReport getScheduledReport() {
    ScheduledReport sr = new ScheduledReport();
    sr.copy(scheduledReport);
    return sr;
  }
  
  /**
   * Returns true unless a row with this id exists and its geloeschtam value is 0, so a missing row
   * counts as deleted. SQL errors reach the caller after the result set and statement are closed
   * quietly.
   */
  public boolean isScheduledReportDeleted (Connection con, int id) throws SQLException {
	  boolean result = true;
	  String qry = "SELECT geloeschtam from scheduledreport where id=?";
	  PreparedStatement ps = null;
	  ResultSet rs = null;
	  try {
		  ps = con.prepareStatement("SELECT geloeschtam from scheduledreport where id=?");
		  ps.setInt(1, id);
		  rs = ps.executeQuery();
		  if (rs.next()) {
			  result = rs.getLong("geloeschtam") != 0;
		  }
	  } catch (SQLException e) {
		  throw e;
	  } finally {
		  DbUtils.closeQuietly(rs);
		  DbUtils.closeQuietly(ps);
	  }
	  return result;
  }
}
