/*
 * Holds a compact, serializable view of one question for lists. It is filled through setters and
 * can turn itself into a partly filled Question through toQuestion. Apart from serialization, its
 * values leave this class only through that conversion.
 */
package de.zalronix.mediatrix.data;

import java.io.Serializable;

/** Kurzinfo einer Frage für Listen (z.B. die Fragen eines Vorgangs). */
public class QuestionInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private int questionId;
    private int caseId;
    private int type;
    private String state;
    private String subject;
    private int lockedBy;
    private boolean hasAttachments;
    private boolean answered;
    private boolean servicecenter;
    private long escalationDate;
    private int escalationLevel;
    private long emailDate;
    private boolean original;
    private int subprojectId;
    private int projectId;
    private int language;
    private int reservedFor;

    /** Frage mit den Werten dieser Kurzinfo */
    public Question toQuestion() {
        // Starts from a fresh Question, so every field not set below keeps the Question default,
        // for example an empty globalStatus, an empty keywords list and null answers.
        Question question = new Question();
        // questionId becomes the inherited id, and the state string is written as the Email
        // status, not into Question's int state field.
        question.setId(questionId);
        question.setCaseId(caseId);
        // type, subject, lockedBy and emailDate go through setters that Question inherits from
        // Email.
        question.setType(type);
        question.setStatus(state);
        question.setSubject(subject);
        question.setLockedBy(lockedBy);
        question.setServicecenter(servicecenter);
        // answered sets only the hasAnswers flag. No answer objects are created, so the answers
        // list stays null.
        question.setHasAnswers(answered);
        question.setEscalationDate(escalationDate);
        question.setEscalationLevel(escalationLevel);
        question.setEmailDate(emailDate);
        question.setSubprojectId(subprojectId);
        question.setProjectId(projectId);
        question.setLanguage(language);
        question.setReservedFor(reservedFor);
        // Each call returns a new Question built from primitives and strings, so changing it does
        // not change this info object.
        return question;
    }

    public void setQuestionId(int questionId) {
        this.questionId = questionId;
    }

    public void setCaseId(int caseId) {
        this.caseId = caseId;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setLockedBy(int lockedBy) {
        this.lockedBy = lockedBy;
    }

    public void setHasAttachments(boolean hasAttachments) {
        this.hasAttachments = hasAttachments;
    }

    public void setAnswered(boolean answered) {
        this.answered = answered;
    }

    public void setServicecenter(boolean servicecenter) {
        this.servicecenter = servicecenter;
    }

    public void setEscalationDate(long escalationDate) {
        this.escalationDate = escalationDate;
    }

    public void setEscalationLevel(int escalationLevel) {
        this.escalationLevel = escalationLevel;
    }

    public void setEmailDate(long emailDate) {
        this.emailDate = emailDate;
    }

    public void setOriginal(boolean original) {
        this.original = original;
    }

    public void setSubprojectId(int subprojectId) {
        this.subprojectId = subprojectId;
    }

    public void setProjectId(int projectId) {
        this.projectId = projectId;
    }

    public void setLanguage(int language) {
        this.language = language;
    }

    public void setReservedFor(int reservedFor) {
        this.reservedFor = reservedFor;
    }

}
