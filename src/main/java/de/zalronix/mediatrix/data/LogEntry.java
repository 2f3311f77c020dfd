/*
 * Serializable record of one action on a question: who did it, an optional answer id and
 * parameter, and the time it happened. Entries sort ascending by that time.
 */
package de.zalronix.mediatrix.data;

import java.io.Serializable;

/** Entry of the action log of a question; sorts by time. */
public class LogEntry implements Serializable, Comparable<LogEntry> {
    private static final long serialVersionUID = 1L;

    private int action;
    private int answerId;
    private boolean operator;
    private int operatorId;
    private String operatorName;
    private String parameter;
    private int questionId;
    private long time;

    public void setAction(int action) {
        this.action = action;
    }

    public void setAnswerId(int answerId) {
        this.answerId = answerId;
    }

    public void setOperator(boolean operator) {
        this.operator = operator;
    }

    public void setOperatorId(int operatorId) {
        this.operatorId = operatorId;
    }

    public void setOperatorName(String operatorName) {
        this.operatorName = operatorName;
    }

    public void setParameter(String parameter) {
        this.parameter = parameter;
    }

    public void setQuestionId(int questionId) {
        this.questionId = questionId;
    }

    public void setTime(long time) {
        this.time = time;
    }

    @Override
    public int compareTo(LogEntry o) {
        // Compares the longs directly instead of subtracting, so times far apart cannot overflow
        // into the wrong sign. Equal times give 0, and Collections.sort, being stable, keeps such
        // entries in their prior order.
        return time < o.time ? -1 : (time == o.time ? 0 : 1);
    }
}
