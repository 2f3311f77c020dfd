/*
 * Holds a scheduled report's timing, lock and change data and its ReportElement. It computes when
 * the report runs next. Intervals with a fixed length are stepped in milliseconds, while months,
 * quarters and years are stepped with a GregorianCalendar. calcNextExecution works from
 * lastExecution, so that value should be set before it is called.
 */
package de.zalronix.mediatrix.data;

import java.io.Serializable;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Ein geplanter Report (Tabelle scheduledreport): nächste und letzte Ausführung und das Intervall.
 * Intervalle: 0 = einmalig, 1 = stündlich, 2 = täglich, 3 = wöchentlich (feste Länge, bis 9);
 * 10 = monatlich, 11 = vierteljährlich, 12 = jährlich.
 */
public class ScheduledReport implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final int ONCE = 0;
    public static final int HOURLY = 1;
    public static final int DAILY = 2;
    public static final int WEEKLY = 3;
    public static final int MONTHLY = 10;
    public static final int QUARTERLY = 11;
    public static final int YEARLY = 12;

    private int id;
    private int archiveId;
    private String name;
    private long nextExecution;
    private long lastExecution;
    private int interval;
    private long deletedAt;
    private long lockedAt;
    private int lockedBy;
    private long changedAt;
    private int changedBy;
    private ReportElement reportElement;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getArchiveId() {
        return archiveId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getNextExecution() {
        return nextExecution;
    }

    public void setNextExecution(long nextExecution) {
        this.nextExecution = nextExecution;
    }

    public long getLastExecution() {
        return lastExecution;
    }

    public void setLastExecution(long lastExecution) {
        this.lastExecution = lastExecution;
    }

    public int getInterval() {
        return interval;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public long getDeletedAt() {
        return deletedAt;
    }

    public void setDeletedAt(long deletedAt) {
        this.deletedAt = deletedAt;
    }

    public void setLockedAt(long lockedAt) {
        this.lockedAt = lockedAt;
    }

    public void setLockedBy(int lockedBy) {
        this.lockedBy = lockedBy;
    }

    public long getChangedAt() {
        return changedAt;
    }

    public void setChangedAt(long changedAt) {
        this.changedAt = changedAt;
    }

    public void setChangedBy(int changedBy) {
        this.changedBy = changedBy;
    }

    public ReportElement getReportElement() {
        return reportElement;
    }

    public void setReportElement(ReportElement reportElement) {
        this.reportElement = reportElement;
    }

    /** Länge des Intervalls in ms, -1 wenn es keine feste Länge hat (einmalig, Monat, Quartal, Jahr) */
    public long getIntervallInMillis() {
        switch (interval) {
            case HOURLY:
                // One hour is 60 * 60 * 1000 = 3600000 ms, and one day is 24 hours = 86400000 ms.
                return 3600000L;
            case DAILY:
                return 86400000L;
            case WEEKLY:
                // One week is 7 * 86400000 = 604800000 ms.
                return 7 * 86400000L;
            default:
                // ONCE, MONTHLY, QUARTERLY, YEARLY and any unlisted value such as 5 all land here.
                return -1;
        }
    }

    /** Nächste Ausführung nach der letzten, die in der Zukunft liegt; einmalige Reports laufen nicht wieder. */
    public long calcNextExecution() {
        if (interval == ONCE) {
            // Long.MAX_VALUE means a time that is never reached.
            return Long.MAX_VALUE;
        }
        long now = System.currentTimeMillis();
        GregorianCalendar cal = new GregorianCalendar();
        // Without a last run, counting starts from the current time.
        cal.setTimeInMillis(lastExecution > 0 ? lastExecution : now);
        // The do-while takes at least one step, even when lastExecution lies in the future. It
        // then keeps stepping until the time is after now, skipping missed runs: for a daily
        // report last run 2.5 days ago, three steps give now + 0.5 days.
        do {
            switch (interval) {
                case MONTHLY:
                    // Calendar.add clamps the day to the end of a shorter month, so Jan 31 plus
                    // one month gives the last day of February, and later steps start from that
                    // day.
                    cal.add(Calendar.MONTH, 1);
                    break;
                case QUARTERLY:
                    cal.add(Calendar.MONTH, 3);
                    break;
                case YEARLY:
                    cal.add(Calendar.YEAR, 1);
                    break;
                default:
                    long millis = getIntervallInMillis();
                    // Values not handled above that have no fixed length, such as 4 to 9, step by
                    // one day so that the loop still ends.
                    cal.setTimeInMillis(cal.getTimeInMillis() + (millis > 0 ? millis : 86400000L));
            }
        } while (cal.getTimeInMillis() <= now);
        return cal.getTimeInMillis();
    }

    public void copy(ScheduledReport other) {
        id = other.id;
        archiveId = other.archiveId;
        name = other.name;
        nextExecution = other.nextExecution;
        lastExecution = other.lastExecution;
        interval = other.interval;
        deletedAt = other.deletedAt;
        lockedAt = other.lockedAt;
        lockedBy = other.lockedBy;
        changedAt = other.changedAt;
        changedBy = other.changedBy;
        // The ReportElement is copied by reference, so both objects then share the same element
        // and configuration.
        reportElement = other.reportElement;
    }

    @Override
    public String toString() {
        return "ScheduledReport " + id + " (" + name + ")";
    }
}
