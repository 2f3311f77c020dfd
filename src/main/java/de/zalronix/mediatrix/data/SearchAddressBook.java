/*
 * Holds the project and the search text for an address book search.
 */
package de.zalronix.mediatrix.data;

import java.io.Serializable;

/** Suche im Adressbuch eines Projekts. */
public class SearchAddressBook implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * An Integer rather than an int, so the project can be left null.
     */
    private Integer projectID;
    private String searchText;

    public Integer getProjectID() {
        return projectID;
    }

    public void setProjectID(Integer projectID) {
        this.projectID = projectID;
    }

    public String getSearchText() {
        return searchText;
    }

    public void setSearchText(String searchText) {
        this.searchText = searchText;
    }

}
