/*
 * Each hook passes the Connection first and then its own arguments to call, which hands them to
 * RuleInvoker.invokeExtensionRule. The rule method is matched by name, argument count and runtime
 * argument types, then run on a fresh instance. The Object result is narrowed either by a cast or
 * by isTrue, map or questions. A wrong result type fails with ClassCastException in hooks that
 * cast, while isTrue falls back to its default. Primitive values are boxed before the call, and
 * any Exception the rule throws reaches the caller unwrapped.
 */
package de.zalronix.mediatrix.modules.businessrules.tools;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import de.zalronix.contex.data.icat.Category;
import de.zalronix.contex.impl.document.CDocumentContainer;
import de.zalronix.contex.impl.document.text.string.StringDocument;
import de.zalronix.contex.impl.mcat.MCatFlowObject;
import de.zalronix.contex.interfaces.designer.IParameterMap;
import de.zalronix.contex.interfaces.document.CDocument;
import de.zalronix.contex.interfaces.extag.TagMatch;
import de.zalronix.mediatrix.api.interfaces.IEmail;
import de.zalronix.mediatrix.data.Account;
import de.zalronix.mediatrix.data.Answer;
import de.zalronix.mediatrix.data.Customer;
import de.zalronix.mediatrix.data.Email;
import de.zalronix.mediatrix.data.Filter;
import de.zalronix.mediatrix.data.Operator;
import de.zalronix.mediatrix.data.Project;
import de.zalronix.mediatrix.data.Question;
import de.zalronix.mediatrix.data.SingleMode;
import de.zalronix.mediatrix.data.Subproject;
import de.zalronix.mediatrix.data.rule.Rule;

/**
 * Ruft die Hooks der Server-Business-Rules auf. Der Methodenname in der Regelklasse ist der Name
 * hinter dem Interface-Praefix (ServerEmailDemon_foundFilter ruft foundFilter); die Regel bekommt
 * die Connection und die uebrigen Argumente. Ohne Regel (rule == null) liefern die Hooks den
 * neutralen Wert: null, bzw. true fuer Freigaben, bzw. den unveraenderten Text.
 */
public final class ServerRuleInvoker {

    private ServerRuleInvoker() {
    }

    /**
     * Varargs packs the arguments in declaration order; a null rule makes this return null without
     * touching any class.
     */
    private static Object call(Rule rule, String method, Object... args) throws Exception {
        return RuleInvoker.invokeExtensionRule(rule, method, args);
    }

    /**
     * Anything but a Boolean yields the default, null included, so a rule method declared void or
     * returning another type counts as the default.
     */
    private static boolean isTrue(Object result, boolean defaultValue) {
        return result instanceof Boolean ? ((Boolean) result).booleanValue() : defaultValue;
    }

    /**
     * Only the HashMap type is checked at run time, not the key and value types, so a TreeMap
     * result fails here while wrong entry types show up only when entries are read.
     */
    @SuppressWarnings("unchecked")
    private static HashMap<String, Object> map(Object result) {
        return (HashMap<String, Object>) result;
    }

    /**
     * Null becomes an empty list so callers can iterate without a null check; a non-null result is
     * returned as the rule built it, without copying.
     */
    @SuppressWarnings("unchecked")
    private static List<Question> questions(Object result) {
        return result == null ? new ArrayList<Question>() : (List<Question>) result;
    }

    // ---------------------------------------------------------------- IServerEmailDemon

    public static void ServerEmailDemon_externalReplyReceived(Rule rule, Connection con, Question origin, Question question, Answer answer) throws Exception {
        // Void hooks discard the result, and with no rule they do nothing.
        call(rule, "externalReplyReceived", con, origin, question, answer);
    }

    /** Ohne Regel gibt es keine Entscheidung: das ist ein Fehler, der Aufrufer behaelt dann seinen Wert. */
    public static boolean ServerEmailDemon_checkInformationMessages(Rule rule, Connection con, IEmail origin, Question question, Answer answer) throws Exception {
        if (rule == null) {
            throw new IllegalArgumentException("No rule for checkInformationMessages");
        }
        // A missing or non-Boolean answer means false here, unlike the approval hooks below, which
        // default to true.
        return isTrue(call(rule, "checkInformationMessages", con, origin, question, answer), false);
    }

