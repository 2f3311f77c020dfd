/*
 * Holds one stopword for a language; the project id can only be set after construction, and no
 * getter reads it.
 */
package de.zalronix.mediatrix.data;

import java.io.Serializable;

/** Ein Stoppwort der Selfservice-Suche in einer Sprache. */
public class SelfserviceStopword implements Serializable {
    private static final long serialVersionUID = 1L;
    private int projectId;
    private int language;
    private String stop;

    public SelfserviceStopword(int language, String stop) {
        this.language = language;
        this.stop = stop;
    }

    public void setProjectId(int projectId) {
        this.projectId = projectId;
    }

    public int getLanguage() {
        return language;
    }

    public String getStop() {
        return stop;
    }

}
