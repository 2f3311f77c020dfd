/*
 * Each public method names one event and passes its values to publish as alternating key and value
 * arguments. publish prefixes the current unit's name from UnitDirectory and writes the result as
 * one line through Log.message. The class keeps no state, so any instance logs the same way.
 */
package de.zalronix.mediatrix.modules.events;

import de.zalronix.base.UnitDirectory;
import de.zalronix.mediatrix.modules.tools.logger.Log;

/**
 * Ereignisse im Lebenslauf von Fragen, Dokumenten und Bearbeitern. Jedes Ereignis wird als eine
 * Zeile "AQ> unit=... event=... key=value ..." in das Log geschrieben (Ereignisprotokoll).
 */
public class AQMessage {

    /**
     * The loop reads arguments in pairs while i + 1 < length, so a trailing key without a value is
     * dropped. Values go through StringBuilder.append(Object): a null prints as null, and strings
     * are not quoted. A text value containing spaces therefore cannot be split back into pairs
     * reliably. Example: publish("x", "project", 3, "question", 7) yields "AQ> unit=<unit> event=x
     * project=3 question=7".
     */
    private void publish(String event, Object... keyValues) {
        StringBuilder sb = new StringBuilder("AQ> unit=");
        // The unit name is looked up on every event rather than cached.
        sb.append(UnitDirectory.getInstance().getUnitInfo().getMXUnitName());
        sb.append(" event=").append(event);
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            sb.append(' ').append(keyValues[i]).append('=').append(keyValues[i + 1]);
        }
        Log.message(sb.toString());
    }

    public void questionStored(int projectId, int questionId, int operatorId) {
        publish("questionStored", "project", projectId, "question", questionId, "operator", operatorId);
    }

    public void questionMarkedAsDeleted(int projectId, int questionId, int operatorId) {
        publish("questionMarkedAsDeleted", "project", projectId, "question", questionId, "operator", operatorId);
    }

    /**
     * The parameters map to keys as follows: operatorForwardId to toOperator, subprojectForwardId
     * to toSubproject, and subprojectId to subproject.
     */
    public void questionForwarded(int projectId, int questionId, int operatorForwardId, int subprojectForwardId, int subprojectId) {
        publish("questionForwarded", "project", projectId, "question", questionId, "toOperator", operatorForwardId,
                "toSubproject", subprojectForwardId, "subproject", subprojectId);
    }

    /**
     * Logs no project key, only the two question ids and the info text.
     */
    public void questionExFwdWithReply(int questionId, int newQuestionId, String info) {
        publish("questionExFwdWithReply", "question", questionId, "newQuestion", newQuestionId, "info", info);
    }

    public void questionExFwdWithoutReply(int questionId, int newQuestionId, String info) {
        publish("questionExFwdWithoutReply", "question", questionId, "newQuestion", newQuestionId, "info", info);
    }

    public void questionAnsweredFromExService(int projectId, int questionId, String from) {
        publish("questionAnsweredFromExService", "project", projectId, "question", questionId, "from", from);
    }

    public void questionCompleteByFilter(int projectId, int questionId, int filterId) {
        publish("questionCompleteByFilter", "project", projectId, "question", questionId, "filter", filterId);
    }

    public void questionFromExtCat(int projectId, int questionId, String docPoolMaster, String info, String docPoolId) {
        publish("questionFromExtCat", "project", projectId, "question", questionId, "docPoolMaster", docPoolMaster,
                "info", info, "docPoolId", docPoolId);
    }

    /**
     * monitoredUntil is written as the raw long, with no formatting.
     */
    public void questionMonitoringStarted(int projectId, int questionId, int answerId, long monitoredUntil) {
        publish("questionMonitoringStarted", "project", projectId, "question", questionId, "answer", answerId,
                "until", monitoredUntil);
    }

    /**
     * Keyed by email id rather than by question id.
     */
    public void questionSendAEOMonitoring(int projectId, int emailId, String info) {
        publish("questionSendAEOMonitoring", "project", projectId, "email", emailId, "info", info);
    }

    public void questionSendAndComplete(int projectId, int questionId, int operatorId, String info) {
        publish("questionSendAndComplete", "project", projectId, "question", questionId, "operator", operatorId,
                "info", info);
    }

    /**
     * The reason is written as its raw int code.
     */
    public void operatorBeginsPause(int operatorId, int reason) {
        publish("operatorBeginsPause", "operator", operatorId, "reason", reason);
    }

    public void operatorResumesProcessing(int operatorId, int reason) {
        publish("operatorResumesProcessing", "operator", operatorId, "reason", reason);
    }

    public void documentInjectedByCX(int projectId, int questionId) {
        publish("documentInjectedByCX", "project", projectId, "question", questionId);
    }

    public void documentInjectedIntoVS(int projectId, int questionId, String docPoolId, String orderId) {
        publish("documentInjectedIntoVS", "project", projectId, "question", questionId, "docPoolId", docPoolId,
                "order", orderId);
    }

    /**
     * Keys here are document and processOrder, unlike order in documentInjectedIntoVS.
     */
    public void documentPushedBackFromVS(int projectId, int questionId, String documentId, String processOrderId) {
        publish("documentPushedBackFromVS", "project", projectId, "question", questionId, "document", documentId,
                "processOrder", processOrderId);
    }
}
