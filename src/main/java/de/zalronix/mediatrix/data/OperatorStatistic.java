/*
 * Holds aggregated figures for one operator: counts of processed, forwarded and requeued mails, an
 * efficiency value as float and a work time as long. Every field only has a setter and starts at
 * zero.
 */
package de.zalronix.mediatrix.data;

import java.io.Serializable;

/** Statistik eines Mitarbeiters. */
public class OperatorStatistic implements Serializable {
    private static final long serialVersionUID = 1L;
    private int numOfProcessedMail;
    private int numOfForwardedMail;
    private int numOfRequeuedMail;
    private float efficiency;
    private long workTime;

    public void setNumOfProcessedMail(int numOfProcessedMail) {
        this.numOfProcessedMail = numOfProcessedMail;
    }

    public void setNumOfForwardedMail(int numOfForwardedMail) {
        this.numOfForwardedMail = numOfForwardedMail;
    }

    public void setNumOfRequeuedMail(int numOfRequeuedMail) {
        this.numOfRequeuedMail = numOfRequeuedMail;
    }

    public void setEfficiency(float efficiency) {
        this.efficiency = efficiency;
    }

    public void setWorkTime(long workTime) {
        this.workTime = workTime;
    }

}
