/*
 * Pairs a subproject id with a relevance, both fixed by the constructor and unchangeable
 * afterwards. catName is the only field that can change, and it stays null until setCatName is
 * called.
 */
package de.zalronix.mediatrix.data;

import java.io.Serializable;

/** Subproject a filter assigns, with its relevance. */
public class FilterResult implements Serializable {
    private static final long serialVersionUID = 1L;

    private final int subprojectId;
    private final double relevance;
    private String catName;

    public FilterResult(int subprojectId, double relevance) {
        this.subprojectId = subprojectId;
        this.relevance = relevance;
    }

    public int getSubprojectId() {
        return subprojectId;
    }

    public double getRelevance() {
        return relevance;
    }

    public String getCatName() {
        return catName;
    }

    public void setCatName(String catName) {
        this.catName = catName;
    }
}
