/*
 * Carries an id range from minId to maxId, the operator whose responsibilities apply and the list
 * of those responsibility ids. Each getter and setter moves one field without checks, so a minId
 * above maxId is not rejected here.
 */
package de.zalronix.mediatrix.data.search;

import java.io.Serializable;
import java.util.List;

/** Suche nach Objekten in einem Id-Bereich innerhalb der Zuständigkeiten eines Mitarbeiters. */
public class IdSearchParameters implements Serializable {
    private static final long serialVersionUID = 1L;
    private int minId;
    private int maxId;
    private int operatorId;
    private List<Integer> responsibilities;

    public int getMinId() {
        return minId;
    }

    public void setMinId(int minId) {
        this.minId = minId;
    }

    public int getMaxId() {
        return maxId;
    }

    public void setMaxId(int maxId) {
        this.maxId = maxId;
    }

    public int getOperatorId() {
        return operatorId;
    }

    public void setOperatorId(int operatorId) {
        this.operatorId = operatorId;
    }

    public List<Integer> getResponsibilities() {
        return responsibilities;
    }

    public void setResponsibilities(List<Integer> responsibilities) {
        // Stores the list by reference, so later edits by the caller change these parameters.
        this.responsibilities = responsibilities;
    }

}
