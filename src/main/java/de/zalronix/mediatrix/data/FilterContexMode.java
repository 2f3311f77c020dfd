/*
 * Plain serializable holder of an id, a name and a contexMasterId, with one getter and setter each
 * and no checks; both ids read 0 and name reads null until set.
 */
package de.zalronix.mediatrix.data;

import java.io.Serializable;

/** Item of the text-analysis engine a filter can use (subcategory, tree, process). */
public class FilterContexMode implements Serializable {
    private static final long serialVersionUID = 1L;

    private long id;
    private String name;
    private long contexMasterId;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getContexMasterId() {
        return contexMasterId;
    }

    public void setContexMasterId(long contexMasterId) {
        this.contexMasterId = contexMasterId;
    }
}