    public static Vector ServerEmailDemon_foundFilter(Rule rule, Connection con, Filter filter, Question question) throws Exception {
        // No rule, or null from the rule, returns null; a result that is not a Vector throws
        // ClassCastException.
        return (Vector) call(rule, "foundFilter", con, filter, question);
    }

    public static void ServerEmailDemon_foundServiceCenterReply(Rule rule, Connection con, Question question, Customer customer, HashMap<String, Object> param) throws Exception {
        call(rule, "foundServiceCenterReply", con, question, customer, param);
    }

    public static String ServerEmailDemon_getExternalId(Rule rule, Connection con, IEmail email) throws Exception {
        // The cast also lets null through, so an unset external id stays null.
        return (String) call(rule, "getExternalId", con, email);
    }

    public static Vector ServerEmailDemon_messageChange(Rule rule, Connection con, Vector header, String body) throws Exception {
        // Header and body reach the rule as they are, and the caller gets whatever Vector the rule
        // builds, or null.
        return (Vector) call(rule, "messageChange", con, header, body);
    }

    public static HashMap<String, Object> ServerEmailDemon_preAutoReplySend(Rule rule, Connection con, Question question, Question reply, Customer customer, Subproject subproject, HashMap<String, Object> param) throws Exception {
        // The rule receives the caller's param map; the hook returns the rule's map, which may be
        // that same object or null.
        return map(call(rule, "preAutoReplySend", con, question, reply, customer, subproject, param));
    }

    public static void ServerEmailDemon_postAutoReplySend(Rule rule, Connection con, Question question, Question reply, Customer customer, Subproject subproject, HashMap<String, Object> param) throws Exception {
        call(rule, "postAutoReplySend", con, question, reply, customer, subproject, param);
    }

    public static HashMap<String, Object> ServerEmailDemon_postProcessing(Rule rule, Connection con, Question question, Subproject subproject, HashMap<String, Object> param) throws Exception {
        return map(call(rule, "postProcessing", con, question, subproject, param));
    }

    public static boolean ServerEmailDemon_preExportExternalClassificator(Rule rule, Connection con, Question question) throws Exception {
        // Approval hook: without a rule, or with a rule method that returns no Boolean, the export
        // goes ahead.
        return isTrue(call(rule, "preExportExternalClassificator", con, question), true);
    }

    public static void ServerEmailDemon_postExportExternalClassificator(Rule rule, Connection con, Question question) throws Exception {
        call(rule, "postExportExternalClassificator", con, question);
    }

    public static boolean ServerEmailDemon_preImportExternalClassificator(Rule rule, Connection con, Project project) throws Exception {
        // Same default as the export hook: a missing answer allows the import.
        return isTrue(call(rule, "preImportExternalClassificator", con, project), true);
    }

    public static HashMap<String, Object> ServerEmailDemon_postImportExternalClassificator(Rule rule, Connection con, Project project, List<Question> questions, HashMap<String, Object> param) throws Exception {
        // The caller's own list object is handed to the rule together with the param map.
        return map(call(rule, "postImportExternalClassificator", con, project, questions, param));
    }

    public static HashMap<String, Object> ServerEmailDemon_preExternalSend(Rule rule, Connection con, Question question, Customer customer, Subproject subproject, HashMap<String, Object> param) throws Exception {
        return map(call(rule, "preExternalSend", con, question, customer, subproject, param));
    }

    public static void ServerEmailDemon_postExternalSend(Rule rule, Connection con, Question question, Customer customer, Subproject subproject, HashMap<String, Object> param) throws Exception {
        call(rule, "postExternalSend", con, question, customer, subproject, param);
    }

    public static Vector ServerEmailDemon_preFrageFiltern(Rule rule, Connection con, Question question, Project project, Account account, HashMap<String, Object> param) throws Exception {
        // Returns the rule's Vector as it is, or null when there is no rule.
        return (Vector) call(rule, "preFrageFiltern", con, question, project, account, param);
    }

