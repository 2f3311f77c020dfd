/*
 * Carries one inbox row for single-item processing: the question and its case, project, subproject
 * and folder ids, customer and e-mail data, lock and reservation state, and escalation state. A
 * query fills most members through their setters. setEscalationTime then derives the time left
 * until escalation from escalationStart or a requeue date, the max age and the subproject's
 * working hours, so escalationStart must be set before it is called. Up to twelve free-form extra
 * column values sit in a fixed array that callers address from one.
 */
package de.zalronix.mediatrix.data;

import java.io.Serializable;

/** Eine Zeile der Einzelbearbeitung (Posteingang): Frage, Kunde, E-Mail und Eskalationsstand. */
public class SingleMode implements Serializable {
    private static final long serialVersionUID = 1L;
    private int questionId;
    private int caseId;
    private int projectId;
    private int subprojectId;
    private int folderId;
    private String customerName;
    private String customerFirstname;
    private String emailSubject;
    private String emailSender;
    private long emailDate;
    private String headers;
    private int size;
    private boolean attachment;
    private int type;
    private int language;
    private String questionStatus;
    private int questionReservedFor;
    private int questionLockedBy;
    private String questionLockedAt;
    private long requeueDate;
    private int escalationLevel;
    private long escalationStart;
    private long escalationTime;
    private int priority;
    private boolean read;
    private boolean ruleBasedEscalation;
    private boolean workTime;
    private boolean unsend;
    private boolean servicecenter;
    private boolean original;
    private int keepOwner;
    private int answeredBy;
    private long lastAnsweredTime;
    /**
     * Twelve fixed slots, where index 0 holds column 1; a slot stays null until it is set.
     */
    private String[] extraColumns = new String[12];

    /** Extra-Spalte 1 bis 12 */
    public void setExtraColumnValue(int column, String value) {
        // Converts the 1-based column to a 0-based index, so any column outside 1..12 throws
        // ArrayIndexOutOfBoundsException.
        extraColumns[column - 1] = value;
    }

    /**
     * Zeit bis zur Eskalation in ms (negativ = überfällig, 0 = keine Eskalation). Gezählt wird ab
     * dem Eskalationsstart, bei einer Wiedervorlage ab deren Zeitpunkt (allgemeine Wiedervorlage mit
     * einem Zehntel des Höchstalters); mit Arbeitszeiten zählt nur die Arbeitszeit.
     */
    public void setEscalationTime(int maxAge, long currentTime, int reservedFor, long requeueDate, Subproject subproject) {
        // Integer.MAX_VALUE is treated the same as zero or a negative max age, and the stored
        // result is 0.
        if (maxAge <= 0 || maxAge == Integer.MAX_VALUE) {
            escalationTime = 0;
            return;
        }
        // Only a requeue date above 0 counts as a requeue; otherwise the count starts at
        // escalationStart, which must already be set through setEscalationStart.
        boolean requeued = requeueDate > 0;
        long start = requeued ? requeueDate : escalationStart;
        // The tenth uses integer division, so a maxAge of 95 gives 9 minutes. The reservedFor
        // argument decides this, not the questionReservedFor field, and a requeue reserved for
        // someone keeps the full maxAge.
        long minutes = (requeued && reservedFor == 0) ? maxAge / 10L : maxAge;
        long cutoff;
        // Working-time counting needs both the workTime flag and non-null week times; a null
        // subproject or null week times falls back to wall-clock minutes.
        if (subproject != null && subproject.isWorkTime() && subproject.getEscalationWeekTimes() != null) {
            // The cutoff comes from OperationalTime.getEscalationTime, given the minutes and the
            // current time, and is then used as a timestamp to compare with start.
            cutoff = subproject.getEscalationWeekTimes().getEscalationTime(minutes, currentTime);
        } else {
            // The cutoff lies the given minutes before now. For example, maxAge 60 at currentTime
            // 10,000,000 ms gives 10,000,000 - 3,600,000 = 6,400,000.
            cutoff = currentTime - minutes * 60000L;
        }
        // With the cutoff above, a start of 7,000,000 leaves 600,000 ms (ten minutes). A start of
        // 6,000,000 gives -400,000, which means overdue.
        escalationTime = start - cutoff;
    }

    public void setQuestionId(int questionId) {
        this.questionId = questionId;
    }

    public void setCaseId(int caseId) {
        this.caseId = caseId;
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

    public int getFolderId() {
        return folderId;
    }

    public void setFolderId(int folderId) {
        this.folderId = folderId;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public void setCustomerFirstname(String customerFirstname) {
        this.customerFirstname = customerFirstname;
    }

    public String getEmailSubject() {
        return emailSubject;
    }

    public void setEmailSubject(String emailSubject) {
        this.emailSubject = emailSubject;
    }

    public void setEmailSender(String emailSender) {
        this.emailSender = emailSender;
    }

    public void setEmailDate(long emailDate) {
        this.emailDate = emailDate;
    }

    public void setHeaders(String headers) {
        this.headers = headers;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public void setAttachment(boolean attachment) {
        this.attachment = attachment;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setLanguage(int language) {
        this.language = language;
    }

    public void setQuestionStatus(String questionStatus) {
        this.questionStatus = questionStatus;
    }

    public int getQuestionReservedFor() {
        return questionReservedFor;
    }

    public void setQuestionReservedFor(int questionReservedFor) {
        this.questionReservedFor = questionReservedFor;
    }

    public void setQuestionLockedBy(int questionLockedBy) {
        this.questionLockedBy = questionLockedBy;
    }

    public void setQuestionLockedAt(String questionLockedAt) {
        this.questionLockedAt = questionLockedAt;
    }

    public long getRequeueDate() {
        return requeueDate;
    }

    public void setRequeueDate(long requeueDate) {
        this.requeueDate = requeueDate;
    }

    public void setEscalationLevel(int escalationLevel) {
        this.escalationLevel = escalationLevel;
    }

    public void setEscalationStart(long escalationStart) {
        this.escalationStart = escalationStart;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public void setRuleBasedEscalation(boolean ruleBasedEscalation) {
        this.ruleBasedEscalation = ruleBasedEscalation;
    }

    public void setWorkTime(boolean workTime) {
        this.workTime = workTime;
    }

    public void setUnsend(boolean unsend) {
        this.unsend = unsend;
    }

    public void setServicecenter(boolean servicecenter) {
        this.servicecenter = servicecenter;
    }

    public void setOriginal(boolean original) {
        this.original = original;
    }

    public void setKeepOwner(int keepOwner) {
        this.keepOwner = keepOwner;
    }

    public void setAnsweredBy(int answeredBy) {
        this.answeredBy = answeredBy;
    }

    public void setLastAnsweredTime(long lastAnsweredTime) {
        this.lastAnsweredTime = lastAnsweredTime;
    }

}
