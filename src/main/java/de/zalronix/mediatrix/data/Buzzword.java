/*
 * Serializable bean for one highlighted word of a subproject: the word, a colour as an int,
 * project and subproject ids, and lock, deletion and change data. It holds values only; no
 * matching logic lives in it.
 */
package de.zalronix.mediatrix.data;

import java.io.Serializable;

/** Highlighted word of a subproject. */
public class Buzzword implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The colour is a single int whose encoding is not defined in this class.
     */
    private int color;
    private long deletedAt;
    private int id;
    private long lockedAt;
    private int lockedBy;
    /**
     * Both projectId and subprojectId are stored, and nothing here checks that they agree.
     */
    private int projectId;
    private int subprojectId;
    private String word;
    /**
     * This field has only a setter in this class and defaults to false.
     */
    private boolean changed;

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public long getDeletedAt() {
        return deletedAt;
    }

    public void setDeletedAt(long deletedAt) {
        this.deletedAt = deletedAt;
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

    public int getProjectId() {
        return projectId;
    }

    public void setProjectId(int projectId) {
        this.projectId = projectId;
    }

    public int getSubprojectId() {
        return subprojectId;
    }

    public void setSubprojectId(int subprojectId) {
        this.subprojectId = subprojectId;
    }

    public String getWord() {
        return word;
    }

    public void setWord(String word) {
        this.word = word;
    }

    public void setChanged(boolean changed) {
        this.changed = changed;
    }
}
