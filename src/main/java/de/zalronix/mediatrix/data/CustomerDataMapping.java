/*
 * Maps tag names to customer fields for one fixed project id; iteration follows first insertion,
 * and putting an existing key again keeps its place.
 */
package de.zalronix.mediatrix.data;

import java.util.LinkedHashMap;

/** Mapping of tag names to customer fields for one project. */
public class CustomerDataMapping extends LinkedHashMap<String, String> {
    private static final long serialVersionUID = 1L;

    private final int projectId;
    private boolean changed;

    public CustomerDataMapping(int projectId) {
        this.projectId = projectId;
    }

    public int getProjectId() {
        return projectId;
    }

    public void setChanged(boolean changed) {
        this.changed = changed;
    }
}
