/*
 * Carries a short, serializable customer record that is filled only through setters: ids, names,
 * company, mail address and a comment flag.
 */
package de.zalronix.mediatrix.data;

import java.io.Serializable;

/** Short view of a customer. */
public class CustomerInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String company;
    private String email;
    private String firstname;
    /**
     * Int ids default to 0 and the string fields to null until their setters run.
     */
    private int id;
    private String name;
    private int projectId;

    public void setCompany(String company) {
        this.company = company;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setFirstname(String firstname) {
        this.firstname = firstname;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setProjectId(int projectId) {
        this.projectId = projectId;
    }

    /**
     * Stays false until setComment is called.
     */
    private boolean comment;

    public void setComment(boolean comment) {
        this.comment = comment;
    }
}
