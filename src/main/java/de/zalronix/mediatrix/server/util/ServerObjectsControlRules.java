/*
 * Routes the create, load, store and delete events of the server objects, plus lock set and
 * release, to one business rule per unit. The rule is looked up under project 0 by the long name
 * of this class and cached in RULES. Each pre and post method hands its own name and arguments to
 * hook, which gets the rule through rule and init and invokes it by that name; with no rule
 * nothing happens and null comes back. The connection goes in twice: once for the lookup and once
 * as the rule method's first argument. Only the two pre lock hooks return a result.
 */
package de.zalronix.mediatrix.server.util;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import de.zalronix.base.UnitDirectory;
import de.zalronix.mediatrix.api.API;
import de.zalronix.mediatrix.data.Answer;
import de.zalronix.mediatrix.data.Attachment;
import de.zalronix.mediatrix.data.Case;
import de.zalronix.mediatrix.data.Customer;
import de.zalronix.mediatrix.data.Operator;
import de.zalronix.mediatrix.data.Profile;
import de.zalronix.mediatrix.data.Project;
import de.zalronix.mediatrix.data.Question;
import de.zalronix.mediatrix.data.ScheduledReport;
import de.zalronix.mediatrix.data.Subproject;
import de.zalronix.mediatrix.data.base.Lock;
import de.zalronix.mediatrix.data.base.LockResult;
import de.zalronix.mediatrix.data.rule.Rule;
import de.zalronix.mediatrix.modules.businessrules.tools.RuleHelper;
import de.zalronix.mediatrix.modules.businessrules.tools.RuleInvoker;
import de.zalronix.mediatrix.modules.tools.logger.Log;

/**
 * Hooks vor und nach dem Anlegen, Laden, Speichern und Loeschen der Serverobjekte und beim Sperren.
 * Sie rufen die gleichnamige Methode der unitweiten Business-Rule (Projekt 0, Interface-Name dieser
 * Klasse) mit der Connection und den Argumenten auf; ohne aktive Regel tun sie nichts. Ein Fehler
 * der Regel bricht die Operation ab (SQLException).
 */
public final class ServerObjectsControlRules {

    /** Projekt-Id der unitweiten Regeln. */
    private static final int GLOBAL_PROJECT = 0;

    /** Regel je Unit; ein Eintrag null heisst: keine Regel. */
    private static final Map<String, Rule> RULES = new HashMap<String, Rule>();

    /**
     * Private and never called, so the class is used only through its static methods.
     */
    private ServerObjectsControlRules() {
    }

    /** Laedt die Regel der aktuellen Unit (neu). */
    public static void init(Connection con) {
        // Starts as null so that, when the lookup finds no active rule, null is stored and later
        // hooks treat the unit as having no rule without asking again.
        Rule rule = null;
        try {
            // Looks up the active rule for project 0 under the long name derived from this class,
            // using whatever connection the triggering hook was given.
            rule = API.getServerAPI().getRuleAPI().getActiveRule(con, GLOBAL_PROJECT,
                    RuleHelper.getLongName(ServerObjectsControlRules.class));
        } catch (Exception e) {
            // On a failed lookup nothing is stored, so the unit still has no entry; the next hook
            // call tries the lookup again, and until it succeeds hooks see null and do nothing.
            Log.exception(e);
            return;
        }
        // The lookup runs outside the lock, so a slow lookup does not block hooks of other units;
        // two threads may both look up the same unit, and the later put wins.
        synchronized (RULES) {
            RULES.put(unit(), rule);
        }
    }

    /**
     * Key of RULES is the unit name UnitDirectory reports at call time, so each unit has its own
     * cached rule.
     */
    private static String unit() {
        return UnitDirectory.getInstance().getUnitInfo().getMXUnitName();
    }

    /**
     * Returns the current unit's cached rule and loads it on first use. containsKey is checked
     * rather than a null value, so a cached null ("no rule") does not trigger a new lookup on
     * every hook.
     */
    private static Rule rule(Connection con) {
        synchronized (RULES) {
            if (RULES.containsKey(unit())) {
                return RULES.get(unit());
            }
        }
        // init takes the lock on RULES itself, so the lock is released before the call; after a
        // failed lookup the following get returns null.
        init(con);
        synchronized (RULES) {
            return RULES.get(unit());
        }
    }

