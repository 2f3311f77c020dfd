/*
 * Models a customer question as an Email extended with its processing state: case and subproject
 * ids, reservation, escalation times and levels, priority, forwarding targets, answers and
 * keywords. Besides plain accessors, it derives a priority from two inputs, builds an identifier
 * from unit and id, wraps a plain text body as HTML and copies state from another mail. copy and
 * the private copyRow work together: for a mail that is not a Question, this question's row data
 * is saved, the mail parts are taken over, and then the row data is restored.
 */
package de.zalronix.mediatrix.data;

import de.zalronix.mediatrix.api.interfaces.IEmail;
import java.util.ArrayList;
import java.util.List;
import org.apache.commons.lang.StringEscapeUtils;

/** Eine Kundenanfrage (Tabelle frage): die E-Mail mit Bearbeitungsstand, Zuordnung und Eskalation. */
public class Question extends Email {
    private int caseId;
    private int subprojectId;
    /**
     * globalStatus starts as an empty string rather than null, so a fresh question can be read
     * without a null check until setGlobalStatus passes null in.
     */
    private String globalStatus = "";
    private boolean reserved;
    private int reservedFor;
    private long escalationDate;
    private String forwardedTo;
    private long requeueTime;
    private boolean servicecenter;
    private boolean servicecenterAnswered;
    private boolean escalation;
    private int priority;
    private int escalationLevel;
    private long workingTime;
    private long workingEnd;
    private long idlePeriodTime;
    private long escalationStart;
    private int folderId;
    private int orginal;
    private int incomingSubproject;
    private int language;
    private int assignedBy;
    private int completedBy;
    private String docId;
    private String contactId;
    private int operatorForwardId;
    private int rejected;
    private int subprojectForwardId;
    private String note;
    private String envelope;
    private int owner;
    private int state;
    private String unit;
    private String whiteKey;
    private boolean hasAnswers;
    private List<Answer> answers;
    /**
     * answers starts as null, while keywords starts as an empty, modifiable ArrayList. getKeywords
     * on a fresh question therefore returns null only after setKeywords or copy has put null in.
     */
    private List<Keyword> keywords = new ArrayList<Keyword>();
    private boolean waitForReply;
    private boolean notice;
    private String extendedParameter;
    private int tempIDforLOG;
    private boolean learn;
    private boolean answerSaved;
    private boolean autoAnswer;
    private String autoAnswerSubject;
    private String operator;
    private int operatorQueue;
    private boolean changed;

    private static final long serialVersionUID = 1L;

    /** Priorität aus der der Frage und der des Kunden: die höhere gilt */
    public void setPriority(int questionPriority, int customerPriority) {
        // For question priority 2 and customer priority 5 this stores 5, and for 7 and 3 it stores
        // 7; equal values store that value.
        this.priority = Math.max(questionPriority, customerPriority);
    }

    /**
     * Reports the stored flag only. It is not derived from the answers list, and setAnswers and
     * setHasAnswers change one without the other.
     */
    public boolean hasAnswers() {
        return hasAnswers;
    }

    public boolean shouldLearn() {
        return learn;
    }

    public String getXMailer() {
        // getHeader is inherited. A missing X-Mailer header is returned as an empty string, so
        // callers can compare or log the value without a null check.
        String xMailer = getHeader("X-Mailer");
        return xMailer == null ? "" : xMailer;
    }

    /** Bleibende Kennung der Frage als URI (Einheit und Id) */
    public String getUniqueUnmutableIdentifier() {
        // The unit is trimmed and followed by a slash, and it is left out when null or blank. Unit
        // " sales " with id 42 gives "question:sales/42", and no unit gives "question:42". The id
        // comes from the inherited getId.
        return "question:" + (unit == null || unit.trim().isEmpty() ? "" : unit.trim() + "/") + getId();
    }

    /** Macht aus einem Text-Body einen HTML-Body. */
    public void makeHTMLMail() {
        // A null body is treated as empty, so a question without a body ends up as
        // <html><body><pre></pre></body></html>.
        String body = getBody();
        if (body == null) {
            body = "";
        }
        // Content types are compared lower-cased by prefix, so TEXT/HTML or text/html with a
        // charset parameter count as HTML and leave the body untouched. A null content type counts
        // as plain text and is converted.
        if (getContentType() != null && getContentType().toLowerCase().startsWith("text/html")) {
            return;
        }
        // escapeHtml turns characters such as <, > and & into entities so the text is not read as
        // markup, and pre keeps its line breaks and spacing. For the body a<b the result is
        // <html><body><pre>a&lt;b</pre></body></html>.
        setBody("<html><body><pre>" + StringEscapeUtils.escapeHtml(body) + "</pre></body></html>");
        // The new type carries no parameters, so any charset given in the old content type is
        // dropped.
        setContentType("text/html");
    }

