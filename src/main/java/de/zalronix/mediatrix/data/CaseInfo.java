/*
 * Serializable short view of a case with its id, creation time and title. Only the id has a
 * getter.
 */
package de.zalronix.mediatrix.data;

import java.io.Serializable;

/** Short view of a case. */
public class CaseInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private int id;
    private long createDate;
    private String title;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setCreateDate(long createDate) {
        this.createDate = createDate;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