    /**
     * Calls the rule's method of the given name with args and returns what it returns, or null
     * when the unit has no rule.
     */
    private static Object hook(Connection con, String method, Object... args) throws SQLException {
        Rule rule = rule(con);
        // No rule is the normal case rather than an error: the hook returns null and the server
        // operation continues without business logic.
        if (rule == null) {
            return null;
        }
        try {
            return RuleInvoker.invokeExtensionRule(rule, method, args);
        } catch (SQLException e) {
            throw e;
        } catch (Exception e) {
            // Any other failure is wrapped so that every hook fails only with SQLException. For
            // example, an IllegalStateException("x") raised in preKundeStore becomes "Business
            // rule preKundeStore failed: x", with the original as cause.
            throw new SQLException("Business rule " + method + " failed: " + e.getMessage(), e);
        }
    }

    /**
     * Unchecked cast of a rule result: null stays null, and a result that is not a HashMap throws
     * ClassCastException here, outside hook's wrapping into SQLException.
     */
    @SuppressWarnings("unchecked")
    private static HashMap<String, Object> map(Object result) {
        return (HashMap<String, Object>) result;
    }

    /**
     * The name string is passed to the rule invoker as the method to call, so it has to stay in
     * step with the rule's method names; each hook passes exactly its own method name.
     */
    public static void preAntwortCreate(Connection con, Answer object) throws SQLException {
        hook(con, "preAntwortCreate", con, object);
    }

    public static void postAntwortCreate(Connection con, Answer object) throws SQLException {
        hook(con, "postAntwortCreate", con, object);
    }

    public static void preAntwortDelete(Connection con, Answer object) throws SQLException {
        hook(con, "preAntwortDelete", con, object);
    }

    public static void postAntwortDelete(Connection con, Answer object) throws SQLException {
        hook(con, "postAntwortDelete", con, object);
    }

    public static void preAntwortStore(Connection con, Answer object) throws SQLException {
        hook(con, "preAntwortStore", con, object);
    }

    public static void postAntwortStore(Connection con, Answer object) throws SQLException {
        hook(con, "postAntwortStore", con, object);
    }

    /**
     * Pre-load hooks receive only the id, boxed to Integer for the varargs call; the matching
     * post-load hook receives the loaded object.
     */
    public static void preAntwortLoad(Connection con, int id) throws SQLException {
        hook(con, "preAntwortLoad", con, Integer.valueOf(id));
    }

    public static void postAntwortLoad(Connection con, Answer object) throws SQLException {
        hook(con, "postAntwortLoad", con, object);
    }

    public static void preAntwortLoadByEmailid(Connection con, int id) throws SQLException {
        hook(con, "preAntwortLoadByEmailid", con, Integer.valueOf(id));
    }

    public static void postAntwortLoadByEmailid(Connection con, Answer object) throws SQLException {
        hook(con, "postAntwortLoadByEmailid", con, object);
    }

    public static void preAttachmentCreate(Connection con, Attachment object) throws SQLException {
        hook(con, "preAttachmentCreate", con, object);
    }

    public static void postAttachmentCreate(Connection con, Attachment object) throws SQLException {
        hook(con, "postAttachmentCreate", con, object);
    }

    public static void preAttachmentDelete(Connection con, Attachment object) throws SQLException {
        hook(con, "preAttachmentDelete", con, object);
    }

    public static void postAttachmentDelete(Connection con, Attachment object) throws SQLException {
        hook(con, "postAttachmentDelete", con, object);
    }

    public static void preAttachmentStore(Connection con, Attachment object) throws SQLException {
        hook(con, "preAttachmentStore", con, object);
    }

    public static void postAttachmentStore(Connection con, Attachment object) throws SQLException {
        hook(con, "postAttachmentStore", con, object);
    }

    public static void preAttachmentLoad(Connection con, int id) throws SQLException {
        hook(con, "preAttachmentLoad", con, Integer.valueOf(id));
    }

    public static void postAttachmentLoad(Connection con, Attachment object) throws SQLException {
        hook(con, "postAttachmentLoad", con, object);
    }

    public static void preFrageCreate(Connection con, Question object) throws SQLException {
        hook(con, "preFrageCreate", con, object);
    }

    public static void postFrageCreate(Connection con, Question object) throws SQLException {
        hook(con, "postFrageCreate", con, object);
    }

    public static void preFrageDelete(Connection con, Question object) throws SQLException {
        hook(con, "preFrageDelete", con, object);
    }

    public static void postFrageDelete(Connection con, Question object) throws SQLException {
        hook(con, "postFrageDelete", con, object);
    }

    public static void preFrageStore(Connection con, Question object) throws SQLException {
        hook(con, "preFrageStore", con, object);
    }

    public static void postFrageStore(Connection con, Question object) throws SQLException {
        hook(con, "postFrageStore", con, object);
    }

    public static void preFrageLoad(Connection con, int id) throws SQLException {
        hook(con, "preFrageLoad", con, Integer.valueOf(id));
    }

