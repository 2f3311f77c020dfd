/*
 * Carries the title and comment text of a case search plus the project and subproject id lists to
 * search in. The getters return the stored references as they are, lists included.
 */
package de.zalronix.mediatrix.data.search;

import java.io.Serializable;
import java.util.List;

/** Suchparameter für Vorgänge: Titel, Anmerkung und die Projekte/Teilprojekte, in denen gesucht wird. */
public class CaseSearchParameters implements Serializable {
    private static final long serialVersionUID = 1L;
    private String title;
    private String comment;
    private List<Integer> projectsIds;
    private List<Integer> subprojectsIds;

    public String getTitle() {
        return title;
    }

    public String getComment() {
        return comment;
    }

    public List<Integer> getProjectsIds() {
        return projectsIds;
    }

    public List<Integer> getSubprojectsIds() {
        return subprojectsIds;
    }

}
