/*
 * Represents one entry of the operator log: the acting operator, the question and answer ids, an
 * action code, a free-text parameter, a timestamp, an oper flag and an operator name. The full
 * constructor and setOper both accept oper as an int but keep only whether it is non-zero, so
 * getOper returns a boolean and the original number is lost. The no-arg constructor leaves ids at
 * 0 and strings null for filling through setters.
 */
package de.zalronix.mediatrix.data;

import java.io.Serializable;

/** Ein Eintrag des Mitarbeiter-Logs (Tabelle mitarbeiterlog). */
public class OperatorLogRecord implements Serializable {
    private static final long serialVersionUID = 1L;
    private int operatorId;
    private int questionId;
    private int answerId;
    private int action;
    private String parameter;
    private long time;
    private boolean oper;
    private String operatorName;

    public OperatorLogRecord() {
    }

    public OperatorLogRecord(int operatorId, int questionId, int answerId, int action, String parameter, long time, int oper) {
        this.operatorId = operatorId;
        this.questionId = questionId;
        this.answerId = answerId;
        this.action = action;
        this.parameter = parameter;
        this.time = time;
        // Any non-zero value counts as true: 1 and 2 both give true, and only 0 gives false.
        this.oper = oper != 0;
    }

    public boolean getOper() {
        return oper;
    }

    public void setOper(int oper) {
        this.oper = oper != 0;
    }

    public int getOperatorId() {
        return operatorId;
    }

    public void setOperatorId(int operatorId) {
        this.operatorId = operatorId;
    }

    public int getQuestionId() {
        return questionId;
    }

    public void setQuestionId(int questionId) {
        this.questionId = questionId;
    }

    public int getAnswerId() {
        return answerId;
    }

    public void setAnswerId(int answerId) {
        this.answerId = answerId;
    }

    public int getAction() {
        return action;
    }

    public void setAction(int action) {
        this.action = action;
    }

    public String getParameter() {
        return parameter;
    }

    public void setParameter(String parameter) {
        this.parameter = parameter;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void setOperatorName(String operatorName) {
        this.operatorName = operatorName;
    }

}