    // ---------------------------------------------------------------- IServerEscalationDemon

    public static List<Question> ServerEscalationDemon_escalateLevelOne(Rule rule, Connection con, Project project, Subproject subproject) throws Exception {
        // All three escalation levels share this call shape and differ only in the rule method
        // name; each yields an empty list when the rule returns nothing.
        return questions(call(rule, "escalateLevelOne", con, project, subproject));
    }

    public static List<Question> ServerEscalationDemon_escalateLevelTwo(Rule rule, Connection con, Project project, Subproject subproject) throws Exception {
        return questions(call(rule, "escalateLevelTwo", con, project, subproject));
    }

    public static List<Question> ServerEscalationDemon_escalateLevelThree(Rule rule, Connection con, Project project, Subproject subproject) throws Exception {
        return questions(call(rule, "escalateLevelThree", con, project, subproject));
    }

    public static void ServerEscalationDemon_zwischenbescheidSenden(Rule rule, Connection con, int level, int subprojectId, List<Integer> questionIds) throws Exception {
        // level and subprojectId are boxed to Integer, which fits a rule parameter declared int or
        // Integer; a long parameter would not match and the call fails with NoSuchMethodException.
        call(rule, "zwischenbescheidSenden", con, Integer.valueOf(level), Integer.valueOf(subprojectId), questionIds);
    }

    // ---------------------------------------------------------------- IServerFilter

    public static String ServerFilter_getBodyForCategorisation(Rule rule, Connection con, Email question, Filter filter, String body) throws Exception {
        // Without a rule the text passes through; with a rule its result replaces the text, so a
        // rule returning null yields null and not the original body.
        return rule == null ? body : (String) call(rule, "getBodyForCategorisation", con, question, filter, body);
    }

    public static String ServerFilter_getSubjectForCategorisation(Rule rule, Connection con, Email question, Filter filter, String subject) throws Exception {
        // The subject follows the same pass-through rule as the body.
        return rule == null ? subject : (String) call(rule, "getSubjectForCategorisation", con, question, filter, subject);
    }

    // ---------------------------------------------------------------- IServerMonitor

    public static HashMap<String, Object> ServerMonitor_preMonitorEnter(Rule rule, Connection con, Email email, Operator operator, Subproject subproject) throws Exception {
        // The monitor pre and post enter hooks and the pre send hook return the rule's map, or
        // null without a rule; the post send hook returns nothing.
        return map(call(rule, "preMonitorEnter", con, email, operator, subproject));
    }

    public static HashMap<String, Object> ServerMonitor_postMonitorEnter(Rule rule, Connection con, Email email, Operator operator, Subproject subproject) throws Exception {
        return map(call(rule, "postMonitorEnter", con, email, operator, subproject));
    }

    public static HashMap<String, Object> ServerMonitor_preMonitorSend(Rule rule, Connection con, Email email, Operator operator, Subproject subproject) throws Exception {
        return map(call(rule, "preMonitorSend", con, email, operator, subproject));
    }

    public static void ServerMonitor_postMonitorSend(Rule rule, Connection con, Email email, Operator operator, Subproject subproject) throws Exception {
        call(rule, "postMonitorSend", con, email, operator, subproject);
    }

    // ---------------------------------------------------------------- IServerMultiChannel

    public static void ServerMultiChannel_assignLanguage(Rule rule, Connection con, Email email) throws Exception {
        // The hook returns nothing, so only what the rule does to its arguments or through the
        // connection has any effect.
        call(rule, "assignLanguage", con, email);
    }

    public static HashMap<String, Object> ServerMultiChannel_deliverToChannel(Rule rule, Connection con, Email email) throws Exception {
        return map(call(rule, "deliverToChannel", con, email));
    }

    public static Customer ServerMultiChannel_findKundeForChannel(Rule rule, Connection con, Customer customer, Email email, Project project) throws Exception {
        // Null comes back when there is no rule or the rule returns null; the given customer is
        // not used as a fallback.
        return (Customer) call(rule, "findKundeForChannel", con, customer, email, project);
    }

