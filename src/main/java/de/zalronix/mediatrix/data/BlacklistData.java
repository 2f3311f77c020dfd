/*
 * Serializable entry for one blocked sender address, with an id and a deletion value; it stores
 * what its setters receive, with no matching or normalisation of the address.
 */
package de.zalronix.mediatrix.data;

import java.io.Serializable;

/** Blacklisted sender address. */
public class BlacklistData implements Serializable {
    private static final long serialVersionUID = 1L;

    private long deletedAt;
    private String email;
    private int id;

    public long getDeletedAt() {
        return deletedAt;
    }

    public void setDeletedAt(long deletedAt) {
        this.deletedAt = deletedAt;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
}
