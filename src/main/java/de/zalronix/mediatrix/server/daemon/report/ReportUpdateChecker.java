/*
 * Keeps the executor's schedule of report jobs in step with the scheduled reports stored in the
 * database. getChangeData loads the reports that have email or file output enabled, keyed by id.
 * foundUpdate receives one report with a flag telling whether it is new, builds a job through the
 * factory, cancels any earlier job for that id and schedules the new one. Reports with an interval
 * of 9 or less run repeatedly on a fixed delay and are tracked in scheduledFutureMap. Other
 * reports are submitted once when due, tracked in the second map, and skipped while their previous
 * run is unfinished.
 */
package de.zalronix.mediatrix.server.daemon.report;

import de.zalronix.mediatrix.api.API;
import de.zalronix.mediatrix.data.ScheduledReport;
import de.zalronix.mediatrix.modules.tools.logger.Log;
import de.zalronix.mediatrix.server.daemon.AbstractDaemon;
import de.zalronix.mediatrix.server.daemon.IJobFactory;
import de.zalronix.mediatrix.server.daemon.helper.AbstractChangeDataUpdateChecker;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

final class ReportUpdateChecker extends AbstractChangeDataUpdateChecker<ScheduledReport, ScheduledReport, ReportJob> {

    /**
     * Report id to the future of its repeating job; entries are dropped in cancelJob before a job
     * is re-added.
     */
    private final HashMap<Integer, ScheduledFuture<?>> scheduledFutureMap = new HashMap<Integer, ScheduledFuture<?>>();
    /**
     * Report id to the future of its latest one-off submission, read to avoid starting a report
     * again while its last run is still going.
     */
    private final HashMap<Integer, Future<Boolean>> mapForScheduledReportsThatAreNotPeriodicallyExecuteable = new HashMap<Integer, Future<Boolean>>();

    public ReportUpdateChecker(String unitName, AbstractDaemon daemon, IJobFactory<ScheduledReport, ReportJob> factory) {
        super(unitName, daemon, factory, new ScheduledReportComarator());
    }

    private static final class ScheduledReportComarator implements Comparator<ScheduledReport> {

        @Override
        public int compare(ScheduledReport s1, ScheduledReport s2) {
            // Returns 1 whenever s2 has an interval above 9; otherwise 1 when the change times
            // differ, else 1 if s1 ran later than s2, else 0.
            if(s2.getInterval() > 9){
                return 1;
            }
            long s1LastExecution = s1.getLastExecution();
            long s2LastExecution = s2.getLastExecution();
            int lastExecution = 0;
            if (s1LastExecution > s2LastExecution) {
                lastExecution = 1;
            }
            return (s1.getChangedAt() != s2.getChangedAt()) ? 1 : lastExecution;
        }
    }

    @Override
    protected void foundUpdate(Connection con, boolean newEntry, int key, ScheduledReport sr) throws SQLException {
        ReportJob jobToExecute = factory.newJob(getUnitName(), sr);
        // remove job first
        boolean addJob = true;
        // An existing entry must have its old job cancelled first, and the new job is added only
        // when removeJob returns true.
        if (!newEntry) {
            addJob = removeJob(jobToExecute);
        }
        if (addJob) {
            addJob(jobToExecute);
        }
    }

    private final boolean removeJob(ReportJob jobToExecute) {
        ScheduledReport sr = jobToExecute.getScheduledReport();
        boolean isCalculable = isScheduledReportCalculable(sr);
        ScheduledFuture<?> scheduledFutureToCancel = scheduledFutureMap.get(sr.getId());
        Future<Boolean> unCalculableFuture = mapForScheduledReportsThatAreNotPeriodicallyExecuteable.get(sr.getId());
        // A report that is not calculable and has no repeating future can be added straight away.
        if (!isCalculable && scheduledFutureToCancel == null) {
            return true;
        }
        if (!isCalculable && scheduledFutureToCancel == null && unCalculableFuture == null) {
            // scheduled future is null nad there is no unCalaculateable future so something went wrong
            Log.logwarn("ScheduledFuture not found for scheduled report " + sr.toString());
            return false;
        }
        // A calculable report that was previously one-off only needs its one-off future cancelled.
        if (isCalculable && scheduledFutureToCancel == null && unCalculableFuture != null) {
            return cancelJob(unCalculableFuture, sr);
        }
        // With no repeating future there is nothing to cancel; otherwise the repeating job is
        // cancelled.
        return scheduledFutureToCancel == null || cancelJob(scheduledFutureToCancel, sr);
    }

    private boolean cancelJob(Future<?> future, ScheduledReport sr) {
        // Passing false lets a run already in progress finish rather than interrupting it.
        boolean res = future.cancel(false);
        if (res) {
            // ok
            Log.loginfo("Successfully canceled job for scheduled report " + sr.toString());
            Log.loginfo("Will now readd this job with new parameters" + sr.toString());
        } else{
            // nicht ok
            Log.logwarn("Could not remove job from queue for scheduled report: " + sr.toString());
        }
        // Both maps lose the id whether or not cancel succeeded, and true is returned so the
        // caller always re-adds the job.
        scheduledFutureMap.remove(sr.getId());
        mapForScheduledReportsThatAreNotPeriodicallyExecuteable.remove(sr.getId());
        return true;
    }

