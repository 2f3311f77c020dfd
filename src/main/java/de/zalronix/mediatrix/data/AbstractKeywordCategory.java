/*
 * Abstract serializable bean for one node of a keyword hierarchy, holding its id, owning project,
 * parent node id and display name. The hierarchy exists only through parentId values, not object
 * references.
 */
package de.zalronix.mediatrix.data;

import java.io.Serializable;

/** Node of the keyword tree: a keyword category or a keyword. */
public abstract class AbstractKeywordCategory implements Serializable {
    private static final long serialVersionUID = 1L;

    private int id;
    private int projectId;
    private int parentId;
    private String name;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getProjectId() {
        return projectId;
    }

    public void setProjectId(int projectId) {
        this.projectId = projectId;
    }

    public int getParentId() {
        return parentId;
    }

    public void setParentId(int parentId) {
        this.parentId = parentId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        // Returns the raw name, so a node whose name was never set prints as null.
        return name;
    }
}