    /** Übernimmt die Werte von iface: von einer Frage alle, von einer anderen Mail nur die Teile der Mail. */
    @Override
    public void copy(IEmail iface) {
        // Any other IEmail implementation takes this branch. Only the mail parts are taken over,
        // and every field declared in Question keeps its current value.
        if (!(iface instanceof Question)) {
            // The row values of this question are first saved in a scratch Question. super.copy
            // then takes over the mail, and copyRow writes the saved values back. Id, project,
            // operator, status, comment, lock, deletion and archive data therefore survive even if
            // super.copy overwrote them.
            Question own = new Question();
            own.copyRow(this);
            super.copy(iface);
            copyRow(own);
            return;
        }
        // For another Question the Email part is copied first, and then each field below is
        // assigned. In this case the row data also comes from the other question.
        super.copy(iface);
        Question other = (Question) iface;
        this.caseId = other.caseId;
        this.subprojectId = other.subprojectId;
        this.globalStatus = other.globalStatus;
        this.reserved = other.reserved;
        this.reservedFor = other.reservedFor;
        this.escalationDate = other.escalationDate;
        this.forwardedTo = other.forwardedTo;
        this.requeueTime = other.requeueTime;
        this.servicecenter = other.servicecenter;
        this.servicecenterAnswered = other.servicecenterAnswered;
        this.escalation = other.escalation;
        this.priority = other.priority;
        this.escalationLevel = other.escalationLevel;
        this.workingTime = other.workingTime;
        this.workingEnd = other.workingEnd;
        this.idlePeriodTime = other.idlePeriodTime;
        this.escalationStart = other.escalationStart;
        this.folderId = other.folderId;
        this.orginal = other.orginal;
        this.incomingSubproject = other.incomingSubproject;
        this.language = other.language;
        this.assignedBy = other.assignedBy;
        this.completedBy = other.completedBy;
        this.docId = other.docId;
        this.contactId = other.contactId;
        this.operatorForwardId = other.operatorForwardId;
        this.rejected = other.rejected;
        this.subprojectForwardId = other.subprojectForwardId;
        this.note = other.note;
        this.envelope = other.envelope;
        this.owner = other.owner;
        this.state = other.state;
        this.unit = other.unit;
        this.whiteKey = other.whiteKey;
        this.hasAnswers = other.hasAnswers;
        // answers and keywords get new ArrayLists holding the same elements. Adding to or removing
        // from either list later does not touch the other question, but changes made to a shared
        // Answer or Keyword object do. A null list stays null.
        this.answers = other.answers == null ? null : new ArrayList<Answer>(other.answers);
        this.keywords = other.keywords == null ? null : new ArrayList<Keyword>(other.keywords);
        this.waitForReply = other.waitForReply;
        this.notice = other.notice;
        this.extendedParameter = other.extendedParameter;
        this.tempIDforLOG = other.tempIDforLOG;
        this.learn = other.learn;
        this.answerSaved = other.answerSaved;
        this.autoAnswer = other.autoAnswer;
        this.autoAnswerSubject = other.autoAnswerSubject;
        this.operator = other.operator;
        this.operatorQueue = other.operatorQueue;
        this.changed = other.changed;
    }

    public int getCaseId() {
        return caseId;
    }

    public void setCaseId(int caseId) {
        this.caseId = caseId;
    }

    public int getSubprojectId() {
        return subprojectId;
    }

    public void setSubprojectId(int subprojectId) {
        this.subprojectId = subprojectId;
    }

    public String getGlobalStatus() {
        return globalStatus;
    }

    public void setGlobalStatus(String globalStatus) {
        this.globalStatus = globalStatus;
    }

    public boolean getReserved() {
        return reserved;
    }

    public void setReserved(boolean reserved) {
        this.reserved = reserved;
    }

    public int getReservedFor() {
        return reservedFor;
    }

    public void setReservedFor(int reservedFor) {
        this.reservedFor = reservedFor;
    }

    public long getEscalationDate() {
        return escalationDate;
    }

    public void setEscalationDate(long escalationDate) {
        this.escalationDate = escalationDate;
    }

    public String getForwardedTo() {
        return forwardedTo;
    }

    public void setForwardedTo(String forwardedTo) {
        this.forwardedTo = forwardedTo;
    }

    public long getRequeueTime() {
        return requeueTime;
    }

    public void setRequeueTime(long requeueTime) {
        this.requeueTime = requeueTime;
    }

    public boolean isServicecenter() {
        return servicecenter;
    }

    public void setServicecenter(boolean servicecenter) {
        this.servicecenter = servicecenter;
    }

    public void setServicecenterAnswered(boolean servicecenterAnswered) {
        this.servicecenterAnswered = servicecenterAnswered;
    }

    public boolean isEscalation() {
        return escalation;
    }

    public void setEscalation(boolean escalation) {
        this.escalation = escalation;
    }

    public int getPriority() {
        return priority;
    }

    /**
     * Stores the value as given, with no comparison against a customer priority.
     */
    public void setPriority(int priority) {
        this.priority = priority;
    }

