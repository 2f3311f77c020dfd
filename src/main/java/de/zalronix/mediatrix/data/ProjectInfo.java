/*
 * Carries a project's id, name, lock data and email address for display in lists and choices.
 * Equality and hashing use the id alone, and the text shown is the name.
 */
package de.zalronix.mediatrix.data;

import de.zalronix.mediatrix.api.interfaces.IInfo;
import java.io.Serializable;

/** Kurzinfo eines Projekts für Listen und Auswahlfelder. */
public class ProjectInfo implements Serializable, IInfo {
    private static final long serialVersionUID = 1L;
    private int id;
    private String name;
    private int lockedBy;
    private long lockedAt;
    private String emailAddress;

    public ProjectInfo() {
    }

    /** Eintrag ohne Projekt (z.B. "Alle") mit dem angezeigten Namen */
    public ProjectInfo(String name) {
        this.name = name;
    }

    @Override
    public boolean equals(Object obj) {
        // Only ids are compared. Entries made with the name-only constructor all have id 0, so
        // they equal one another, and any project whose id is still 0, whatever their names.
        return obj instanceof ProjectInfo && ((ProjectInfo) obj).id == id;
    }

    @Override
    public int hashCode() {
        return id;
    }

    @Override
    public String toString() {
        // Returns null when no name was set, for example after the no-argument constructor.
        return name;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setLockedBy(int lockedBy) {
        this.lockedBy = lockedBy;
    }

    public void setLockedAt(long lockedAt) {
        this.lockedAt = lockedAt;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

}