    public static void postFrageLoad(Connection con, Question object) throws SQLException {
        hook(con, "postFrageLoad", con, object);
    }

    public static void preKundeCreate(Connection con, Customer object) throws SQLException {
        hook(con, "preKundeCreate", con, object);
    }

    public static void postKundeCreate(Connection con, Customer object) throws SQLException {
        hook(con, "postKundeCreate", con, object);
    }

    /**
     * Customer delete hooks receive the list of ids rather than one object, and the list is handed
     * to the rule exactly as given, empty or null included.
     */
    public static void preKundeDelete(Connection con, List<Integer> ids) throws SQLException {
        hook(con, "preKundeDelete", con, ids);
    }

    public static void postKundeDelete(Connection con, List<Integer> ids) throws SQLException {
        hook(con, "postKundeDelete", con, ids);
    }

    public static void preKundeStore(Connection con, Customer object) throws SQLException {
        hook(con, "preKundeStore", con, object);
    }

    public static void postKundeStore(Connection con, Customer object) throws SQLException {
        hook(con, "postKundeStore", con, object);
    }

    public static void preKundeLoad(Connection con, int id) throws SQLException {
        hook(con, "preKundeLoad", con, Integer.valueOf(id));
    }

    public static void postKundeLoad(Connection con, Customer object) throws SQLException {
        hook(con, "postKundeLoad", con, object);
    }

    /**
     * Operators have create, store and load hooks here, but no delete hook.
     */
    public static void preMitarbeiterCreate(Connection con, Operator object) throws SQLException {
        hook(con, "preMitarbeiterCreate", con, object);
    }

    public static void postMitarbeiterCreate(Connection con, Operator object) throws SQLException {
        hook(con, "postMitarbeiterCreate", con, object);
    }

    public static void preMitarbeiterStore(Connection con, Operator object) throws SQLException {
        hook(con, "preMitarbeiterStore", con, object);
    }

    public static void postMitarbeiterStore(Connection con, Operator object) throws SQLException {
        hook(con, "postMitarbeiterStore", con, object);
    }

    public static void preMitarbeiterLoad(Connection con, int id) throws SQLException {
        hook(con, "preMitarbeiterLoad", con, Integer.valueOf(id));
    }

    public static void postMitarbeiterLoad(Connection con, Operator object) throws SQLException {
        hook(con, "postMitarbeiterLoad", con, object);
    }

    /**
     * Profiles have delete, store and load hooks here, but no create hook.
     */
    public static void preProfilDelete(Connection con, Profile object) throws SQLException {
        hook(con, "preProfilDelete", con, object);
    }

    public static void postProfilDelete(Connection con, Profile object) throws SQLException {
        hook(con, "postProfilDelete", con, object);
    }

    public static void preProfilStore(Connection con, Profile object) throws SQLException {
        hook(con, "preProfilStore", con, object);
    }

    public static void postProfilStore(Connection con, Profile object) throws SQLException {
        hook(con, "postProfilStore", con, object);
    }

    public static void preProfilLoad(Connection con, int id) throws SQLException {
        hook(con, "preProfilLoad", con, Integer.valueOf(id));
    }

    public static void postProfilLoad(Connection con, Profile object) throws SQLException {
        hook(con, "postProfilLoad", con, object);
    }

    public static void preProjektCreate(Connection con, Project object) throws SQLException {
        hook(con, "preProjektCreate", con, object);
    }

    public static void postProjektCreate(Connection con, Project object) throws SQLException {
        hook(con, "postProjektCreate", con, object);
    }

    public static void preProjektDelete(Connection con, Project object) throws SQLException {
        hook(con, "preProjektDelete", con, object);
    }

    public static void postProjektDelete(Connection con, Project object) throws SQLException {
        hook(con, "postProjektDelete", con, object);
    }

    public static void preProjektStore(Connection con, Project object) throws SQLException {
        hook(con, "preProjektStore", con, object);
    }

    public static void postProjektStore(Connection con, Project object) throws SQLException {
        hook(con, "postProjektStore", con, object);
    }

    public static void preProjektLoad(Connection con, int id) throws SQLException {
        hook(con, "preProjektLoad", con, Integer.valueOf(id));
    }

    public static void postProjektLoad(Connection con, Project object) throws SQLException {
        hook(con, "postProjektLoad", con, object);
    }

    /**
     * Scheduled reports have only store and load hooks.
     */
    public static void preReportStore(Connection con, ScheduledReport object) throws SQLException {
        hook(con, "preReportStore", con, object);
    }

    public static void postReportStore(Connection con, ScheduledReport object) throws SQLException {
        hook(con, "postReportStore", con, object);
    }

