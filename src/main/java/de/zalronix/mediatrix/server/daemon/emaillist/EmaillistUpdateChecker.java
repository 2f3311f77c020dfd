package de.zalronix.mediatrix.server.daemon.emaillist;

import de.zalronix.base.UnitDirectory;
import de.zalronix.base.dbpooling.DBConnectionPoolFactory;
import de.zalronix.mediatrix.api.API;
import de.zalronix.mediatrix.data.Emaillist;
import de.zalronix.mediatrix.modules.tools.logger.Log;
import de.zalronix.mediatrix.server.daemon.AbstractDaemon;
import de.zalronix.mediatrix.server.daemon.helper.AbstractUpdateChecker;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.dbutils.DbUtils;

/**
 * Worker class; Executes every given interval and looks for new Jobs that need
 * to be scheduled.
 * 
 */
public class EmaillistUpdateChecker extends AbstractUpdateChecker<Emaillist, EmaillistJob> {

    private String unit;
    private final EmaillistJobFactory factory;
    /**
     * True only for the first getJobs call, which passes it to loadUnscheduledEmaillists and then
     * clears it.
     */
    private boolean firstLoad;

    /**
     * @param daemon
     *            the daemon
     * @param unit
     *            the unit
     * @param factory
     *            the factory
     */
    public EmaillistUpdateChecker(final AbstractDaemon daemon, final String unit,
            final EmaillistJobFactory factory) {
        super(unit, daemon, new EmaillistJobFactory());
        this.unit = unit;
        this.factory = factory;
        this.firstLoad = true;
    }

    @Override
    public void run() {
        Log.message("EmaillistUpdateChecker is searching for new jobs.");

        UnitDirectory.getInstance().getUnitInfo().setUnitName(this.unit);
        Connection con = DBConnectionPoolFactory.getPool().getCon();
        // One timestamp serves the whole pass, so all delays are measured from the start of the
        // pass.
        long currentTime = System.currentTimeMillis();
        try {
            List<EmaillistJob> jobs = getJobs(con);
            for (EmaillistJob emaillistJob : jobs) {
                // calculate the delay
                long sendTime = emaillistJob.getEmaillist().getToSentAt();
                // Example: a send time of 1,000,300,000 with currentTime 1,000,000,000 gives
                // 300,000 ms, five minutes. A send time already past gives a negative delay, and
                // the executor runs such a job at once.
                daemon.getExecutorService().schedule(emaillistJob, sendTime - currentTime, TimeUnit.MILLISECONDS);
            }
        } catch (SQLException e) {
            // The checker was scheduled with a fixed delay, so an exception escaping here would stop
            // all further checks for this unit; it is logged and the next pass tries again.
            Log.exception(e);
        } finally {
            DBConnectionPoolFactory.getPool().releaseCon(con);
        }

        Log.message("EmaillistUpdateChecker jobs search ended.");

    }

    /**
     * Gets the jobs.
     * 
     * @param con
     *            the con
     * @return the jobs
     * @throws SQLException
     *             the sQL exception
     */
    private List<EmaillistJob> getJobs(final Connection con) throws SQLException {

        List<EmaillistJob> emailListJob = new ArrayList<EmaillistJob>();
        List<Emaillist> loadUnscheduledEmaillists = API.getServerAPI().getEmaillistAPI()
                .loadUnscheduledEmaillists(con, this.firstLoad);
        // Cleared before the loop, so later passes pass false even if marking fails.
        this.firstLoad = false;
        for (Emaillist emaillist : loadUnscheduledEmaillists) {
            // Marks the list as scheduled so the next pass does not load it again. A failed UPDATE
            // is logged, and no job is returned for the list, so a later pass picks it up.
            if (!this.updateScheduledEmaillist(con, emaillist)) {
                continue;
            }
            EmaillistJob newJob = this.factory.newJob(this.unit, emaillist);
            emailListJob.add(newJob);
            emaillist.setScheduled(true);
        }
        // Commit update immediately
        if (!loadUnscheduledEmaillists.isEmpty() && !con.getAutoCommit()) {
            con.commit();
        }
        return emailListJob;
    }

    /**
     * Sets the scheduled state in the database.
     * 
     * @param con
     *            the con
     * @param emaillist
     *            the emaillist
     * @return false if the UPDATE failed
     */
    private boolean updateScheduledEmaillist(final Connection con, final Emaillist emaillist) {
        PreparedStatement stmt = null;
        try {
            stmt = con.prepareStatement("UPDATE emailliste SET scheduled=1 WHERE id=?");
            stmt.setInt(1, emaillist.getListId());
            stmt.execute();
            return true;
        } catch (SQLException e) {
            Log.exception(e);
            return false;
        } finally {
            DbUtils.closeQuietly(stmt);
        }
    }

}
