/*
 * Holds one folder's id, name, parent id and subproject id, plus an in-memory list of child
 * folders. Nothing here ties parentid to children, so callers must fill both consistently.
 * children starts empty, and setChildren keeps the given list itself.
 */
package de.zalronix.mediatrix.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** Folder of a subproject; folders form a tree. */
public class Folder implements Serializable {
    private static final long serialVersionUID = 1L;

    private int id;
    private String name;
    private int parentid;
    private int subprojectId;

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

    public int getParentid() {
        return parentid;
    }

    public void setParentid(int parentid) {
        this.parentid = parentid;
    }

    public int getSubprojectId() {
        return subprojectId;
    }

    public void setSubprojectId(int subprojectId) {
        this.subprojectId = subprojectId;
    }

    private List<Folder> children = new ArrayList<Folder>();

    public List<Folder> getChildren() {
        return children;
    }

    public void setChildren(List<Folder> children) {
        this.children = children;
    }
}
