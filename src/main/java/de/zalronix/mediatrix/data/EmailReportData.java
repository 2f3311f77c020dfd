/*
 * Stores one set of e-mail report counters as plain int fields, identified by a subproject id and
 * a long startDate, with one getter and setter per field. No method does more than store or return
 * a value. Setters overwrite rather than add, nothing checks ranges, and every counter reads 0
 * until it is set. No field is transient, so Java serialization carries every counter together
 * with both identifying fields.
 */
package de.zalronix.mediatrix.data;

import java.io.Serializable;

/** Counters of the e-mail report of one subproject and day. */
public class EmailReportData implements Serializable {
    /**
     * Fixed at 1L. Serialized instances read back only while this value matches, and any field
     * added later simply keeps its default of 0 in data written before it existed.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Every counter is a plain int, so a total above 2147483647 wraps to a negative number; no
     * method here guards against that or against negative input.
     */
    private int answered;
    private int autoForwarded;
    private int completed;
    private int deleted;
    /**
     * escalated1 and escalated2 are independent counters; setting one never touches the other, and
     * no method here derives one from the other.
     */
    private int escalated1;
    private int escalated2;
    private int externalForwardedAnswer;
    private int externalForwardedQuestion;
    private int forwardedAddress;
    private int forwardedInformationOnly;
    private int forwardedSubproject;
    private int incoming;
    private int intermediateAnswer;
    private int markedCompleted;
    private int monitoredAnswer;
    private int monitoredQuestion;
    private int newQuestion;
    private int reply;
    private int requeuedOperator;
    private int requeuedSubproject;
    private int resentAnswer;
    /**
     * startDate is the only long field and reads 0 until set; together with subprojectId it is
     * what tells two instances apart, since there is no separate id.
     */
    private long startDate;
    private int subprojectId;
    /**
     * requeuedOperatorSC and requeuedSubprojectSC are stored apart from requeuedOperator and
     * requeuedSubproject; writing one pair leaves the other unchanged, and nothing sums them.
     */
    private int requeuedOperatorSC;
    private int requeuedSubprojectSC;

    public int getAnswered() {
        return answered;
    }

    /**
     * Replaces the stored value outright, like every setter here. To count up, read first and
     * write back: setAnswered(getAnswered() + 1) turns 4 into 5.
     */
    public void setAnswered(int answered) {
        this.answered = answered;
    }

    public int getAutoForwarded() {
        return autoForwarded;
    }

    public void setAutoForwarded(int autoForwarded) {
        this.autoForwarded = autoForwarded;
    }

    public int getCompleted() {
        return completed;
    }

    public void setCompleted(int completed) {
        this.completed = completed;
    }

    public int getDeleted() {
        return deleted;
    }

    public void setDeleted(int deleted) {
        this.deleted = deleted;
    }

    public int getEscalated1() {
        return escalated1;
    }

    public void setEscalated1(int escalated1) {
        this.escalated1 = escalated1;
    }

    public int getEscalated2() {
        return escalated2;
    }

    public void setEscalated2(int escalated2) {
        this.escalated2 = escalated2;
    }

    public int getExternalForwardedAnswer() {
        return externalForwardedAnswer;
    }

    public void setExternalForwardedAnswer(int externalForwardedAnswer) {
        this.externalForwardedAnswer = externalForwardedAnswer;
    }

    public int getExternalForwardedQuestion() {
        return externalForwardedQuestion;
    }

    public void setExternalForwardedQuestion(int externalForwardedQuestion) {
        this.externalForwardedQuestion = externalForwardedQuestion;
    }

    public int getForwardedAddress() {
        return forwardedAddress;
    }

    public void setForwardedAddress(int forwardedAddress) {
        this.forwardedAddress = forwardedAddress;
    }

    public int getForwardedInformationOnly() {
        return forwardedInformationOnly;
    }

    public void setForwardedInformationOnly(int forwardedInformationOnly) {
        this.forwardedInformationOnly = forwardedInformationOnly;
    }

    public int getForwardedSubproject() {
        return forwardedSubproject;
    }

    public void setForwardedSubproject(int forwardedSubproject) {
        this.forwardedSubproject = forwardedSubproject;
    }

    public int getIncoming() {
        return incoming;
    }

    public void setIncoming(int incoming) {
        this.incoming = incoming;
    }

    public int getIntermediateAnswer() {
        return intermediateAnswer;
    }

    public void setIntermediateAnswer(int intermediateAnswer) {
        this.intermediateAnswer = intermediateAnswer;
    }

    public int getMarkedCompleted() {
        return markedCompleted;
    }

    public void setMarkedCompleted(int markedCompleted) {
        this.markedCompleted = markedCompleted;
    }

    public int getMonitoredAnswer() {
        return monitoredAnswer;
    }

    public void setMonitoredAnswer(int monitoredAnswer) {
        this.monitoredAnswer = monitoredAnswer;
    }

    public int getMonitoredQuestion() {
        return monitoredQuestion;
    }

    public void setMonitoredQuestion(int monitoredQuestion) {
        this.monitoredQuestion = monitoredQuestion;
    }

    public int getNewQuestion() {
        return newQuestion;
    }

    public void setNewQuestion(int newQuestion) {
        this.newQuestion = newQuestion;
    }

    public int getReply() {
        return reply;
    }

    public void setReply(int reply) {
        this.reply = reply;
    }

    public int getRequeuedOperator() {
        return requeuedOperator;
    }

    public void setRequeuedOperator(int requeuedOperator) {
        this.requeuedOperator = requeuedOperator;
    }

    public int getRequeuedSubproject() {
        return requeuedSubproject;
    }

    public void setRequeuedSubproject(int requeuedSubproject) {
        this.requeuedSubproject = requeuedSubproject;
    }

    public int getResentAnswer() {
        return resentAnswer;
    }

    public void setResentAnswer(int resentAnswer) {
        this.resentAnswer = resentAnswer;
    }

    public long getStartDate() {
        return startDate;
    }

    public void setStartDate(long startDate) {
        this.startDate = startDate;
    }

    public int getSubprojectId() {
        return subprojectId;
    }

    public void setSubprojectId(int subprojectId) {
        this.subprojectId = subprojectId;
    }

    public int getRequeuedOperatorSC() {
        return requeuedOperatorSC;
    }

    public void setRequeuedOperatorSC(int requeuedOperatorSC) {
        this.requeuedOperatorSC = requeuedOperatorSC;
    }

    public int getRequeuedSubprojectSC() {
        return requeuedSubprojectSC;
    }

    public void setRequeuedSubprojectSC(int requeuedSubprojectSC) {
        this.requeuedSubprojectSC = requeuedSubprojectSC;
    }
}
