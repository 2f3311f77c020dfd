package de.zalronix.mediatrix.modules.ptme.data;

import java.io.Serializable;

/**
 * Einstellungen eines Projekts in der Textmodul-Engine (PTME): Projekt-Id und die taegliche
 * Relevanz, mit der ein PTME-Treffer als Filterergebnis zaehlt.
 */
public class ProjectData implements Serializable {

    private static final long serialVersionUID = 1L;

    private int projectid;
    private double dailyrel;

    public int getProjectid() {
        return projectid;
    }

    public void setProjectid(int projectid) {
        this.projectid = projectid;
    }

    public double getDailyrel() {
        return dailyrel;
    }

    public void setDailyrel(double dailyrel) {
        this.dailyrel = dailyrel;
    }
}
