/*
 * Serializable settings for automatic receipt mails: template ids, on/off flags and a list of
 * working-time windows, which isOffWorkingTime tests a given moment against.
 */
package de.zalronix.mediatrix.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

/** Auto reply (receipt mail) settings of a subproject. */
public class AutoReplyConfiguration implements Serializable {
    private static final long serialVersionUID = 1L;

    private int alternativeQuittanceMail;
    private int id;
    private int quittanceMail;
    private boolean ignoreCC;
    private boolean quittanceMailActive;
    private boolean changed;
    /**
     * Starts empty, and getTimes returns this same list, so changes made through it affect the
     * configuration directly; addTime accepts duplicates.
     */
    private List<Time> times = new ArrayList<Time>();

    public int getAlternativeQuittanceMail() {
        return alternativeQuittanceMail;
    }

    public void setAlternativeQuittanceMail(int alternativeQuittanceMail) {
        this.alternativeQuittanceMail = alternativeQuittanceMail;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getQuittanceMail() {
        return quittanceMail;
    }

    public void setQuittanceMail(int quittanceMail) {
        this.quittanceMail = quittanceMail;
    }

    public boolean isIgnoreCC() {
        return ignoreCC;
    }

    public void setIgnoreCC(boolean ignoreCC) {
        this.ignoreCC = ignoreCC;
    }

    public boolean isQuittanceMailActive() {
        return quittanceMailActive;
    }

    public void setQuittanceMailActive(boolean quittanceMailActive) {
        this.quittanceMailActive = quittanceMailActive;
    }

    public void setChanged(boolean changed) {
        this.changed = changed;
    }

    public List<Time> getTimes() {
        return times;
    }

    /**
     * Written by setQuittanceOffWorkingTime and read by isSendOffWorkingTime; defaults to false.
     */
    private boolean sendOffWorkingTime;

    public boolean isSendOffWorkingTime() {
        return sendOffWorkingTime;
    }

    public void setQuittanceOffWorkingTime(boolean sendOffWorkingTime) {
        this.sendOffWorkingTime = sendOffWorkingTime;
    }

    public void addTime(Time time) {
        times.add(time);
    }

    /**
     * Whether the moment lies outside every time window. Days as in OperationalTime:
     * Calendar.DAY_OF_WEEK, 8 weekdays, 9 weekend, 10 every day; times in minutes of the day.
     */
    public boolean isOffWorkingTime(long time) {
        // A default GregorianCalendar uses the JVM's default time zone, so the same millisecond
        // can fall on another day or minute on a host configured differently.
        GregorianCalendar cal = new GregorianCalendar();
        cal.setTimeInMillis(time);
        int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
        boolean weekend = dayOfWeek == Calendar.SATURDAY || dayOfWeek == Calendar.SUNDAY;
        long minute = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
        for (Time t : times) {
            boolean dayMatches = t.getDay() == dayOfWeek || t.getDay() == 10 || t.getDay() == (weekend ? 9 : 8);
            // Windows are half-open. On a Tuesday at 14:30 (minute 870), a window with day 8, min
            // 480 and max 1020 matches and gives false, but 17:00 (minute 1020) is outside it. A
            // window whose max is not above its min never matches.
            if (dayMatches && minute >= t.getMinTime() && minute < t.getMaxTime()) {
                return false;
            }
        }
        // Reached when no window matches, which includes an empty list, so with no windows every
        // moment counts as off working time.
        return true;
    }
}
