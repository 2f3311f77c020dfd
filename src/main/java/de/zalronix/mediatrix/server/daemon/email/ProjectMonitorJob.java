/*
 * Checks each unit for projects whose changedat is above that unit's stored mark and brings their
 * jobs up to date. For every unit it sets the unit context and selects matching projekt rows in
 * ascending changedat order. Each id is loaded through the project API: a loaded project has its
 * jobs updated by the daemon model, while a null result cancels the futures kept for that id. The
 * mark in the shared UnitModel moves forward as rows are handled. The result set, statement and
 * connection are released in finally for every unit.
 */
package de.zalronix.mediatrix.server.daemon.email;

import de.zalronix.base.UnitDirectory;
import de.zalronix.base.dbpooling.DBConnectionPoolFactory;
import de.zalronix.mediatrix.api.API;
import de.zalronix.mediatrix.data.Project;
import de.zalronix.mediatrix.modules.tools.logger.Log;
import de.zalronix.mediatrix.server.daemon.IDaemonJob;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.commons.dbutils.DbUtils;

public class ProjectMonitorJob implements IDaemonJob {
    private final Iterable<String> unitNames;
    private final UnitModel unitModel;
    private final IDaemonModel emailDaemonModel;

    public ProjectMonitorJob(IDaemonModel model, Iterable<String> unitNames, UnitModel unitModel) {
        this.emailDaemonModel = model;
        this.unitModel = unitModel;
        this.unitNames = unitNames;
    }

    @Override
    public void run() {
        // An exception escaping a fixed-delay task would stop all its later runs, so anything
        // thrown is logged here instead.
        try {
            execute();
        } catch (Exception e) {
            Log.exception(e);
        }
    }

    private void execute() {
        for (String unitName : unitNames) {

            UnitDirectory.getInstance().getUnitInfo().setUnitName(unitName);
            Log.message("ProjectMonitorJob runs with unit: " + unitName);

            long lastChanged = unitModel.getProjectLastChanged(unitName);
            Connection con = DBConnectionPoolFactory.getPool().getCon();
            PreparedStatement stmt = null;
            ResultSet rs = null;
            try {
                // The ascending order lets the mark only grow, so a stored mark never skips past
                // rows that are still unhandled.
                stmt = con.prepareStatement("SELECT id,changedat FROM projekt WHERE changedat >" + lastChanged + " ORDER BY changedat");
                rs = stmt.executeQuery();
                int id = 0;
                // Trace with a mark of 100 and rows at 150, 150 and 200. The first 150 row moves
                // lastChanged to 150 without storing. The second 150 row changes nothing. The 200
                // row stores 150, because all rows at 150 are done, and moves lastChanged to 200.
                // The check after the loop then stores 200.
                long stored = lastChanged;
                while (rs.next()) {
                    id = rs.getInt("id");

                    // The mark is stored once every row at a timestamp is handled, so rows already
                    // handled are not read again if a later row fails.
                    long changedAt = rs.getLong("changedat");
                    if (changedAt > lastChanged) {
                        if (lastChanged > stored) {
                            unitModel.setProjectLastChanged(unitName, lastChanged);
                            stored = lastChanged;
                        }
                        lastChanged = changedAt;
                    }
                    // A null from load leads to cancelling the futures registered for that id
                    // instead of updating its jobs.
                    Project project = API.getServerAPI().getProjectAPI().load(con, id);
                    if (project != null) {
                        emailDaemonModel.updateProjectJobs(con, unitName, project);
                    } else {
                        emailDaemonModel.canCelProjectFutures(unitName, id);
                    }
                }
                // This last write is skipped when an SQLException ends the loop, so rows at the
                // final timestamp are read again on the next run.
                if (lastChanged > stored) {
                    unitModel.setProjectLastChanged(unitName, lastChanged);
                }
            } catch (SQLException e) {
                Log.exception(e);
            } finally {
                // closeQuietly accepts null and swallows close errors, so the cleanup still runs
                // when prepareStatement or executeQuery failed.
                DbUtils.closeQuietly(rs);
                DbUtils.closeQuietly(stmt);
                DBConnectionPoolFactory.getPool().releaseCon(con);
            }
        }
    }
}
