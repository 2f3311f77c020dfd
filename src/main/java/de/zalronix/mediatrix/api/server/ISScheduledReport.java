/*
 * Declares server operations for scheduled reports: generating one report for a given project, and
 * listing reports by operator id, both on a JDBC connection the caller supplies.
 */
package de.zalronix.mediatrix.api.server;

import de.zalronix.mediatrix.data.Project;
import de.zalronix.mediatrix.data.ScheduledReport;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

/** Server API of ServerScheduledReport, as its callers use it. */
public interface ISScheduledReport {

    void generateReport(Connection con, ScheduledReport scheduledReport, Project project) throws SQLException;

    List<ScheduledReport> getReportListe(Connection con, int operatorId) throws SQLException;
}
