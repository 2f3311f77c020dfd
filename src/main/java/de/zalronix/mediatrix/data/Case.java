/*
 * Serializable case holding one customer's questions on a matter, together with archive, lock,
 * deletion and visibility data. addQuestion appends to the question list and also sets the
 * hasQuestions flag. hasQuestions() is true when that flag is set or the list is non-empty, so a
 * flag set through setHasQuestions can report questions that the list does not hold. Annotations
 * are kept in two lists, those already present and newly added ones. createServiceCenter turns an
 * instance into a customer's visible default case.
 */
package de.zalronix.mediatrix.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** Case (Vorgang): the questions of one customer on one matter. */
public class Case implements Serializable {
    private static final long serialVersionUID = 1L;

    private int archiveId;
    private String comment;
    private long createDate;
    private int customerId;
    private long deletedAt;
    private int id;
    private long lockedAt;
    private int lockedBy;
    private int owner;
    private boolean archived;
    private boolean defaultCase;
    private boolean visible;
    private String title;

    /**
     * getQuestions returns this mutable list directly. setQuestions swaps in the caller's list
     * without copying it.
     */
    private List<Question> questions = new ArrayList<Question>();
    /**
     * Kept apart from the list so a case can signal that it has questions without holding them.
     * addQuestion sets it, and only setHasQuestions(false) clears it.
     */
    private boolean hasQuestions;
    private List<AnswerAnnotation> annotations = new ArrayList<AnswerAnnotation>();
    /**
     * Separate from annotations. Nothing in this class moves entries from this list into the other
     * one.
     */
    private List<AnswerAnnotation> newAnnotations = new ArrayList<AnswerAnnotation>();

    public Case() {
    }

    /**
     * Sets only the id. Every other field keeps its default: zero, false, a null title and empty
     * lists.
     */
    public Case(int id) {
        this.id = id;
    }

    public int getArchiveId() {
        return archiveId;
    }

    public void setArchiveId(int archiveId) {
        this.archiveId = archiveId;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public long getCreateDate() {
        return createDate;
    }

    public void setCreateDate(long createDate) {
        this.createDate = createDate;
    }

    public int getCustomerId() {
        return customerId;
    }

    public void setCustomerId(int customerId) {
        this.customerId = customerId;
    }

    public long getDeletedAt() {
        return deletedAt;
    }

    public void setDeletedAt(long deletedAt) {
        this.deletedAt = deletedAt;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public long getLockedAt() {
        return lockedAt;
    }

    public void setLockedAt(long lockedAt) {
        this.lockedAt = lockedAt;
    }

    public int getLockedBy() {
        return lockedBy;
    }

    public void setLockedBy(int lockedBy) {
        this.lockedBy = lockedBy;
    }

    public int getOwner() {
        return owner;
    }

    public void setOwner(int owner) {
        this.owner = owner;
    }

    public boolean isArchived() {
        return archived;
    }

    public void setArchived(boolean archived) {
        this.archived = archived;
    }

    public boolean isDefaultCase() {
        return defaultCase;
    }

    public void setDefaultCase(boolean defaultCase) {
        this.defaultCase = defaultCase;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    @Override
    public String toString() {
        // Returns the empty string rather than null when no title is set, so callers of toString
        // never get null.
        return title != null ? title : "";
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public List<Question> getQuestions() {
        return questions;
    }

    public void addQuestion(Question question) {
        questions.add(question);
        hasQuestions = true;
    }

    public boolean hasQuestions() {
        // True if either source says so. For example, calling setHasQuestions(false) after
        // addQuestion still yields true, because the list is not empty.
        return hasQuestions || !questions.isEmpty();
    }

    public void setHasQuestions(boolean hasQuestions) {
        this.hasQuestions = hasQuestions;
    }

    public List<AnswerAnnotation> getAnnotations() {
        return annotations;
    }

    /** Annotations added since loading; storing inserts them. */
    public List<AnswerAnnotation> getNewAnnotations() {
        return newAnnotations;
    }

    public void setQuestions(List<Question> questions) {
        this.questions = questions;
    }

    /** Makes this the visible default case of a new customer. */
    public void createServiceCenter(int customerId) {
        // Only these five fields change, and id, owner and the lists keep their values. The
        // creation time is the system clock in milliseconds at the moment of the call.
        this.customerId = customerId;
        this.defaultCase = true;
        this.visible = true;
        this.createDate = System.currentTimeMillis();
        this.title = "ServiceCenter";
    }
}
