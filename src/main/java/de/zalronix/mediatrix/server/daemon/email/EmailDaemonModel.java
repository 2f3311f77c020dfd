/*
 * Schedules one project's recurring email jobs for a unit on a shared executor and records each
 * future in the unit model so it can be cancelled later. Rescheduling first cancels the project's
 * recorded futures. For projects not marked deleted, it then adds a categorizer job when an
 * external categorizer is set, one monitor job, and one fetcher job per active account.
 */
package de.zalronix.mediatrix.server.daemon.email;

import de.zalronix.mediatrix.api.API;
import de.zalronix.mediatrix.data.Account;
import de.zalronix.mediatrix.data.Project;
import de.zalronix.mediatrix.modules.tools.logger.Log;
import de.zalronix.mediatrix.server.daemon.IDaemonJob;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class EmailDaemonModel implements IDaemonModel {
    private final int interval;
    private final EmailDistributionDaemon emailDistributionDaemon;
    private final UnitModel unitModel;
    private final ScheduledThreadPoolExecutor emailDaemonExecutor;

    public EmailDaemonModel(ScheduledThreadPoolExecutor executor, int interval, EmailDistributionDaemon emailDistributionDaemon,
            UnitModel unitModel) {
        this.emailDaemonExecutor = executor;
        this.interval = interval;
        this.emailDistributionDaemon = emailDistributionDaemon;
        this.unitModel = unitModel;
    }

    @Override
    public void updateProjectJobs(Connection con, String unit, final Project project) {
        try {
            // A failed account load is only logged, so scheduling goes on with whatever accounts
            // the project already holds.
            API.getServerAPI().getProjectAPI().loadAccounts(con, project);
        } catch (SQLException e) {
            Log.exception(e);
        }
        
        // Cancelling before scheduling keeps repeated updates from stacking duplicate jobs, and a
        // deleted project ends up with no jobs.
        unitModel.cancelProjectFutures(unit, project.getId());
        if (project.getDeletedAt() == 0) {
            if (project.getCategorizerType() != Project.ExternalCategorizerType.NONE) {
                addFuture(new ECatJob(unit, project, unitModel), project.getId(), unit);
            }

            addFuture(new EMailMonitorJob(unit, project, unitModel), project.getId(), unit);

            for (final Account account : project.getAccounts()) {
                if (account.isActive()) {
                    addFuture(new EMailFetcherJob(unit, project, account, emailDistributionDaemon), project.getId(), unit);
                }
            }
        }
    }

    private void addFuture(IDaemonJob job, int projectId, String unitName) {
        // Each job starts at once, then reruns interval minutes after the previous run ends; with
        // interval 5, a run taking 2 minutes means the next starts 7 minutes after the first
        // began.
        ScheduledFuture<?> future = emailDaemonExecutor.scheduleWithFixedDelay(job, 0, interval, TimeUnit.MINUTES);
        unitModel.addProjectFuture(unitName, projectId, future);
    }

    @Override
    public void canCelProjectFutures(String unit, int projectId) {
        unitModel.cancelProjectFutures(unit, projectId);
    }
}
