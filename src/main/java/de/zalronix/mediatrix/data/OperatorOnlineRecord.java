/*
 * Describes one online period of an operator within a month and year fixed at construction, with
 * start and stop each given as a day plus a time value. The four positions only have setters and
 * stay 0 until set.
 */
package de.zalronix.mediatrix.data;

import java.io.Serializable;

/** Ein Online-Zeitraum eines Mitarbeiters in einem Monat (Tag und Minute von Beginn und Ende). */
public class OperatorOnlineRecord implements Serializable {
    private static final long serialVersionUID = 1L;
    private int month;
    private int year;
    private int startDay;
    private int startTime;
    private int stopDay;
    private int stopTime;

    public OperatorOnlineRecord(int month, int year) {
        this.month = month;
        this.year = year;
    }

    public void setStartDay(int startDay) {
        this.startDay = startDay;
    }

    public void setStartTime(int startTime) {
        this.startTime = startTime;
    }

    public void setStopDay(int stopDay) {
        this.stopDay = stopDay;
    }

    public void setStopTime(int stopTime) {
        this.stopTime = stopTime;
    }

}
