package de.zalronix.mediatrix.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Arbeitszeiten eines Teilprojekts (Tabelle arbeitzeiten). Tag 1 bis 7 sind die Wochentage wie in
 * Calendar.DAY_OF_WEEK (1 = Sonntag), 8 = Montag bis Freitag, 9 = Samstag und Sonntag, 10 = jeder Tag.
 * Die Zeiten sind Minuten seit Mitternacht.
 */
public class OperationalTime implements Serializable {
    private static final long serialVersionUID = 1L;

    /** Höchste Tagesnummer */
    private static final int DAYS = 10;

    /** Wie weit zurück nach Arbeitszeit gesucht wird (Tage) */
    private static final int MAX_DAYS_BACK = 366;

    /** Ein Zeitfenster an einem Tag */
    public static class EscalationTime implements Serializable {
        private static final long serialVersionUID = 1L;
        private int subprojectId;
        private int day;
        private long minTime;
        private long maxTime;

        public int getSubprojectId() {
            return subprojectId;
        }

        public void setSubprojectId(int subprojectId) {
            this.subprojectId = subprojectId;
        }

        public int getDay() {
            return day;
        }

        public void setDay(int day) {
            this.day = day;
        }

        public long getMinTime() {
            return minTime;
        }

        public void setMinTime(long minTime) {
            this.minTime = minTime;
        }

        public long getMaxTime() {
            return maxTime;
        }

        public void setMaxTime(long maxTime) {
            this.maxTime = maxTime;
        }
    }

    private final List<List<EscalationTime>> days = new ArrayList<List<EscalationTime>>();

    public OperationalTime() {
        for (int i = 0; i <= DAYS; i++) {
            days.add(new ArrayList<EscalationTime>());
        }
    }

    public void putDay(EscalationTime time) {
        if (time.getDay() >= 1 && time.getDay() <= DAYS) {
            days.get(time.getDay()).add(time);
        }
    }

    /** Die Zeitfenster, die genau unter diesem Tag eingetragen sind */
    public List<EscalationTime> getDay(int day) {
        return (day >= 1 && day <= DAYS) ? days.get(day) : new ArrayList<EscalationTime>();
    }

    /** Alle Zeitfenster, die für diesen Wochentag (Calendar.DAY_OF_WEEK) gelten */
    public List<EscalationTime> getMatchedDay(int dayOfWeek) {
        List<EscalationTime> result = new ArrayList<EscalationTime>(getDay(dayOfWeek));
        boolean weekend = dayOfWeek == Calendar.SATURDAY || dayOfWeek == Calendar.SUNDAY;
        result.addAll(getDay(weekend ? 9 : 8));
        result.addAll(getDay(10));
        return result;
    }

    /** Liegt der Zeitpunkt in einem Zeitfenster? */
    public boolean isWorkingTime(long time) {
        GregorianCalendar cal = new GregorianCalendar();
        cal.setTimeInMillis(time);
        long minute = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
        for (EscalationTime e : getMatchedDay(cal.get(Calendar.DAY_OF_WEEK))) {
            if (minute >= e.getMinTime() && minute < e.getMaxTime()) {
                return true;
            }
        }
        return false;
    }

    /** Eskaliert wird nur in der Arbeitszeit. */
    public boolean isTimeToEscalation(long currentTime) {
        return isWorkingTime(currentTime);
    }

    /**
     * Der Zeitpunkt, vor dem eine Frage so viele Minuten Arbeitszeit alt ist: von currentTime aus
     * werden nur Minuten in den Zeitfenstern zurückgezählt. Ohne Zeitfenster zählt jede Minute.
     */
    public long getEscalationTime(long minutes, long currentTime) {
        boolean any = false;
        for (List<EscalationTime> list : days) {
            any |= !list.isEmpty();
        }
        if (!any) {
            return currentTime - minutes * 60000L;
        }
        long remaining = minutes * 60000L;
        GregorianCalendar cal = new GregorianCalendar();
        cal.setTimeInMillis(currentTime);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        for (int d = 0; d < MAX_DAYS_BACK; d++) {
            long midnight = cal.getTimeInMillis();
            // Fenster des Tages von spät nach früh, überlappende Fenster zusammengefasst
            List<long[]> windows = mergedWindows(getMatchedDay(cal.get(Calendar.DAY_OF_WEEK)), midnight);
            for (int i = windows.size() - 1; i >= 0; i--) {
                long start = windows.get(i)[0];
                long end = Math.min(windows.get(i)[1], currentTime);
                if (end <= start) {
                    continue;
                }
                if (end - start >= remaining) {
                    return end - remaining;
                }
                remaining -= end - start;
            }
            cal.add(Calendar.DAY_OF_MONTH, -1);
        }
        return cal.getTimeInMillis();
    }

    private static List<long[]> mergedWindows(List<EscalationTime> times, long midnight) {
        List<long[]> windows = new ArrayList<long[]>();
        for (EscalationTime e : times) {
            if (e.getMaxTime() > e.getMinTime()) {
                windows.add(new long[] { midnight + e.getMinTime() * 60000L, midnight + e.getMaxTime() * 60000L });
            }
        }
        windows.sort((a, b) -> Long.compare(a[0], b[0]));
        List<long[]> merged = new ArrayList<long[]>();
        for (long[] w : windows) {
            long[] last = merged.isEmpty() ? null : merged.get(merged.size() - 1);
            if (last != null && w[0] <= last[1]) {
                last[1] = Math.max(last[1], w[1]);
            } else {
                merged.add(new long[] { w[0], w[1] });
            }
        }
        return merged;
    }
}
