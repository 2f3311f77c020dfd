/*
 * Serializable bean for one address-book contact of a project: company, names and e-mail, plus
 * fields for locking and deletion. Values are filled only through setters and nothing is
 * validated.
 */
package de.zalronix.mediatrix.data;

import java.io.Serializable;

/** Entry of a project address book. */
public class Address implements Serializable {
    private static final long serialVersionUID = 1L;

    private String company;
    /**
     * deletedAt, lockedAt and lockedBy all start at 0, and this class never sets or compares them
     * itself, so any rule for what marks an entry deleted or locked lies with its callers.
     */
    private long deletedAt;
    private String email;
    private String firstname;
    private int id;
    private long lockedAt;
    private int lockedBy;
    private String name;
    private int projectId;

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public long getDeletedAt() {
        return deletedAt;
    }

    public void setDeletedAt(long deletedAt) {
        this.deletedAt = deletedAt;
    }

    public String getEmail() {
        return email;
    }

    /**
     * The address is stored as given, with no format check or normalisation.
     */
    public void setEmail(String email) {
        this.email = email;
    }

    public String getFirstname() {
        return firstname;
    }

    public void setFirstname(String firstname) {
        this.firstname = firstname;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public long getLockedAt() {
        return lockedAt;
    }

    public void setLockedAt(long lockedAt) {
        this.lockedAt = lockedAt;
    }

    public int getLockedBy() {
        return lockedBy;
    }

    public void setLockedBy(int lockedBy) {
        this.lockedBy = lockedBy;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getProjectId() {
        return projectId;
    }

    public void setProjectId(int projectId) {
        this.projectId = projectId;
    }
}
