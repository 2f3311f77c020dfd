/*
 * Holds one operator's counts for a single calendar day, split into 24 hourly slots each for
 * processed, forwarded and requeued questions. Every accessor indexes its array directly by hour,
 * so an hour outside 0 to 23 throws ArrayIndexOutOfBoundsException.
 */
package de.zalronix.mediatrix.data;

import java.io.Serializable;

/** Tagesstatistik eines Mitarbeiters: bearbeitete, weitergeleitete und wiedervorgelegte Fragen je Stunde. */
public class OperatorDayRecord implements Serializable {
    private static final long serialVersionUID = 1L;
    private int year;
    private int month;
    private int day;
    /**
     * Slot n holds hour n, and an hour never set reads as 0 because new int arrays are
     * zero-filled.
     */
    private int[] processed = new int[24];
    private int[] forwarded = new int[24];
    private int[] requeue = new int[24];

    public OperatorDayRecord(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
    }

    public int getProcessed(int hour) {
        return processed[hour];
    }

    public void setProcessed(int hour, int count) {
        processed[hour] = count;
    }

    public int getForwarded(int hour) {
        return forwarded[hour];
    }

    public void setForwarded(int hour, int count) {
        forwarded[hour] = count;
    }

    public int getRequeue(int hour) {
        return requeue[hour];
    }

    public void setRequeue(int hour, int count) {
        requeue[hour] = count;
    }
}
