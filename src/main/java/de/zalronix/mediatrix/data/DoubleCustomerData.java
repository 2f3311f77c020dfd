/*
 * Records one mail address found on several customers of a project, together with how many
 * customers share it.
 */
package de.zalronix.mediatrix.data;

import java.io.Serializable;

/** Mail address held by more than one customer of a project. */
public class DoubleCustomerData implements Serializable {
    private static final long serialVersionUID = 1L;

    private String email;
    private int projectId;
    /**
     * A plain number set by the caller; nothing here checks that it is above one.
     */
    private int count;

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public int getProjectId() {
        return projectId;
    }

    public void setProjectId(int projectId) {
        this.projectId = projectId;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
