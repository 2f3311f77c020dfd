package de.zalronix.mediatrix.server.daemon.archive;

import de.zalronix.mediatrix.api.API;
import de.zalronix.mediatrix.data.Project;
import de.zalronix.mediatrix.data.ProjectArchiveSetting;
import de.zalronix.mediatrix.modules.tools.logger.Log;
import de.zalronix.mediatrix.server.daemon.email.IDaemonModel;
import de.zalronix.mediatrix.server.daemon.email.UnitModel;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ArchiveDaemonModel implements IDaemonModel {

    private final UnitModel unitModel;
    private final ScheduledThreadPoolExecutor executor;

    public ArchiveDaemonModel(ScheduledThreadPoolExecutor executor, UnitModel unitModel) {
        this.executor = executor;
        this.unitModel = unitModel;
    }

    /**
     * Old futures are cancelled first, so a reload never leaves two schedules for one project. An
     * inactive setting therefore also stops the project.
     */
    @Override
    public void updateProjectJobs(Connection con, String unit, Project project) {

        // cancel old futures
        canCelProjectFutures(unit, project.getId());

        // schedule future if active
        // 1. load
        try {
            // If loading fails, the exception is logged and whatever archive settings the project
            // already holds are used.
            API.getServerAPI().getProjectAPI().loadArchiveSettings(con, project);
        } catch (SQLException e) {
            Log.exception(e);
        }
        ProjectArchiveSetting archiveSettings = project.getArchiveSettings();
        if (!archiveSettings.isActive()) {
            return;
        }
        // 2.scheduled if active

        int chronTimeMinutes = archiveSettings.getChronTimeMinutes();

        Calendar cal = Calendar.getInstance();
        int sysHour = cal.get(Calendar.HOUR_OF_DAY);
        // These are minutes since midnight, e.g. 10:30 gives 630. chronTimeMinutes is compared on
        // the same scale.
        int sysMin = sysHour * 60 + cal.get(Calendar.MINUTE);
        // evtl. sind die chronminuten schon abgelaufen!

        int diff = chronTimeMinutes - sysMin;
        int initialdelay;
        int oneDayDelay = 1440;// 24*60
        // Example: at 23:00 (1380) with chron 01:00 (60), the delay is (1440 - 1380) + 60 = 120
        // minutes. At 10:00 with chron 14:00 it is 840 - 600 = 240.
        if (diff >= 0) {// times is in the future
            // just subtract the current minutes to setup the next start
            // e.g. 10:00 sys
            // 14:00 chron
            initialdelay = diff;
        } else {
            // time lies in the past, so next run is tomorrow
            // e.g. 10:00 sys
            // 09:00 chron

            // e.g. 23:00 sys
            // 01:00 chron
            // evttl. is 'oneDayDelay' not correct, but then the next run in the next 24 h
            // is good enough
            initialdelay = (oneDayDelay - sysMin) + chronTimeMinutes;
        }
        // With a fixed delay, the 1440 minutes count from the end of each run, so the start time
        // moves later by each run's duration.
        ScheduledFuture<?> future = executor.scheduleWithFixedDelay(new ArchiveJob(unit, project), initialdelay, oneDayDelay, TimeUnit.MINUTES);

        unitModel.addProjectFuture(unit, project.getId(), future);
    }

    @Override
    public void canCelProjectFutures(String unit, int projectId) {
        unitModel.cancelProjectFutures(unit, projectId);
    }


}
