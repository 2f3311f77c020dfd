/* Stand-in for the outside text-analysis engine. */
package de.zalronix.contex.data.icat;

import java.io.Serializable;

/** A category found for a document: its path and relevance. */
public class Category implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean isDefault;
    private String path;
    private double relevance;

    public void setDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public double getRelevance() {
        return relevance;
    }

    public void setRelevance(double relevance) {
        this.relevance = relevance;
    }

    @Override
    public String toString() {
        return path + " (" + relevance + ")";
    }
}
