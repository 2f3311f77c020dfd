/*
 * Mutable category implementing ITextCategory, belonging to a project through projectId and linked
 * to its parent through parentId and to its children through a list. It carries descriptions,
 * priority, publish flag, web title and lock and deletion data. copy takes every field from any
 * ITextCategory, so a category can be filled from another implementation of the interface.
 */
package de.zalronix.mediatrix.data;

import de.zalronix.mediatrix.api.interfaces.textobjects.ITextCategory;
import java.util.ArrayList;
import java.util.List;

/** Category of text objects; categories form a tree per project. */
public class Category extends ErpsData implements ITextCategory {
    private static final long serialVersionUID = 1L;

    private int id;
    private int projectId;
    /**
     * Id of the parent category. The children list is held separately, and nothing here keeps the
     * two sides consistent with each other.
     */
    private int parentId;
    private int priority;
    private String shortDescription;
    private String longDescription;
    /** Empty unless the category's meta data (kategorie_meta) give one: the text-object dialog's tree reads it. */
    private String webTitle = "";
    private boolean published;
    private int lockedBy;
    private long lockedAt;
    private long deletedAt;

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

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public String getShortDescription() {
        return shortDescription;
    }

    public void setShortDescription(String shortDescription) {
        this.shortDescription = shortDescription;
    }

    public String getLongDescription() {
        return longDescription;
    }

    public void setLongDescription(String longDescription) {
        this.longDescription = longDescription;
    }

    public String getWebTitle() {
        return webTitle;
    }

    public void setWebTitle(String webTitle) {
        this.webTitle = webTitle;
    }

    public boolean isPublished() {
        return published;
    }

    public void setPublished(boolean published) {
        this.published = published;
    }

    public int getLockedBy() {
        return lockedBy;
    }

    public void setLockedBy(int lockedBy) {
        this.lockedBy = lockedBy;
    }

    public long getLockedAt() {
        return lockedAt;
    }

    public void setLockedAt(long lockedAt) {
        this.lockedAt = lockedAt;
    }

    public long getDeletedAt() {
        return deletedAt;
    }

    public void setDeletedAt(long deletedAt) {
        this.deletedAt = deletedAt;
    }

    /**
     * Children are typed as the interface, so any ITextCategory implementation can sit in the
     * tree. getChildren returns the live list, so edits to it change this category directly.
     */
    private List<ITextCategory> children = new ArrayList<ITextCategory>();

    public List<ITextCategory> getChildren() {
        return children;
    }

    public void setChildren(List<ITextCategory> children) {
        this.children = children;
    }

    public void copy(ITextCategory o) {
        id = o.getId();
        projectId = o.getProjectId();
        parentId = o.getParentId();
        priority = o.getPriority();
        shortDescription = o.getShortDescription();
        longDescription = o.getLongDescription();
        webTitle = o.getWebTitle();
        published = o.isPublished();
        lockedBy = o.getLockedBy();
        lockedAt = o.getLockedAt();
        deletedAt = o.getDeletedAt();
        // Copies the child list into a new ArrayList, so adding or removing children here leaves
        // o's list unchanged, but the child objects themselves are shared. If o returns null
        // children, the ArrayList constructor throws a NullPointerException.
        children = new ArrayList<ITextCategory>(o.getChildren());
    }
}
