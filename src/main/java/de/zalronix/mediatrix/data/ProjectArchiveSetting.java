/*
 * Holds one project's archive settings as a serializable value object. It has plain fields with
 * getters and setters and no logic of its own, so every rule about which values are valid lies
 * with the code that fills and reads it.
 */
package de.zalronix.mediatrix.data;

import java.io.Serializable;

/** Archiveinstellung eines Projekts (Tabelle projektarchiv). */
public class ProjectArchiveSetting implements Serializable {
    /**
     * Fixed serialization version; changing it makes instances serialized earlier unreadable.
     */
    private static final long serialVersionUID = 1L;
    private int id;
    private int archiveId;
    private int projectId;
    private boolean active;
    private boolean fileSystemActive;
    private boolean internalActive;
    private int minAge;
    private long lastRun;
    /**
     * basePath has no default in this class, so it reads as null until setBasePath runs.
     */
    private String basePath;
    private int chronTimeMinutes;
    private boolean changed;

    /**
     * Only the project id is set here. The other ids, counters and lastRun start at 0, every flag
     * starts at false and basePath starts at null until the setters run.
     */
    public ProjectArchiveSetting(int projectId) {
        this.projectId = projectId;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getArchiveId() {
        return archiveId;
    }

    public int getProjectId() {
        return projectId;
    }

    public void setProjectId(int projectId) {
        this.projectId = projectId;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isFileSystemActive() {
        return fileSystemActive;
    }

    public void setFileSystemActive(boolean fileSystemActive) {
        this.fileSystemActive = fileSystemActive;
    }

    public boolean isInternalActive() {
        return internalActive;
    }

    public void setInternalActive(boolean internalActive) {
        this.internalActive = internalActive;
    }

    public int getMinAge() {
        return minAge;
    }

    public void setMinAge(int minAge) {
        this.minAge = minAge;
    }

    public long getLastRun() {
        return lastRun;
    }

    public void setLastRun(long lastRun) {
        this.lastRun = lastRun;
    }

    public String getBasePath() {
        return basePath;
    }

    public void setBasePath(String basePath) {
        this.basePath = basePath;
    }

    public int getChronTimeMinutes() {
        return chronTimeMinutes;
    }

    public void setChronTimeMinutes(int chronTimeMinutes) {
        this.chronTimeMinutes = chronTimeMinutes;
    }

    public void setChanged(boolean changed) {
        this.changed = changed;
    }

}
