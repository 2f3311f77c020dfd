/*
 * Extends the keyword id and name of KeywordList with the action that keyword triggers, the
 * project and subproject it applies to, and a changed flag. Each value is held exactly as set, and
 * the two names have setters only.
 */
package de.zalronix.mediatrix.data;

/** Action an operator's keyword triggers in a subproject. */
public class KeywordAction extends KeywordList {
    private static final long serialVersionUID = 1L;

    /**
     * Action code kept as a plain int; this class gives its values no meaning.
     */
    private int action;
    private int id;
    private int projectId;
    private int subprojectId;
    /**
     * Set and cleared only by callers through setChanged; nothing in this class changes it.
     */
    private boolean changed;
    private String projectName;
    private String subprojectName;

    public int getAction() {
        return action;
    }

    public void setAction(int action) {
        this.action = action;
    }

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

    public int getSubprojectId() {
        return subprojectId;
    }

    public void setSubprojectId(int subprojectId) {
        this.subprojectId = subprojectId;
    }

    public boolean isChanged() {
        return changed;
    }

    public void setChanged(boolean changed) {
        this.changed = changed;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    public void setSubprojectName(String subprojectName) {
        this.subprojectName = subprojectName;
    }
}
