/*
 * Holds, for one project and language, a word together with the alias that stands for it in the
 * selfservice search.
 */
package de.zalronix.mediatrix.data;

import java.io.Serializable;

/** Ein Alias für ein Wort in der Selfservice-Suche eines Projekts. */
public class SelfserviceAlias implements Serializable {
    private static final long serialVersionUID = 1L;
    private int projectId;
    /**
     * A language number, stored and returned as given.
     */
    private int language;
    private String word;
    private String alias;

    public int getProjectId() {
        return projectId;
    }

    public void setProjectId(int projectId) {
        this.projectId = projectId;
    }

    public int getLanguage() {
        return language;
    }

    public void setLanguage(int language) {
        this.language = language;
    }

    public String getWord() {
        return word;
    }

    public void setWord(String word) {
        this.word = word;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

}
