/*
 * Seeds and starts project monitoring for a set of units. At construction, for each unit it sets
 * that unit as current, loads the service center's projects with their subprojects over a pooled
 * connection, and passes each project to the daemon model to update its jobs. It then records the
 * highest changedAt as the unit's mark in the shared UnitModel. Only after this pass is a
 * ProjectMonitorJob scheduled, so the job's first run already finds a mark and reads only projects
 * changed after it.
 */
package de.zalronix.mediatrix.server.daemon.email;

import de.zalronix.base.UnitDirectory;
import de.zalronix.base.dbpooling.DBConnectionPoolFactory;
import de.zalronix.mediatrix.api.API;
import de.zalronix.mediatrix.data.Project;
import de.zalronix.mediatrix.data.ServiceCenter;
import de.zalronix.mediatrix.modules.tools.logger.Log;
import de.zalronix.mediatrix.server.daemon.AbstractDaemon;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class ProjectMonitorDaemon extends AbstractDaemon {
    private final Iterable<String> unitNames;
    private final UnitModel unitModel;
    private final IDaemonModel daemonModel;

    @SuppressWarnings({ "rawtypes"})
    public ProjectMonitorDaemon(String functiongroup,int corePoolSize, int interval, Iterable<String> unitNames, IDaemonModel daemonModel,UnitModel model) {
        super(functiongroup, corePoolSize);
        this.unitNames = unitNames;
        this.daemonModel = daemonModel;
        this.unitModel = model;
        init();
        // The initial delay is 0, so the first job run starts at once. With a fixed delay, each
        // later run starts interval minutes after the previous one ends.
        getExecutorService().scheduleWithFixedDelay(new ProjectMonitorJob(daemonModel, unitNames,unitModel), 0, interval, TimeUnit.MINUTES);
    }

    private void init() {
        for (String unit : unitNames) {
            // The unit is made current before a connection is taken from the pool and before the
            // API loads run for it.
            UnitDirectory.getInstance().getUnitInfo().setUnitName(unit);
            Connection con = DBConnectionPoolFactory.getPool().getCon();
            try {
                List<Project> projects = getProjects(con);
                // The mark starts at 0, so a unit with no projects stores 0. For projects with
                // changedAt 100, 250 and 180 the loop leaves 250.
                long lastChanged = 0;
                for (Project project : projects) {
                    if (project.getChangedAt() > lastChanged) {
                        lastChanged = project.getChangedAt();
                    }
                    daemonModel.updateProjectJobs(con, unit, project);
                }
                // The mark is set only when the loop finishes without an SQLException; otherwise
                // the unit keeps its previous mark.
                unitModel.setProjectLastChanged(unit, lastChanged);
            } catch (SQLException e) {
                Log.exception(e);
            }

            // The release sits after the catch, so the connection goes back to the pool both on
            // success and after a logged SQLException.
            DBConnectionPoolFactory.getPool().releaseCon(con);
        }
    }

    private List<Project> getProjects(Connection con) throws SQLException {
        // Loading the service center and then calling loadProjects fills the center's project
        // list, which is read back on the next line.
        ServiceCenter serviceCenter = API.getServerAPI().getServiceCenterAPI().load(con);
        API.getServerAPI().getServiceCenterAPI().loadProjects(con, serviceCenter);
        List<Project> projects = serviceCenter.getProjects();
        for (Project project : projects) {
            project.setSubprojects(API.getServerAPI().getProjectAPI().loadSubprojects(con, project.getId(), true));
        }
        return serviceCenter.getProjects();
    }

}
