/*
 * Serializable bean with one project's alarm mail recipients and two flags; every value passes
 * through its setter unchanged.
 */
package de.zalronix.mediatrix.data;

import java.io.Serializable;

/** Alarm mail settings of a project. */
public class AlarmSettings implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * All recipients sit in one string, so the separator between several addresses is a matter
     * between whoever writes and reads it.
     */
    private String addresses;
    private int projectId;
    private boolean extra;

    public String getAddresses() {
        return addresses;
    }

    public void setAddresses(String addresses) {
        this.addresses = addresses;
    }

    public int getProjectId() {
        return projectId;
    }

    public void setProjectId(int projectId) {
        this.projectId = projectId;
    }

    public boolean isExtra() {
        return extra;
    }

    public void setExtra(boolean extra) {
        this.extra = extra;
    }

    /**
     * Accessed through isDefault and setDefault, whose names differ from this field's; starts
     * false.
     */
    private boolean defaultAddresses;

    /** Whether the alarm goes to the project's default addresses. */
    public boolean isDefault() {
        return defaultAddresses;
    }

    public void setDefault(boolean defaultAddresses) {
        this.defaultAddresses = defaultAddresses;
    }
}
