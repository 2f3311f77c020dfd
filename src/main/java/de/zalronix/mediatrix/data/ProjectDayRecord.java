/*
 * Stores one calendar day's incoming and outgoing question counts for a project, hour by hour, in
 * two 24-slot arrays indexed by hour.
 */
package de.zalronix.mediatrix.data;

import java.io.Serializable;

/** Ein- und ausgehende Fragen eines Projekts an einem Tag, je Stunde. */
public class ProjectDayRecord implements Serializable {
    private static final long serialVersionUID = 1L;
    private int year;
    private int month;
    private int day;
    /**
     * Indexes run from 0 to 23, and any other hour passed to the accessors throws
     * ArrayIndexOutOfBoundsException. Hours that were never set read as 0.
     */
    private int[] incoming = new int[24];
    private int[] outgoing = new int[24];

    public ProjectDayRecord(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
    }

    public int getIncoming(int hour) {
        return incoming[hour];
    }

    public void setIncoming(int hour, int count) {
        incoming[hour] = count;
    }

    public int getOutgoing(int hour) {
        return outgoing[hour];
    }

    public void setOutgoing(int hour, int count) {
        outgoing[hour] = count;
    }
}
