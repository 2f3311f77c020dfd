/*
 * Bundles the figures for a project's or subproject's current state, such as queue length, service
 * level, mail ages and online operators, together with the hourly ProjectDayRecord entries. The
 * shown class offers only setters, and every value starts at 0, or null for the lists, until set.
 */
package de.zalronix.mediatrix.data;

import java.io.Serializable;
import java.util.List;

/** Statistik eines Projekts oder Teilprojekts. */
public class ProjectStatistic implements Serializable {
    private static final long serialVersionUID = 1L;
    private int queueLength;
    /**
     * serviceLevel and avgProductivity are floats; the other counters are ints.
     */
    private float serviceLevel;
    private int operatorInProject;
    private int numOfEscalMail;
    private int avgMailAge;
    private int oldestMail;
    private float avgProductivity;
    /**
     * Both lists are stored exactly as passed in, not copied. Later changes the caller makes to
     * them show through here, and a null argument stays null.
     */
    private List<Operator> onlineOperator;
    private List<ProjectDayRecord> timeFlowData;

    public void setQueueLength(int queueLength) {
        this.queueLength = queueLength;
    }

    public void setServiceLevel(float serviceLevel) {
        this.serviceLevel = serviceLevel;
    }

    public void setOperatorInProject(int operatorInProject) {
        this.operatorInProject = operatorInProject;
    }

    public void setNumOfEscalMail(int numOfEscalMail) {
        this.numOfEscalMail = numOfEscalMail;
    }

    public void setAvgMailAge(int avgMailAge) {
        this.avgMailAge = avgMailAge;
    }

    public void setOldestMail(int oldestMail) {
        this.oldestMail = oldestMail;
    }

    public void setAvgProductivity(float avgProductivity) {
        this.avgProductivity = avgProductivity;
    }

    public void setOnlineOperator(List<Operator> onlineOperator) {
        this.onlineOperator = onlineOperator;
    }

    public void setTimeFlowData(List<ProjectDayRecord> timeFlowData) {
        this.timeFlowData = timeFlowData;
    }

}