    public int getEscalationLevel() {
        return escalationLevel;
    }

    public void setEscalationLevel(int escalationLevel) {
        this.escalationLevel = escalationLevel;
    }

    public long getWorkingTime() {
        return workingTime;
    }

    public void setWorkingTime(long workingTime) {
        this.workingTime = workingTime;
    }

    public long getWorkingEnd() {
        return workingEnd;
    }

    public void setWorkingEnd(long workingEnd) {
        this.workingEnd = workingEnd;
    }

    public long getIdlePeriodTime() {
        return idlePeriodTime;
    }

    public void setIdlePeriodTime(long idlePeriodTime) {
        this.idlePeriodTime = idlePeriodTime;
    }

    public long getEscalationStart() {
        return escalationStart;
    }

    public void setEscalationStart(long escalationStart) {
        this.escalationStart = escalationStart;
    }

    public int getFolderId() {
        return folderId;
    }

    public void setFolderId(int folderId) {
        this.folderId = folderId;
    }

    public int getOrginal() {
        return orginal;
    }

    public void setOrginal(int orginal) {
        this.orginal = orginal;
    }

    public int getIncomingSubproject() {
        return incomingSubproject;
    }

    public void setIncomingSubproject(int incomingSubproject) {
        this.incomingSubproject = incomingSubproject;
    }

    public int getLanguage() {
        return language;
    }

    public void setLanguage(int language) {
        this.language = language;
    }

    public int getAssignedBy() {
        return assignedBy;
    }

    public void setAssignedBy(int assignedBy) {
        this.assignedBy = assignedBy;
    }

    public int getCompletedBy() {
        return completedBy;
    }

    public void setCompletedBy(int completedBy) {
        this.completedBy = completedBy;
    }

    public String getDocId() {
        return docId;
    }

    public void setDocId(String docId) {
        this.docId = docId;
    }

    public String getContactId() {
        return contactId;
    }

    public void setContactId(String contactId) {
        this.contactId = contactId;
    }

    public int getOperatorForwardId() {
        return operatorForwardId;
    }

    public void setOperatorForwardId(int operatorForwardId) {
        this.operatorForwardId = operatorForwardId;
    }

    public int getRejected() {
        return rejected;
    }

    public void setRejected(int rejected) {
        this.rejected = rejected;
    }

    public int getSubprojectForwardId() {
        return subprojectForwardId;
    }

    public void setSubprojectForwardId(int subprojectForwardId) {
        this.subprojectForwardId = subprojectForwardId;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getEnvelope() {
        return envelope;
    }

    public void setEnvelope(String envelope) {
        this.envelope = envelope;
    }

    public int getOwner() {
        return owner;
    }

    public void setOwner(int owner) {
        this.owner = owner;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public String getWhiteKey() {
        return whiteKey;
    }

    public void setWhiteKey(String whiteKey) {
        this.whiteKey = whiteKey;
    }

    public void setHasAnswers(boolean hasAnswers) {
        this.hasAnswers = hasAnswers;
    }

    public void setAnswers(List<Answer> answers) {
        this.answers = answers;
    }

    public List<Keyword> getKeywords() {
        return keywords;
    }

    public void setKeywords(List<Keyword> keywords) {
        this.keywords = keywords;
    }

    public boolean isWaitForReply() {
        return waitForReply;
    }

    public void setWaitForReply(boolean waitForReply) {
        this.waitForReply = waitForReply;
    }

    public boolean isNotice() {
        return notice;
    }

    public String getExtendedParameter() {
        return extendedParameter;
    }

    public int getTempIDforLOG() {
        return tempIDforLOG;
    }

    public void setLearn(boolean learn) {
        this.learn = learn;
    }

    public void setAnswerSaved(boolean answerSaved) {
        this.answerSaved = answerSaved;
    }

    public void setAutoAnswer(boolean autoAnswer) {
        this.autoAnswer = autoAnswer;
    }

    public void setAutoAnswerSubject(String autoAnswerSubject) {
        this.autoAnswerSubject = autoAnswerSubject;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    public void setOperatorQueue(int operatorQueue) {
        this.operatorQueue = operatorQueue;
    }

    public void setChanged(boolean changed) {
        this.changed = changed;
    }


    /**
     * Copies id, emailId, projectId, operatorId, status, comment, lock holder and time, deletion
     * time and archiveId from row through the inherited setters. copy uses it in both directions:
     * first to save this question into a scratch copy, then to restore it.
     */
    private void copyRow(Email row) {
        setId(row.getId());
        setEmailId(row.getEmailId());
        setProjectId(row.getProjectId());
        setOperatorId(row.getOperatorId());
        setStatus(row.getStatus());
        setComment(row.getComment());
        setLockedBy(row.getLockedBy());
        setLockedAt(row.getLockedAt());
        setDeletedAt(row.getDeletedAt());
        setArchiveId(row.getArchiveId());
    }
}
