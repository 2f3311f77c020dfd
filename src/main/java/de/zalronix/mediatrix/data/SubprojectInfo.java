/*
 * Holds a short summary of a subproject for lists and selection fields: ids, names, lock state,
 * reply settings, maxAge, several flags and the folder list. It sorts by name ignoring case, while
 * equality and hash code depend on the id alone, so two entries with the same name but different
 * ids sort as equal yet are not equal. toSubproject turns it back into a Subproject that has only
 * these values, and projectName is not copied in either direction.
 */
package de.zalronix.mediatrix.data;

import de.zalronix.mediatrix.api.interfaces.IInfo;
import java.io.Serializable;
import java.util.List;

/** Kurzinfo eines Teilprojekts für Listen und Auswahlfelder. */
public class SubprojectInfo implements Serializable, IInfo, Comparable<SubprojectInfo> {
    private static final long serialVersionUID = 1L;
    private int id;
    private int projectId;
    private String projectName;
    private String name;
    private int lockedBy;
    private long lockedAt;
    private String externalEmail;
    private boolean externalReply;
    private String replyAddress;
    private int maxAge;
    private boolean template;
    private boolean notAllowedToComplete;
    private boolean workTime;
    private boolean keywordObligation;
    private boolean spam;
    private boolean ruleBasedEscalation;
    private List<Folder> folder;

    /** Teilprojekt mit den Werten dieser Kurzinfo */
    public Subproject toSubproject() {
        // Starts from the id constructor and copies the same fields that
        // Subproject.toSubprojectInfo fills. Every other Subproject field keeps its default, such
        // as empty operator lists and a fresh OperationalTime.
        Subproject subproject = new Subproject(id);
        subproject.setProjectId(projectId);
        subproject.setName(name);
        subproject.setLockedBy(lockedBy);
        subproject.setLockedAt(lockedAt);
        subproject.setExternalEmail(externalEmail);
        subproject.setExternalReply(externalReply);
        subproject.setReplyAddress(replyAddress);
        subproject.setMaxAge(maxAge);
        subproject.setTemplate(template);
        subproject.setNotAllowedToComplete(notAllowedToComplete);
        subproject.setWorkTime(workTime);
        subproject.setKeywordObligation(keywordObligation);
        subproject.setSpam(spam);
        subproject.setRuleBasedEscalation(ruleBasedEscalation);
        // Passes the folder list by reference, not as a copy.
        subproject.setFolder(folder);
        return subproject;
    }

    @Override
    public int compareTo(SubprojectInfo other) {
        // A null name counts as an empty string, so it sorts before any named entry: null against
        // "Alpha" compares "" with "Alpha" and gives a negative result. A null other throws
        // NullPointerException.
        String a = name == null ? "" : name;
        String b = other.name == null ? "" : other.name;
        return a.compareToIgnoreCase(b);
    }

    @Override
    public boolean equals(Object obj) {
        // Only the ids decide equality, and instanceof also rejects null.
        return obj instanceof SubprojectInfo && ((SubprojectInfo) obj).id == id;
    }

    @Override
    public int hashCode() {
        // The id itself is the hash, which keeps it in line with equals.
        return id;
    }

    @Override
    public String toString() {
        // Returns the name that selection fields show, which is null when no name is set.
        return name;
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

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setLockedBy(int lockedBy) {
        this.lockedBy = lockedBy;
    }

    public void setLockedAt(long lockedAt) {
        this.lockedAt = lockedAt;
    }

    public void setExternalEmail(String externalEmail) {
        this.externalEmail = externalEmail;
    }

    public void setExternalReply(boolean externalReply) {
        this.externalReply = externalReply;
    }

    public String getReplyAddress() {
        return replyAddress;
    }

    public void setReplyAddress(String replyAddress) {
        this.replyAddress = replyAddress;
    }

    public int getMaxAge() {
        return maxAge;
    }

    public void setMaxAge(int maxAge) {
        this.maxAge = maxAge;
    }

    public void setTemplate(boolean template) {
        this.template = template;
    }

    public boolean isNotAllowedToComplete() {
        return notAllowedToComplete;
    }

    public void setNotAllowedToComplete(boolean notAllowedToComplete) {
        this.notAllowedToComplete = notAllowedToComplete;
    }

    public boolean isWorkTime() {
        return workTime;
    }

    public void setWorkTime(boolean workTime) {
        this.workTime = workTime;
    }

    public void setKeywordObligation(boolean keywordObligation) {
        this.keywordObligation = keywordObligation;
    }

    public void setSpam(boolean spam) {
        this.spam = spam;
    }

    public boolean isRuleBasedEscalation() {
        return ruleBasedEscalation;
    }

    public void setRuleBasedEscalation(boolean ruleBasedEscalation) {
        this.ruleBasedEscalation = ruleBasedEscalation;
    }

    public void setFolder(List<Folder> folder) {
        this.folder = folder;
    }

}