    public static HashMap<String, Object> ServerMultiChannel_prepareForFilter(Rule rule, Connection con, Email email, Account account, Project project) throws Exception {
        return map(call(rule, "prepareForFilter", con, email, account, project));
    }

    // ---------------------------------------------------------------- IServerSystem

    public static boolean ServerSystem_preSendEmail(Connection con, Rule rule, MimeMessage message, Email email) throws Exception {
        // In the ServerSystem hooks the Connection comes before the rule in the hook signature,
        // but the rule method still receives it as its first argument.
        return isTrue(call(rule, "preSendEmail", con, message, email), true);
    }

    public static void ServerSystem_postSendEmail(Connection con, Rule rule, MimeMessage message, Email email) throws Exception {
        call(rule, "postSendEmail", con, message, email);
    }

    public static void ServerSystem_postSendEmailExceptionCheck(Connection con, Rule rule, MessagingException ex, MimeMessage message, Email email) throws Exception {
        call(rule, "postSendEmailExceptionCheck", con, ex, message, email);
    }

    public static byte[] ServerSystem_getEmailRfc822(Connection con, Rule rule, Email email) throws Exception {
        // Returns the raw message bytes built by the rule, or null without a rule.
        return (byte[]) call(rule, "getEmailRfc822", con, email);
    }

    public static void ServerSystem_updateSingleModus(Connection con, Rule rule, List<SingleMode> data, Map<String, Object> param) throws Exception {
        // param is declared as Map here rather than HashMap, so any Map implementation is passed
        // on.
        call(rule, "updateSingleModus", con, data, param);
    }

    // ---------------------------------------------------------------- IServerContexDemon

    public static boolean ServerContexDemon_add(Rule rule, Connection con, Question question, String doctype, HashMap<String, String> formTypes) throws Exception {
        // Defaults to true when there is no rule or the rule gives no Boolean answer.
        return isTrue(call(rule, "add", con, question, doctype, formTypes), true);
    }

    public static void preProcess(Rule rule, Connection con, CDocumentContainer<CDocument> container, Filter filter, Question question, Project project) throws Exception {
        call(rule, "preProcess", con, container, filter, question, project);
    }

    public static void postProcess(Rule rule, Connection con, IParameterMap parameter, Filter filter, Question question, Project project) throws Exception {
        call(rule, "postProcess", con, parameter, filter, question, project);
    }

    public static void preExtraction(Rule rule, Connection con, StringDocument doc, long master, Filter filter, Question question, Project project) throws Exception {
        // master is boxed to Long, so the rule method must declare long or Long for it; an int
        // parameter would not match.
        call(rule, "preExtraction", con, doc, Long.valueOf(master), filter, question, project);
    }

    public static void postExtraction(Rule rule, Connection con, List<TagMatch> matches, long master, Filter filter, Question question, Project project) throws Exception {
        call(rule, "postExtraction", con, matches, Long.valueOf(master), filter, question, project);
    }

    public static void preCategorize(Rule rule, Connection con, CDocument doc, long master, Filter filter, Question question, Project project) throws Exception {
        call(rule, "preCategorize", con, doc, Long.valueOf(master), filter, question, project);
    }

    public static void postCategorize(Rule rule, Connection con, Category[] categories, long master, Filter filter, Question question, Project project) throws Exception {
        // The categories array travels as one element of the varargs array and is not spread into
        // separate arguments.
        call(rule, "postCategorize", con, categories, Long.valueOf(master), filter, question, project);
    }

    public static void preMcategorize(Rule rule, Connection con, CDocument doc, MCatFlowObject flow, long master, Filter filter, Question question, Project project) throws Exception {
        call(rule, "preMcategorize", con, doc, flow, Long.valueOf(master), filter, question, project);
    }

    public static void postMcategorize(Rule rule, Connection con, Category[] categories, MCatFlowObject flow, long master, Filter filter, Question question, Project project) throws Exception {
        // Uses the same argument order as postCategorize, with the flow object inserted before
        // master.
        call(rule, "postMcategorize", con, categories, flow, Long.valueOf(master), filter, question, project);
    }
}
