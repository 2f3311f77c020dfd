/*
 * Carries the short list view of an operator: id, lock holder and lock time, display text, and
 * flags for active, external, deletion time and report visibility. Values arrive through plain
 * setters, and toString returns the stored display text so that lists show it directly.
 */
package de.zalronix.mediatrix.data;

import java.io.Serializable;

/** Kurzinfo eines Mitarbeiters für Listen. */
public class OperatorInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private int id;
    private int lockedBy;
    private long lockedAt;
    /**
     * toString returns this field as is, so it yields null until setStringRepresentations has been
     * called.
     */
    private String stringRepresentations;
    private boolean active;
    private long deletedAt;
    private boolean extern;
    private boolean invisibleInReports;

    public OperatorInfo() {
    }

    public OperatorInfo(int id) {
        this.id = id;
    }

    /**
     * Reports the flag stored by setExtern, which is false after either constructor until set.
     */
    public boolean isExternal() {
        return extern;
    }

    public void setExtern(boolean extern) {
        this.extern = extern;
    }

    @Override
    public String toString() {
        return stringRepresentations;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setLockedBy(int lockedBy) {
        this.lockedBy = lockedBy;
    }

    public void setLockedAt(long lockedAt) {
        this.lockedAt = lockedAt;
    }

    public String getStringRepresentations() {
        return stringRepresentations;
    }

    public void setStringRepresentations(String stringRepresentations) {
        this.stringRepresentations = stringRepresentations;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setDeletedAt(long deletedAt) {
        this.deletedAt = deletedAt;
    }

    public void setInvisibleInReports(boolean invisibleInReports) {
        this.invisibleInReports = invisibleInReports;
    }

}
