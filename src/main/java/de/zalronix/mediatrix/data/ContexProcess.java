/*
 * Serializable process definition of the text-analysis engine for a project and subproject. It
 * holds the XML text, a comment, and the creation, change and activation times, and it reports
 * itself as activated from the activation time alone.
 */
package de.zalronix.mediatrix.data;

import java.io.Serializable;

/** Process definition of the text-analysis engine. */
public class ContexProcess implements Serializable {
    private static final long serialVersionUID = 1L;

    private long activatedAt;
    private long changedAt;
    private String comment;
    private long createdAt;
    private int id;
    private String name;
    private int projectId;
    private int subprojectId;
    private String xml;

    public long getActivatedAt() {
        return activatedAt;
    }

    public void setActivatedAt(long activatedAt) {
        this.activatedAt = activatedAt;
    }

    public long getChangedAt() {
        return changedAt;
    }

    public void setChangedAt(long changedAt) {
        this.changedAt = changedAt;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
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

    /**
     * The accessors use XML in capitals. Bean introspection keeps a name whose first two letters
     * are capitals unchanged, so tools see the property as XML rather than xml.
     */
    public String getXML() {
        return xml;
    }

    public void setXML(String xml) {
        this.xml = xml;
    }

    /**
     * A positive activation time means activated. Zero, the default on a new instance, and any
     * negative value count as not activated, so after setActivatedAt(0) this returns false.
     */
    public boolean isActivated() {
        return activatedAt > 0;
    }
}
