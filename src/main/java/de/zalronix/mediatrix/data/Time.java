/*
 * Holds one time window as an id, a day and a minimum and maximum long value, with equality based
 * on the id alone.
 */
package de.zalronix.mediatrix.data;

import java.io.Serializable;

/** Ein Sendezeitfenster der automatischen Antwort: Tag und Minuten von/bis. */
public class Time implements Serializable {
    private static final long serialVersionUID = 1L;
    private int id;
    private int day;
    private long minTime;
    private long maxTime;

    @Override
    public boolean equals(Object obj) {
        // Only the id counts here: two windows with different days or times but the same id are
        // equal. All windows left at id 0 are equal to each other, so a HashSet keeps just one of
        // them.
        return obj instanceof Time && ((Time) obj).id == id;
    }

    @Override
    public int hashCode() {
        // This matches equals, since equal windows share an id and therefore a hash code.
        return id;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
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