    private void addToNotCalculableMap(ScheduledReport sr, Future<Boolean> future) {
        // Precondition: the report's interval is above 9 and the future is non-null; otherwise
        // IllegalStateException.
        throwExceptionIfScheduledReportIsCalculable(sr);
        if (future == null) {
            throw new IllegalStateException("Future is null, SHOULD NOT BE POSSBILE!!");
        }
        mapForScheduledReportsThatAreNotPeriodicallyExecuteable.put(sr.getId(), future);

    }

    /**
     * True when no earlier submission is recorded or the recorded one has finished.
     */
    private boolean isScheduledReportComplete(ScheduledReport sr) {
        throwExceptionIfScheduledReportIsCalculable(sr); // intervall must be > ScheduledReport.INTERVAL_WEEK
        Future<Boolean> future = mapForScheduledReportsThatAreNotPeriodicallyExecuteable.get(sr.getId());
        if (future == null) {
            return true;
        }
        return future.isDone();
    }

    /**
     * Guards the one-off path: throws IllegalStateException for any report whose interval is 9 or
     * less.
     */
    private static final void throwExceptionIfScheduledReportIsCalculable(ScheduledReport sr) {
        boolean out = isScheduledReportCalculable(sr);
        if (out) {
            if (sr != null) {
                throw new IllegalStateException("Expected report ["+sr.getId()+"] that has an interval that is higher then ScheduledReport.INTERVAL_WEEK");
            } else {
                throw new IllegalStateException("Scheduled Report is null, KABOOM!!");
            }

        }
    }

    private static boolean isScheduledReportCalculable(ScheduledReport sr) { // well, not really a valid test in general, but works for our purposes
        if (sr == null) {
            return false;
        }
        // For example, interval 9 gives true and 10 gives false; a null report gives false.
        return sr.getInterval() <= 9;
    }

    private void addJob(ReportJob jobToExecute) {
        ScheduledReport sr = jobToExecute.getScheduledReport();
        // The single reading of now keeps the computed delay and the logged value consistent.
        long now = System.currentTimeMillis(); // always be careful and get the time only once
        // Negative delays clamp to zero: a next execution 5 minutes in the past runs at once, one
        // 20 minutes ahead gives 1,200,000 ms.
        long initialDelay = sr.getNextExecution() - now <= 0 ? 0 : sr.getNextExecution() - now;
        Log.loginfo("Job (" + sr.toString() + ") to schedule with initialDelay: "
                + TimeUnit.MILLISECONDS.toMinutes(initialDelay) + " in minutes");
        long delay = sr.getIntervallInMillis();
        // -1 marks a report without a fixed millisecond interval, which cannot go on a repeating
        // schedule.
        if (delay != -1) {
            Log.loginfo("Job (" + sr.toString() + ") will be executed every "
                    + TimeUnit.MILLISECONDS.toMinutes(delay) + " minutes");
            // With a fixed delay each run starts delay ms after the previous one ends, so runs of
            // one job do not overlap.
            ScheduledFuture<?> scheduledFuture = daemon.getExecutorService().scheduleWithFixedDelay(jobToExecute, initialDelay, delay, TimeUnit.MILLISECONDS);
            scheduledFutureMap.put(sr.getId(), scheduledFuture);
        } else if (delay == -1 && initialDelay == 0) {
            submitNotCalculableJob(jobToExecute);
        } else {
            // Not due yet, so nothing is scheduled and no future is stored for it.
            Log.loginfo("Ignoring job (" + sr.toString() + ") for this run");
            Log.logdebug("because it is not able to get executed periodically since it should get executed every month, quarter or year!");
        }
    }

    private void submitNotCalculableJob(ReportJob jobToExecute) {
        ScheduledReport sr = jobToExecute.getScheduledReport();
        // falls die letzte Ausführung noch nicht fertig ist, wird diese nicht ausgeführt!
        if (isScheduledReportComplete(sr)) {
            Log.loginfo("Job (" + sr.toString() + ") will be executed");
            // Executors.callable wraps the job so the future yields TRUE once the run completes.
            Future<Boolean> future = daemon.getExecutorService().submit(Executors.callable(jobToExecute, Boolean.TRUE));
            addToNotCalculableMap(sr, future);
        } else {
            Log.loginfo("Job (" + sr.toString() + ") is still running and will be ignored till the next run of this UpdateChecker");
        }
    }

    @Override
    protected Map<Integer, ScheduledReport> getChangeData(Connection con) throws SQLException {
        // All reports returned by the API call with argument 0 are filtered below.
        List<ScheduledReport> reports = API.getServerAPI().getScheduledReportAPI().getReportListe(con, 0);
        Map<Integer, ScheduledReport> out = new HashMap<Integer, ScheduledReport>();
        for(ScheduledReport scheduledReport : reports){
            // Reports with neither email nor file output enabled are left out, so they are never
            // scheduled.
            if((scheduledReport.getReportElement().isEmailEnabled() || scheduledReport.getReportElement().isFileEnabled())){
                out.put(scheduledReport.getId(), scheduledReport);
            }else{
                Log.debug("The report "+scheduledReport.getName()+" isn't active.");
            }
        }
        // A later report with an already seen id replaces the earlier one; callers get a read-only
        // view.
        return Collections.unmodifiableMap(out);
    }
}
