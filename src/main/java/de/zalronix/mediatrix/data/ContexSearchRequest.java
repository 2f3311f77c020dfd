/*
 * Serializable parameter set for one search against a ContexMaster. It holds the query text with
 * its query and search types, a namespace, a result limit and the two flags linguistic and pages.
 */
package de.zalronix.mediatrix.data;

import java.io.Serializable;

/** Search request against a text-analysis master. */
public class ContexSearchRequest implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Holds a reference to the master, not a copy, so later changes to that master object are seen
     * through this request.
     */
    private ContexMaster master;
    /**
     * A plain int that defaults to 0 on a new instance. Nothing here checks its range.
     */
    private int maxresults;
    private String namespace;
    private String query;
    private String querytype;
    private String searchtype;
    private boolean linguistic;
    private boolean pages;

    public ContexMaster getMaster() {
        return master;
    }

    public void setMaster(ContexMaster master) {
        this.master = master;
    }

    public int getMaxresults() {
        return maxresults;
    }

    public void setMaxresults(int maxresults) {
        this.maxresults = maxresults;
    }

    public String getNamespace() {
        return namespace;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public String getQuerytype() {
        return querytype;
    }

    public void setQuerytype(String querytype) {
        this.querytype = querytype;
    }

    public String getSearchtype() {
        return searchtype;
    }

    public void setSearchtype(String searchtype) {
        this.searchtype = searchtype;
    }

    public boolean isLinguistic() {
        return linguistic;
    }

    public void setLinguistic(boolean linguistic) {
        this.linguistic = linguistic;
    }

    public boolean isPages() {
        return pages;
    }

    public void setPages(boolean pages) {
        this.pages = pages;
    }
}
