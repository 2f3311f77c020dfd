/*
 * Declares a text-module category that holds its own id, its parent's id and a list of child
 * categories, so a tree can be walked down through getChildren or up by parent id.
 */
package de.zalronix.mediatrix.api.interfaces.textobjects;

import java.util.List;

/** A category of text modules; categories form a tree per project. */
public interface ITextCategory {

    List<ITextCategory> getChildren();

    /**
     * Deletion and lock values (deletedAt, lockedAt, lockedBy) have getters but no setters here,
     * so they are read-only through this interface.
     */
    long getDeletedAt();

    int getId();

    long getLockedAt();

    int getLockedBy();

    String getLongDescription();

    int getParentId();

    int getPriority();

    int getProjectId();

    String getShortDescription();

    String getWebTitle();

    boolean isPublished();

    void setId(int id);

    void setChildren(List<ITextCategory> children);

    void setParentId(int parentId);

    void setLongDescription(String longDescription);

    void setPriority(int priority);

    void setProjectId(int projectId);

    void setPublished(boolean published);

    void setShortDescription(String shortDescription);

    void setWebTitle(String webTitle);
}
