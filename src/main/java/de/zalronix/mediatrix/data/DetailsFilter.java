/*
 * Pairs a filter kind code with its search term and a long uuid, as a serializable bean.
 */
package de.zalronix.mediatrix.data;

import java.io.Serializable;

/** Search term of a filter (content, title, header or keyword). */
public class DetailsFilter implements Serializable {
    private static final long serialVersionUID = 1L;

    private String term;
    private long uuid;
    private int filter;

    /**
     * Leaves term null, and filter and uuid at 0, until the setters run.
     */
    public DetailsFilter() {
    }

    /**
     * Sets kind and term only; uuid stays 0 until setUuid is called.
     */
    public DetailsFilter(int filter, String term) {
        this.filter = filter;
        this.term = term;
    }

    public String getTerm() {
        return term;
    }

    public void setTerm(String term) {
        this.term = term;
    }

    public long getUuid() {
        return uuid;
    }

    public void setUuid(long uuid) {
        this.uuid = uuid;
    }

    public int getFilter() {
        return filter;
    }

    public void setFilter(int filter) {
        this.filter = filter;
    }
}