    public static void preReportLoad(Connection con, int id) throws SQLException {
        hook(con, "preReportLoad", con, Integer.valueOf(id));
    }

    public static void postReportLoad(Connection con, ScheduledReport object) throws SQLException {
        hook(con, "postReportLoad", con, object);
    }

    /**
     * Subprojects have create, delete and store hooks here, but no load hook.
     */
    public static void preTeilprojektCreate(Connection con, Subproject object) throws SQLException {
        hook(con, "preTeilprojektCreate", con, object);
    }

    public static void postTeilprojektCreate(Connection con, Subproject object) throws SQLException {
        hook(con, "postTeilprojektCreate", con, object);
    }

    public static void preTeilprojektDelete(Connection con, Subproject object) throws SQLException {
        hook(con, "preTeilprojektDelete", con, object);
    }

    public static void postTeilprojektDelete(Connection con, Subproject object) throws SQLException {
        hook(con, "postTeilprojektDelete", con, object);
    }

    public static void preTeilprojektStore(Connection con, Subproject object) throws SQLException {
        hook(con, "preTeilprojektStore", con, object);
    }

    public static void postTeilprojektStore(Connection con, Subproject object) throws SQLException {
        hook(con, "postTeilprojektStore", con, object);
    }

    public static void preVorgangCreate(Connection con, Case object) throws SQLException {
        hook(con, "preVorgangCreate", con, object);
    }

    public static void postVorgangCreate(Connection con, Case object) throws SQLException {
        hook(con, "postVorgangCreate", con, object);
    }

    /**
     * Like the customer delete hooks, case deletion passes the id list instead of an object.
     */
    public static void preVorgangDelete(Connection con, List<Integer> ids) throws SQLException {
        hook(con, "preVorgangDelete", con, ids);
    }

    public static void postVorgangDelete(Connection con, List<Integer> ids) throws SQLException {
        hook(con, "postVorgangDelete", con, ids);
    }

    public static void preVorgangStore(Connection con, Case object) throws SQLException {
        hook(con, "preVorgangStore", con, object);
    }

    public static void postVorgangStore(Connection con, Case object) throws SQLException {
        hook(con, "postVorgangStore", con, object);
    }

    public static void preVorgangLoad(Connection con, int id) throws SQLException {
        hook(con, "preVorgangLoad", con, Integer.valueOf(id));
    }

    public static void postVorgangLoad(Connection con, Case object) throws SQLException {
        hook(con, "postVorgangLoad", con, object);
    }

    /**
     * @return Ergebnis der Regel; "result" 1 erlaubt die Sperre sofort, 2 verweigert sie, sonst
     *         entscheidet der Server
     */
    public static HashMap<String, Object> preSetSperre(Connection con, Lock lock, int operatorId, String sessionId,
            Long currentTime, LockResult lockResult, boolean opMode, HashMap<String, Object> param) throws SQLException {
        // The lock arguments reach the rule in this order, with operatorId and opMode boxed. With
        // no rule the result is null, so callers must check for null before reading "result".
        return map(hook(con, "preSetSperre", con, lock, Integer.valueOf(operatorId), sessionId, currentTime, lockResult,
                Boolean.valueOf(opMode), param));
    }

    /**
     * Gets the same arguments as preSetSperre; whatever the rule returns is dropped.
     */
    public static void postSetSperre(Connection con, Lock lock, int operatorId, String sessionId, Long currentTime,
            LockResult lockResult, boolean opMode, HashMap<String, Object> param) throws SQLException {
        hook(con, "postSetSperre", con, lock, Integer.valueOf(operatorId), sessionId, currentTime, lockResult,
                Boolean.valueOf(opMode), param);
    }

    /** @return Ergebnis der Regel; "result" 1 oder 2 entscheidet die Freigabe ohne Tabellenzugriff */
    public static HashMap<String, Object> preReleaseSperre(Connection con, Lock lock, int operatorId, String sessionId,
            Long currentTime, HashMap<String, Object> param) throws SQLException {
        // Like preSetSperre, this returns null without a rule, and otherwise returns the rule's
        // map as it came back, with no check of its keys.
        return map(hook(con, "preReleaseSperre", con, lock, Integer.valueOf(operatorId), sessionId, currentTime, param));
    }

    public static void postReleaseSperre(Connection con, Lock lock, int operatorId, String sessionId, Long currentTime,
            HashMap<String, Object> param) throws SQLException {
        // Like every post hook, a failure in the rule still surfaces as SQLException even though
        // the release has already been decided.
        hook(con, "postReleaseSperre", con, lock, Integer.valueOf(operatorId), sessionId, currentTime, param);
    }
}
