/*
 * Holds a subproject id and a percentage for one responsibility; no range is checked on either
 * value.
 */
package de.zalronix.mediatrix.data;

import java.io.Serializable;

/** Zuständigkeit eines Mitarbeiters für ein Teilprojekt in Prozent. */
public class ResponsibilityPercent implements Serializable {
    private static final long serialVersionUID = 1L;
    private int subprojectId;
    private int percent;

    public int getSubprojectId() {
        return subprojectId;
    }

    public void setSubprojectId(int subprojectId) {
        this.subprojectId = subprojectId;
    }

    public int getPercent() {
        return percent;
    }

    public void setPercent(int percent) {
        this.percent = percent;
    }

}
