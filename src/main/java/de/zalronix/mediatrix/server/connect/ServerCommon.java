/*
 * Server-side base for the data layer: it turns JDBC rows into domain objects, cascades soft and
 * permanent deletes through dependent tables, writes and formats log entries for questions and
 * text modules, and builds SQL search fragments. The create methods read the current row of a
 * ResultSet by column name, and several wrap that in ServerObjectsControlRules pre and post hooks.
 * The delete methods collect child ids with per-id SELECTs and walk down the levels: customer,
 * case, question, answer, and for permanent deletes also email and attachment. They finish by
 * passing statement text to deleteAnythingWithIds, whose single '?' receives the current time, so
 * soft deletes stamp geloeschtam. Project and subproject deletes end in flushCache, which clears
 * static caches and registered IControl caches and pings remote endpoints on a background thread.
 * Only deletePermanent commits, so the caller owns the transaction in every other method.
 */
package de.zalronix.mediatrix.server.connect;

import de.zalronix.base.Global;
import de.zalronix.base.MXProperties;
import de.zalronix.base.MXString;
import de.zalronix.base.MediatrixServerBundle;
import de.zalronix.base.sql.BlobHandlerFactory;
import de.zalronix.base.tools.encoder.UTFCodec;
import de.zalronix.mediatrix.api.API;
import de.zalronix.mediatrix.api.factories.MetaInformationFactory;
import de.zalronix.mediatrix.api.factories.TextObjectFactory;
import de.zalronix.mediatrix.api.factories.ViewFilterFactory;
import de.zalronix.mediatrix.api.interfaces.IControl;
import de.zalronix.mediatrix.api.interfaces.IInfo;
import de.zalronix.mediatrix.api.interfaces.IViewFilter;
import de.zalronix.mediatrix.api.interfaces.textobjects.ITextObject;
import de.zalronix.mediatrix.api.server.ISCommon;
import de.zalronix.mediatrix.client.util.Repository;
import de.zalronix.mediatrix.data.Account;
import de.zalronix.mediatrix.data.Address;
import de.zalronix.mediatrix.data.Answer;
import de.zalronix.mediatrix.data.Attachment;
import de.zalronix.mediatrix.data.BlacklistData;
import de.zalronix.mediatrix.data.Call;
import de.zalronix.mediatrix.data.Campaign;
import de.zalronix.mediatrix.data.CampaignEvent;
import de.zalronix.mediatrix.data.Case;
import de.zalronix.mediatrix.data.CaseInfo;
import de.zalronix.mediatrix.data.Category;
import de.zalronix.mediatrix.data.CheckList;
import de.zalronix.mediatrix.data.Customer;
import de.zalronix.mediatrix.data.Email;
import de.zalronix.mediatrix.data.Emaillist;
import de.zalronix.mediatrix.data.Filter;
import de.zalronix.mediatrix.data.Keyword;
import de.zalronix.mediatrix.data.KeywordCategory;
import de.zalronix.mediatrix.data.LogEntry;
import de.zalronix.mediatrix.data.MediScout;
import de.zalronix.mediatrix.data.OperationalTime;
import de.zalronix.mediatrix.data.Operator;
import de.zalronix.mediatrix.data.OperatorInfo;
import de.zalronix.mediatrix.data.OperatorLogRecord;
import de.zalronix.mediatrix.data.Profile;
import de.zalronix.mediatrix.data.Project;
import de.zalronix.mediatrix.data.ProjectArchiveSetting;
import de.zalronix.mediatrix.data.ProjectInfo;
import de.zalronix.mediatrix.data.Question;
import de.zalronix.mediatrix.data.ResponsibilityPercent;
import de.zalronix.mediatrix.data.Services;
import de.zalronix.mediatrix.data.Subproject;
import de.zalronix.mediatrix.data.SubprojectInfo;
import de.zalronix.mediatrix.data.Task;
import de.zalronix.mediatrix.data.metainformation.MetaInformationInt;
import de.zalronix.mediatrix.data.serverresults.SearchExternalResult;
import de.zalronix.mediatrix.modules.businessrules.tools.RuleInvoker;
import de.zalronix.mediatrix.modules.events.AQMessage;
import de.zalronix.mediatrix.modules.terminverwaltung.model.MXAppointment;
import de.zalronix.mediatrix.modules.tools.logger.Log;
import de.zalronix.mediatrix.server.cachemanager.CacheManager;
import de.zalronix.mediatrix.server.util.ServerObjectsControlRules;
import de.zalronix.mediatrix.util.BitSet2Long;
import de.zalronix.mediatrix.util.ERPSUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.commons.dbutils.DbUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Extends Connect and implements ISCommon. Per-instance state is the SQL text loaded in the
 * constructor, the timer stack and the registered IControl list. bundleLogTable is static and
 * shared by all instances. Every method takes the Connection as a parameter and none closes it;
 * they close the statements and result sets they open.
 */
public class ServerCommon extends Connect implements ISCommon{

    /**
     * Maps the German action names stored in log rows, plus the two prefix labels eMail and
     * textbaustein, to localized text from the resource bundle. Hashtable lookups are exact and
     * case-sensitive, so an action name that is not a key yields null.
     */
    private static Hashtable<String, String> bundleLogTable = new Hashtable<String, String>();
    /**
     * Start times of nested timers, used as a stack by startTimer and stopTimer. Its size is the
     * current nesting depth and controls how much indentation is logged.
     */
    private final Vector<Long> times = new Vector<Long>();
    /**
     * IControl objects whose caches flushCache clears. addControl keeps this list free of entries
     * that are equal to each other.
     */
    private final List<IControl> controlling = new ArrayList<IControl>();

    /**
     * Largest number of ids getPreparedIdList puts into one parenthesised group. Longer lists are
     * split into several groups of at most this size.
     */
    public static final int STMTLIMIT = 950;
    /**
     * Default host for the reset endpoints that refreshDemons connects to when the matching host
     * property is not set.
     */
    public static final String HOST_EMAIL = "127.0.0.1";

    /**
     * SQL text read by the public constructor from the properties for this class. Each method
     * binds its placeholders in a fixed order, for example time then id for the soft-delete
     * statements, and that order must match the stored text.
     */
    private MXString ssqlDeleteOperator;
    private MXString ssqlDeleteProject;
    private MXString ssqlDeleteAnswer;
    private MXString sdeleteFromesponsibilityOP;
    private MXString sdeletePermission;

    private MXString ssqlInsertLog;
    private MXString ssqlInsertTextModuleLog;
    private MXString sdeleteFromKeywordQuestion_Q;
    private MXString ssqlDeleteEscalationPersons_O;
    private MXString ssqlLoadLog;
    private MXString ssqlLoadTextModule;
    private MXString ssqlDeleteProjectPermissions;
    private MXString ssetDefaultReceiver;
    private MXString sselectSubproject;

    /**
     * Bound with the project id alone in deletePermanent, unlike ssqlDeleteProject, which takes a
     * time first and the id second.
     */
    private MXString ssqlDeletePermanentProject;

    /**
     * Despite the field names, this one holds the text under key sqlLoadLogSimple2 and is used by
     * loadLogAsListOld, while ssqlLoadLogSimpleNew holds sqlLoadLogSimple.
     */
    private MXString ssqlLoadLogSimple;
    private MXString ssqlLoadLogSimpleNew;

    /**
     * Used by initProjectId with the subproject id as its only parameter. The project id is read
     * from the first column.
     */
    private MXString sfindProject;


    static {
        // Runs once when the class loads. ResourceBundle.getString throws MissingResourceException
        // for a missing key, which would make class initialization fail and leave the class
        // unusable.
        ResourceBundle bundle = MediatrixServerBundle.getBundle("de/zalronix/mediatrix/server/connect/Connectb", ERPSUtil.myClassLoader);
        // The keys must equal the aktionname values that the log queries return, because loadLog
        // and loadAllLog look them up without normalising case or spacing.
        bundleLogTable.put("eMail",                      bundle.getString("ServerCommon.TX0"));
        bundleLogTable.put("gesendet und erledigt",      bundle.getString("ServerCommon.TX1"));
        bundleLogTable.put("wiedervorgelegt",            bundle.getString("ServerCommon.TX2"));
        bundleLogTable.put("weitergeleitet",             bundle.getString("ServerCommon.TX3"));
        bundleLogTable.put("teilbeantwortet",            bundle.getString("ServerCommon.TX4"));
        bundleLogTable.put("erledigt",                   bundle.getString("ServerCommon.TX5"));
        bundleLogTable.put("angenommen",                 bundle.getString("ServerCommon.TX6"));
        bundleLogTable.put("abgebrochen",                bundle.getString("ServerCommon.TX7"));
        bundleLogTable.put("gel\u00f6scht",              bundle.getString("ServerCommon.TX8"));
        bundleLogTable.put("eingang",                    bundle.getString("ServerCommon.TX9"));
        bundleLogTable.put("Anruf durchgef\u00FChrt",    bundle.getString("ServerCommon.TX10"));
        bundleLogTable.put("automatisch weitergeleitet", bundle.getString("ServerCommon.TX11"));
        bundleLogTable.put("erneut gesendet",            bundle.getString("ServerCommon.TX12"));
        bundleLogTable.put("antwort weitergeleitet",     bundle.getString("ServerCommon.TX13"));
        bundleLogTable.put("Faxversand",                 bundle.getString("ServerCommon.TX14"));
        bundleLogTable.put("Archivierung",               bundle.getString("ServerCommon.TX15"));
        bundleLogTable.put("antwortgespeichert",         bundle.getString("ServerCommon.TX16"));
        bundleLogTable.put("Rule",                       bundle.getString("ServerCommon.TX17"));
        bundleLogTable.put("Filter",                     bundle.getString("ServerCommon.TX18"));
        bundleLogTable.put("Info",                       bundle.getString("ServerCommon.TX19"));
        bundleLogTable.put("Account",                    bundle.getString("ServerCommon.TX20"));
        bundleLogTable.put("angelegt",                   bundle.getString("ServerCommon.TX21"));
        bundleLogTable.put("gespeichert",                bundle.getString("ServerCommon.TX22"));
        bundleLogTable.put("freigegeben",                bundle.getString("ServerCommon.TX23"));
        bundleLogTable.put("textbaustein",               bundle.getString("ServerCommon.TX24"));
        bundleLogTable.put("Checklist",                  bundle.getString("ServerCommon.TX25"));
        bundleLogTable.put("Schlagwort",                 bundle.getString("ServerCommon.TX26"));
        bundleLogTable.put("Splitting",                  bundle.getString("ServerCommon.TX27"));
        bundleLogTable.put("deaktiviert",                bundle.getString("ServerCommon.TX28"));
    }

    /**
     * The constructor loads all SQL statements of this class as MXString.
     */
    public ServerCommon(){
        // All SQL fields are read from the properties that MXProperties.loadForClass returns for
        // this class. The property keys are German and differ from the English field names they
        // fill.
        MXProperties p = MXProperties.loadForClass(ServerCommon.class);

        ssqlDeleteOperator            = p.get("sqlDeleteMitarbeiter");
        ssqlDeleteProject             = p.get("sqlDeleteProjekt");

        ssqlDeletePermanentProject    = p.get("sqlDeletePermanentProjekt");

        ssqlDeleteAnswer              = p.get("sqlDeleteAntwort");
        ssqlInsertLog                 = p.get("sqlInsertLog");
        ssqlInsertTextModuleLog       = p.get("sqlInsertTextbausteinLog");
        ssqlLoadLog                   = p.get("sqlLoadLog");
        // The key/field pairing crosses over here: sqlLoadLogSimple2 feeds the field used by the
        // old loader and sqlLoadLogSimple feeds the one used by the new loader.
        ssqlLoadLogSimple             = p.get("sqlLoadLogSimple2");
        ssqlLoadLogSimpleNew          = p.get("sqlLoadLogSimple");
        ssqlLoadTextModule            = p.get("sqlLoadTextbaustein");
        sdeletePermission             = p.get("deleteRecht");
        ssqlDeleteProjectPermissions  = p.get("sqlDeleteProjektRechte");
        sdeleteFromesponsibilityOP    = p.get("deleteFromZustaendigkeitMI");
        ssqlDeleteEscalationPersons_O = p.get("sqlDeleteEscalationsPersonen_M");
        sdeleteFromKeywordQuestion_Q  = p.get("deleteFromSchlagwortFrage_F");
        ssetDefaultReceiver           = p.get("setStandardReceiver");
        sselectSubproject             = p.get("selectTelprojekt");

        sfindProject                  = p.get("findProject");
    }

    /**
     * Loads no SQL text, so every MXString field stays null. Methods that call toString on those
     * fields cannot run on an instance made this way.
     */
    private ServerCommon(boolean bReload){

    }





    /**
     * Builds a Customer from the current row. The pre hook sees the empty object and the post hook
     * sees it after every column has been copied. Text columns pass through UTFCodec.decode, and
     * flag columns become true only when they hold exactly 1.
     */
    public Customer createCustomer(Connection con, ResultSet rs) throws SQLException{
        Customer myCustomer = new Customer();
        ServerObjectsControlRules.preKundeCreate(con, myCustomer);

        myCustomer.setId(rs.getInt("id"));
        myCustomer.setProjectId(rs.getInt("projektid"));
        myCustomer.setFirstname(UTFCodec.decode(rs.getString("vorname")));
        myCustomer.setName(UTFCodec.decode(rs.getString("name")));
        myCustomer.setCreatedAt(rs.getLong("erstelltam"));
        myCustomer.setLockedBy(rs.getInt("gesperrtvon"));
        myCustomer.setLockedAt(rs.getLong("gesperrtam"));
        myCustomer.setEmail(UTFCodec.decode(rs.getString("email")));
        myCustomer.setEmail2(UTFCodec.decode(rs.getString("email2")));
        myCustomer.setEmail3(UTFCodec.decode(rs.getString("email3")));
        myCustomer.setEmail4(UTFCodec.decode(rs.getString("email4")));
        myCustomer.setAdvertising(rs.getInt("werbung")==1);
        // externeid, msisdn and kundentyp are copied without UTFCodec.decode, unlike the other
        // text columns of the customer.
        myCustomer.setExternalId(rs.getString("externeid"));
        myCustomer.setComment(UTFCodec.decode(rs.getString("anmerkung")));

        myCustomer.setDeletedAt(rs.getLong("geloeschtam"));
        myCustomer.setDefaultCaseId(rs.getInt("standardvorgangid"));
        myCustomer.setPriority(rs.getInt("prioritaet"));

        myCustomer.setSalutation(UTFCodec.decode(rs.getString("anrede")));
        myCustomer.setStreet(UTFCodec.decode(rs.getString("strasse")));
        myCustomer.setPostcode(UTFCodec.decode(rs.getString("plz")));
        myCustomer.setCity(UTFCodec.decode(rs.getString("ort")));
        myCustomer.setPrivatePhone(UTFCodec.decode(rs.getString("privattel")));
        myCustomer.setPublicPhone(UTFCodec.decode(rs.getString("publictel")));
        myCustomer.setMobile(UTFCodec.decode(rs.getString("handy")));
        myCustomer.setFax(UTFCodec.decode(rs.getString("fax")));
        myCustomer.setCountry(UTFCodec.decode(rs.getString("land")));
        myCustomer.setDefaultSubprojectId(rs.getInt("defaultteilprojektid"));
        myCustomer.setEmailValid(rs.getInt("emailgueltig"));
        myCustomer.setCompanyName(UTFCodec.decode(rs.getString("firmenname")));
        // Under HSQLDB the column read is position_c instead of position. createTextObject makes
        // the same switch for text objects.
        if(MXProperties.isHsqlDB()){
            myCustomer.setPosition(UTFCodec.decode(rs.getString("position_c")));
        }
        else{
            myCustomer.setPosition(UTFCodec.decode(rs.getString("position")));
        }

        myCustomer.setHomepage(UTFCodec.decode(rs.getString("homepage")));
        myCustomer.setPublicPhone_2(UTFCodec.decode(rs.getString("publictel2")));
        myCustomer.setMsisdn(rs.getString("msisdn"));
        myCustomer.setCustomerType(rs.getString("kundentyp"));
        myCustomer.setLanguage(rs.getInt("sprache"));
        myCustomer.setServiceCustomer(rs.getInt("service") == 1);
        myCustomer.setAutoAnswer(rs.getInt("automantw") == 1);
        myCustomer.setAutoReplyCount(rs.getInt("autoreplycount"));
        myCustomer.setAutoReplyTime(rs.getLong("autoreplytime"));
        myCustomer.setAdvisor(rs.getInt("betreuer"));

        ServerObjectsControlRules.postKundeCreate(con, myCustomer);
        return myCustomer;
    }

    /**
     * Copies one call row with no control-rule hooks around it. Text fields are decoded and the
     * timestamps stay epoch longs.
     */
    public Call createCall(Connection con, ResultSet rs) throws SQLException{
        Call anruf = new Call();
        anruf.setId(rs.getInt("id"));
        anruf.setOperatorId(rs.getInt("mitarbeiterid"));
        anruf.setOperatorPhone(UTFCodec.decode(rs.getString("mitarbeitertelefon")));
        anruf.setCustomerId(rs.getInt("kundeid"));
        anruf.setCustomerPhone(UTFCodec.decode(rs.getString("kundetelefon")));
        anruf.setDate(rs.getLong("datum"));
        anruf.setDuration(rs.getInt("dauer"));
        anruf.setStatus(rs.getInt("status"));
        anruf.setLockedBy(rs.getInt("gesperrtvon"));
        anruf.setLockedAt(rs.getLong("gesperrtam"));
        anruf.setDeletedAt(rs.getLong("geloeschtam"));
        anruf.setAnnotation(UTFCodec.decode(rs.getString("notiz")));
        return anruf;
    }

    /**
     * No id column is read for MediScout. Here the external id is decoded, while createCustomer
     * copies its externeid column raw.
     */
    public MediScout createMediScout(Connection con, ResultSet rs) throws SQLException{
        MediScout mediScout = new MediScout();
        mediScout.setProjectId(rs.getInt("projektid"));
        mediScout.setCustomerId(rs.getInt("kundeid"));
        mediScout.setExternalId(UTFCodec.decode(rs.getString("externeid")));
        mediScout.setOperatorId(rs.getInt("mitarbeiterid"));
        mediScout.setStartDate(rs.getLong("startdatum"));
        mediScout.setProcessingDate(rs.getLong("bearbeitungsdatum"));
        mediScout.setEndDate(rs.getLong("enddatum"));
        mediScout.setAnnotation(UTFCodec.decode(rs.getString("notiz")));
        return mediScout;
    }

    /**
     * Plain copy of an address-book row without hooks. The lock and deletion columns use the same
     * conventions as the other readers.
     */
    public Address createAddress(Connection con, ResultSet rs) throws SQLException{
        Address adress = new Address();
        adress.setId(rs.getInt("id"));
        adress.setProjectId(rs.getInt("projektid"));
        adress.setName(UTFCodec.decode(rs.getString("name")));
        adress.setFirstname(UTFCodec.decode(rs.getString("vorname")));
        adress.setCompany(UTFCodec.decode(rs.getString("firma")));
        adress.setEmail(UTFCodec.decode(rs.getString("email")));
        adress.setLockedBy(rs.getInt("gesperrtvon"));
        adress.setLockedAt(rs.getLong("gesperrtam"));
        adress.setDeletedAt(rs.getLong("geloeschtam"));
        return adress;
    }

    /**
     * The blacklisted address is read from the column named address and stored on the object as
     * its email.
     */
    public BlacklistData createBlacklistData(Connection con, ResultSet rs) throws SQLException{
        BlacklistData data = new BlacklistData();
        data.setId(rs.getInt("id"));
        data.setEmail(UTFCodec.decode(rs.getString("address")));
        data.setDeletedAt(rs.getLong("geloeschtam"));
        return data;
    }

    /**
     * erstelltam and startpunkt are wrapped in Date, which treats them as milliseconds since the
     * epoch. gesperrtam and geloeschtam stay as longs. systemtermin counts as true for any
     * non-zero value, not only for 1.
     */
    public MXAppointment createAppointment(Connection con, ResultSet rs) throws SQLException{
        MXAppointment termin = new MXAppointment();
        termin.setId(rs.getInt("id"));
        termin.setParentId(rs.getInt("parentid"));
        termin.setMitarbeiterId(rs.getInt("mitarbeiterid"));
        termin.setProjektId(rs.getInt("projektid"));
        termin.setTeilprojektId(rs.getInt("teilprojektid"));
        termin.setSystemTermin(rs.getInt("systemtermin")!= 0);
        termin.setStatus(rs.getInt("status"));
        termin.setErstelltAm(new Date(rs.getLong("erstelltam")));
        termin.setStart(new Date(rs.getLong("startpunkt")));
        termin.setDauer(rs.getInt("dauer"));
        termin.setGesperrtVon(rs.getInt("gesperrtvon"));
        termin.setGesperrtAm(rs.getLong("gesperrtam"));
        termin.setGeloeschtAm(rs.getLong("geloeschtam"));
        termin.setText(UTFCodec.decode(rs.getString("notiz")));

        termin.setTerminTyp(rs.getInt("typ"));
        termin.setAlarmZeit(rs.getInt("alarmzeit"));
        termin.setTitel(UTFCodec.decode(rs.getString("titel")));
        return termin;
    }


    /**
     * Copies a task row without hooks. privat is true only for 1, and titel, body and notiz are
     * decoded.
     */
    public Task createTask(Connection con, ResultSet rs) throws SQLException {
        Task aufgabe = new Task();
        aufgabe.setId(rs.getInt("id"));
        aufgabe.setParentid(rs.getInt("parentid"));
        aufgabe.setStatus(rs.getInt("status"));
        aufgabe.setOperatorId(rs.getInt("mitarbeiterid"));
        aufgabe.setSubprojectId(rs.getInt("teilprojektid"));
        aufgabe.setCustomerId(rs.getInt("kundeid"));
        aufgabe.setCreatedBy(rs.getInt("erstelltvon"));
        aufgabe.setEffortType(rs.getInt("aufwandtyp"));
        aufgabe.setEffort(rs.getInt("aufwand"));
        aufgabe.setLatestStart(rs.getLong("spaetesterstart"));
        aufgabe.setExpirationDate(rs.getLong("faelligkeitsdatum"));
        aufgabe.setCreatedAt(rs.getLong("erstelltam"));
        aufgabe.setAlarm(rs.getLong("alarm"));
        aufgabe.setTitle(UTFCodec.decode(rs.getString("titel")));
        aufgabe.setBody(UTFCodec.decode(rs.getString("body")));
        aufgabe.setNotice(UTFCodec.decode(rs.getString("notiz")));
        aufgabe.setLockedBy(rs.getInt("gesperrtvon"));
        aufgabe.setLockedAt(rs.getLong("gesperrtam"));
        aufgabe.setDeletedAt(rs.getLong("geloeschtam"));
        aufgabe.setPrivate(rs.getInt("privat") == 1);
        return aufgabe;
    }

    /**
     * With a null ResultSet both hooks are skipped and an empty Case is returned rather than null.
     * createQuestion and createEmaillist return null in that case instead.
     */
    public Case createCase(Connection con, ResultSet rs) throws SQLException{
        Case myVorgang = new Case();
        if (rs != null){
            ServerObjectsControlRules.preVorgangCreate(con,myVorgang);

            myVorgang.setId(rs.getInt("id"));
            myVorgang.setCustomerId(rs.getInt("kundenid"));

            myVorgang.setDefaultCase(rs.getInt("standardvorgang")==1);
            myVorgang.setLockedBy(rs.getInt("gesperrtvon"));
            myVorgang.setLockedAt(rs.getLong("gesperrtam"));
            myVorgang.setTitle(UTFCodec.decode(rs.getString("titel")));
            myVorgang.setVisible(rs.getInt("sichtbar")==1);
            myVorgang.setComment(UTFCodec.decode(rs.getString("anmerkung")));
            myVorgang.setDeletedAt(rs.getLong("geloeschtam"));
            myVorgang.setArchived(rs.getInt("archiv")==1);
            myVorgang.setOwner(rs.getInt("keepowner"));
            myVorgang.setCreateDate(rs.getLong("erstelltam"));
            // hasquestions is read with getBoolean rather than compared with 1, unlike most flags
            // in this reader.
            myVorgang.setHasQuestions(rs.getBoolean("hasquestions"));
            ServerObjectsControlRules.postVorgangCreate(con,myVorgang);
        }
        return myVorgang;
    }

    /**
     * Returns null for a null ResultSet. The post hook is called outside the null check, so
     * postFrageCreate then receives null as the question.
     */
    public Question createQuestion(Connection con, ResultSet rs) throws SQLException{
        Question question = null;
        if(rs!=null){
            question = new Question();
            ServerObjectsControlRules.preFrageCreate(con,question);
            question.setId(rs.getInt("id"));
            question.setCaseId(rs.getInt("vorgangid"));
            question.setEmailId(rs.getInt("emailid"));
            question.setSubprojectId(rs.getInt("teilprojektid"));
            question.setGlobalStatus(UTFCodec.decode(rs.getString("globalerstatus")));
            question.setStatus(UTFCodec.decode(rs.getString("status")));
            question.setReserved(rs.getInt("reserviert") == 1);
            question.setReservedFor(rs.getInt("reserviertfuer"));

            question.setEscalationDate(rs.getLong("eskalationsdatum"));
            question.setLockedBy(rs.getInt("gesperrtvon"));
            question.setLockedAt(rs.getLong("gesperrtam"));
            question.setDeletedAt(rs.getLong("geloeschtam"));
            question.setForwardedTo(UTFCodec.decode(rs.getString("weitergeleitetan")));
            question.setRequeueTime(rs.getLong("wiedervorlagezeit"));
            question.setServicecenter(rs.getInt("servicecenter") == 1);
            question.setEscalation(rs.getInt("iseskalation") == 1);
            question.setPriority(rs.getInt("prioritaet"));
            question.setEscalationLevel(rs.getInt("eskstufe"));
            question.setWorkingTime(rs.getLong("bearbeitungszeit"));
            question.setEscalationStart(rs.getLong("eskalationstart"));
            question.setFolderId(rs.getInt("ordnerid"));
            question.setOrginal(rs.getInt("orgin"));
            question.setIncomingSubproject(rs.getInt("eingangsteilprojekt"));
            question.setLanguage(rs.getInt("sprache"));
            question.setAssignedBy(rs.getInt("zugeordnetvon"));
            question.setCompletedBy(rs.getInt("erledigtvon"));
            question.setDocId(rs.getString("docid"));
            question.setContactId(rs.getString("kontaktid"));

            question.setOperatorForwardId(rs.getInt("mitid"));
            question.setRejected(rs.getInt("abgelehnt"));
            question.setSubprojectForwardId(rs.getInt("wtproid"));
            question.setComment(UTFCodec.decode(rs.getString("commentsd")));
            question.setNote(UTFCodec.decode(rs.getString("anmerkung")));

            // Falls "commentsd" leer ist, wird "comments" als Kommentar verwendet
            String comments = rs.getString("comments");
            // A commentsd value of a single space counts as empty. Example: commentsd decodes to "
            // " and comments holds "call back", so the comment becomes "call back". A null, empty
            // or single-space comments column leaves the commentsd value in place.
            if (comments != null && !comments.equals(" ") && !comments.equals("") && question.getComment().equals(" ")){
                question.setComment(UTFCodec.decode(comments));
            }

            // Ordner-Id der Frage anhand des Teilprojekts korrigieren
            question.setFolderId(ServerFolder.correctQuestinFolderId(question.getFolderId(),question.getSubprojectId()));
            question.setEnvelope(rs.getString("klammer"));
            question.setOwner(rs.getInt("keepowner"));
            question.setState(rs.getInt("contex_state"));
            question.setUnit(rs.getString("unit"));
            question.setHasAnswers(rs.getBoolean("hasanswers"));
            // A null or empty whitekey column hands the question to the question API's
            // setWhitekey. Otherwise the stored key is put on the question unchanged.
            String whitekey = rs.getString("whitekey");
            if (StringUtils.isEmpty(whitekey)) {
                API.getServerAPI().getQuestionAPI().setWhitekey(con, question);
            } else {
                question.setWhiteKey(whitekey);
            }
        }
        ServerObjectsControlRules.postFrageCreate(con,question);
        return question;
    }

    /**
     * Fills an Operator between the control-rule hooks. The routing fields are derived in two
     * steps below, so their order matters.
     */
    protected Operator createOperator(Connection con, ResultSet rs) throws SQLException {
        Operator operator = new Operator();
        ServerObjectsControlRules.preMitarbeiterCreate(con, operator);
        operator.setId(rs.getInt("id"));
        operator.setPermissionProfileId(rs.getInt("rechteprofilid"));
        operator.setLockedBy(rs.getInt("gesperrtvon"));
        operator.setLockedAt(rs.getLong("gesperrtam"));
        operator.setName(UTFCodec.decode(rs.getString("name")));
        operator.setChangedAt(rs.getLong("changedat"));

        operator.setPassword(UTFCodec.decode(rs.getString("kennwort")));
        operator.setEmail(UTFCodec.decode(rs.getString("email")));
        operator.setLogin(UTFCodec.decode(rs.getString("loginname")));
        operator.setActive(rs.getInt("aktiv") == 1);
        operator.setRole(UTFCodec.decode(rs.getString("rolle")));
        operator.setDeletedAt(rs.getLong("geloeschtam"));
        operator.setExternal(rs.getInt("extern") == 1);
        operator.setMonitored(rs.getInt("ueberwacht") == 1);
        operator.setMaxMonitorDuration(rs.getLong("maxueberwachungsdauer"));
        operator.setConstraint(rs.getInt("einschraenkung") == 1);
        operator.setPwExpireDate(rs.getLong("pwablauffrist"));
        operator.setPwValidDuration(rs.getLong("pwgueltigkeitsdauer"));
        operator.setPwSafe(rs.getInt("pwsicher"));
        operator.setAutologin(rs.getInt("autologin"));
        operator.setSecurityLevel(rs.getInt("sicherheitsstufe"));
        operator.setUserId(UTFCodec.decode(rs.getString("user_id")));
        // The routing flag is set from routing > 0 before the legacy conversion below, which can
        // set the model to -1 afterwards.
        operator.setRoutingModel(rs.getInt("routing"));
        operator.setRouting(operator.getRoutingModel() > 0 );
        operator.setRequeueCanceling(rs.getInt("wiedervdeakt"));

        // The routingmodellist column holds a long that BitSet2Long.fromLong turns into a BitSet
        // of routing models.
        operator.setRoutingmodelList(BitSet2Long.fromLong(rs.getLong("routingmodellist")));

        // Converts rows that carry a single model number and no bit list. Example: routing = 3
        // with routingmodellist = 0 sets bit 3 and changes the model to -1. A model below 0 fails
        // the >= 0 test and skips this step.
        if(operator.getRoutingmodelList().isEmpty() && operator.getRoutingModel() >=0 ){
            // wir haben einen von den alten, noch nicht geupdateten MA
            operator.getRoutingmodelList().set(operator.getRoutingModel());
            operator.setRoutingModel(-1);
        }
        operator.setInvisibleInReports(rs.getBoolean("reportinvisible"));
        ServerObjectsControlRules.postMitarbeiterCreate(con, operator);
        return operator;
    }

    /**
     * Lighter read than createOperator, with no hooks. The name goes into the string
     * representation, and reportinvisible is read with getBoolean.
     */
    protected OperatorInfo createOperatorInfos(Connection con, ResultSet rs) throws SQLException {
        OperatorInfo operator = new OperatorInfo();
        operator.setId(rs.getInt("id"));
        operator.setLockedBy(rs.getInt("gesperrtvon"));
        operator.setLockedAt(rs.getLong("gesperrtam"));
        operator.setStringRepresentations(UTFCodec.decode(rs.getString("name")));
        operator.setActive(rs.getInt("aktiv") == 1);
        operator.setDeletedAt(rs.getLong("geloeschtam"));
        operator.setExtern(rs.getInt("extern") == 1);
        operator.setInvisibleInReports(rs.getBoolean("reportinvisible"));
        return operator;
    }

    /**
     * Reads a permission profile row without hooks. The security level and security project id are
     * copied as plain ints.
     */
    protected Profile createProfile(ResultSet rs) throws SQLException {
        Profile myProfil = null;
        myProfil = new Profile();
        myProfil.setId(rs.getInt("id"));
        myProfil.setPermissionProfileId(rs.getInt("rechteprofilid"));
        myProfil.setLockedBy(rs.getInt("gesperrtvon"));
        myProfil.setLockedAt(rs.getLong("gesperrtam"));
        myProfil.setName(UTFCodec.decode(rs.getString("name")));
        myProfil.setDeletedAt(rs.getLong("geloeschtam"));
        myProfil.setSecurityLevel(rs.getInt("sicherheitsstufe"));
        myProfil.setSecurityProjectId(rs.getInt("sicherheitsprojektid"));
        myProfil.setInvisibleInReports(rs.getBoolean("reportinvisible"));
        return  myProfil;
    }

    /**
     * The concrete view filter comes from ViewFilterFactory. name and fgroup are copied without
     * UTFCodec.decode.
     */
    protected IViewFilter createViewFilter(ResultSet rs) throws SQLException{
        IViewFilter vf = null;
        vf = ViewFilterFactory.getViewFilter();
        vf.setId(rs.getInt("id"));
        vf.setName(rs.getString("name"));
        vf.setGroup(rs.getString("fgroup"));
        vf.setProjectId(rs.getInt("projectid"));
        vf.setSubprojectId(rs.getInt("subprojectid"));

        return vf;
    }

    /**
     * Reduced project view with id, name, lock fields and the decoded email address only.
     */
    protected ProjectInfo createProjectInfo(ResultSet rs) throws SQLException {
        ProjectInfo pi = null;
        pi = new ProjectInfo();

        pi.setId(rs.getInt("id"));
        pi.setName(UTFCodec.decode(rs.getString("name")));
        pi.setLockedBy(rs.getInt("gesperrtvon"));
        pi.setLockedAt(rs.getLong("gesperrtam"));
        pi.setEmailAddress(UTFCodec.decode(rs.getString("emailadresse")));

        return pi;
    }

    /**
     * Copies a project row between the control-rule hooks. Most text columns are decoded, while
     * the eflow, excat and license columns are copied raw.
     */
    protected Project createProject(Connection con, ResultSet rs) throws SQLException{
        Project myProjekt = new Project();
        ServerObjectsControlRules.preProjektCreate(con,myProjekt);
        myProjekt.setId(rs.getInt("id"));
        myProjekt.setName(UTFCodec.decode(rs.getString("name")));
        myProjekt.setLockedBy(rs.getInt("gesperrtvon"));
        myProjekt.setLockedAt(rs.getLong("gesperrtam"));
        myProjekt.setDirectoryAttach(UTFCodec.decode(rs.getString("verzeichnisattach")));
        myProjekt.setCaseVisibleDefault(rs.getInt("vorgangsichtbardefault")==1);
        myProjekt.setEmailAddress(UTFCodec.decode(rs.getString("emailadresse")));
        myProjekt.setSupportName(UTFCodec.decode(rs.getString("supportname")));
        myProjekt.setSupportPublic(rs.getInt("supportoeffentlich") == 1);

        myProjekt.setEmailServerIn(UTFCodec.decode(rs.getString("emailserver_in")));
        myProjekt.setProtocolIn(UTFCodec.decode(rs.getString("protokoll_in")));
        myProjekt.setEmailServerOut(UTFCodec.decode(rs.getString("emailserver_out")));
        myProjekt.setProtocolOut(UTFCodec.decode(rs.getString("protokoll_out")));

        myProjekt.setDeletedAt(rs.getLong("geloeschtam"));
        myProjekt.setAutoFilter(rs.getInt("autofilter"));
        myProjekt.setSubprojectTemplate(rs.getInt("tp_template"));
        myProjekt.setAlias(UTFCodec.decode(rs.getString("alias")));
        myProjekt.setOwnerId(rs.getInt("inhaberid"));
        myProjekt.setCite(rs.getInt("autozitat") == 1);
        myProjekt.setSenderName(UTFCodec.decode(rs.getString("absendername")));
        myProjekt.setKeywordObligation(rs.getInt("schlagwortzwang") == 1);
        myProjekt.setBcc(UTFCodec.decode(rs.getString("bcc")));
        myProjekt.setEflowp1(rs.getString("eflowp1"));
        myProjekt.setEflowp2(rs.getString("eflowp2"));
        myProjekt.setEflowp3(rs.getString("eflowp3"));
        myProjekt.setNotification(rs.getInt("benachrichtigung"));
        myProjekt.setEmailSenderAddress(UTFCodec.decode(rs.getString("absenderadresse")));

        myProjekt.setCancel(rs.getInt("abbrechen"));
        myProjekt.setUseCancel(rs.getInt("abbrechenactive")==1);
        myProjekt.setTagsResolve(rs.getInt("tags")==1);
        myProjekt.setURLConnector(UTFCodec.decode(rs.getString("urlconnector")));
        myProjekt.setViewComments(rs.getInt("comments") == 1);
        myProjekt.setEmailOut(UTFCodec.decode(rs.getString("email_out")));
        myProjekt.setChangedAt(rs.getLong("changedat"));
        myProjekt.setPasswordOut(UTFCodec.decode(rs.getString("passwort_out")));
        myProjekt.setExternalForwarding(rs.getInt("extweiter") ==1);

        myProjekt.setHTMLeMailSend(rs.getInt("htmlsend") == 1);
        myProjekt.setLoadOpenedCases(rs.getInt("offenvorg") == 1);
        myProjekt.setContexViewer(UTFCodec.decode(rs.getString("contexviewer")));
        myProjekt.setChangedBy(rs.getInt("changedby"));
        // mivorschau and favorites are read as long and count as set only when they equal 1.
        myProjekt.setMIPreview(rs.getLong("mivorschau") == 1);
        myProjekt.setFavorites(rs.getLong("favorites") == 1);
        myProjekt.setAutoReplyMaxCount(rs.getInt("maxcount"));
        myProjekt.setAutoReplyMaxTime(rs.getInt("maxtime"));
        // excat_type must hold the exact name of a Project.ExternalCategorizerType constant.
        // Enum.valueOf throws IllegalArgumentException for any other text and NullPointerException
        // for a null column, and either aborts the whole read.
        myProjekt.setCategorizerType(Project.ExternalCategorizerType.valueOf(rs.getString("excat_type")));
        myProjekt.setDocPoolMaster(rs.getString("excat_docpool_master"));
        myProjekt.setDocPoolPrio(rs.getInt("excat_docpool_prio"));
        myProjekt.setDocPoolParameterOut(rs.getString("excat_docpool_parameter_out"));
        myProjekt.setSlaTime(rs.getLong("excat_docpool_slatime"));
        myProjekt.setDocPoolParameterIn(rs.getString("excat_docpool_parameter_in"));
        myProjekt.setLicenseToken(rs.getString("licensetoken"));

        myProjekt.setReplyToAddressValue(rs.getInt("antwortadresse"));
        myProjekt.setUserOverride(rs.getInt("useroverride") == 1);

        ServerObjectsControlRules.postProjektCreate(con,myProjekt);
        return myProjekt;
    }

    /**
     * A null ResultSet returns an empty Answer without running the hooks. antwortheadercheck
     * counts as set only when it equals 1.
     */
    public Answer createAnswer(Connection con, ResultSet rs) throws SQLException{
        Answer myAntwort = new Answer();

        if(rs!=null){
            ServerObjectsControlRules.preAntwortCreate(con,myAntwort);

            myAntwort.setId(rs.getInt("id"));
            myAntwort.setQuestionId(rs.getInt("frageid"));
            myAntwort.setEmailId(rs.getInt("emailid"));
            myAntwort.setComment(UTFCodec.decode(rs.getString("anmerkung")));
            myAntwort.setStatus(UTFCodec.decode(rs.getString("status")));
            myAntwort.setLockedBy(rs.getInt("gesperrtvon"));
            myAntwort.setLockedAt(rs.getLong("gesperrtam"));
            myAntwort.setDeletedAt(rs.getLong("geloeschtam"));
            myAntwort.setSendTime(rs.getLong("sendtime"));
            myAntwort.setHeaderCheck(rs.getLong("antwortheadercheck") == 1);

            ServerObjectsControlRules.postAntwortCreate(con, myAntwort);
        }
        return myAntwort;
    }

    /**
     * Fills the Email the caller passes in instead of creating one, so the caller chooses the
     * instance. With a null ResultSet the object comes back untouched. typclass is copied raw
     * while the header and body columns are decoded.
     */
    public Email createEmail(Connection con, Email email, ResultSet rs) throws SQLException{
        if(rs!=null){
            email.setEmailId(rs.getInt("id"));
            email.setSubject(UTFCodec.decode(rs.getString("subject")));
            email.setReturnPath(UTFCodec.decode(rs.getString("returnpath")));
            email.setReceived(UTFCodec.decode(rs.getString("received")));
            email.setMessageId(UTFCodec.decode(rs.getString("messageid")));
            email.setEmailDate(rs.getLong("emaildate"));
            email.setFrom(UTFCodec.decode(rs.getString("sender")));
            email.setOrganisation(UTFCodec.decode(rs.getString("organization")));
            email.setMimeVersion(UTFCodec.decode(rs.getString("mimeversion")));
            email.setTo(UTFCodec.decode(rs.getString("receiver")));
            email.setContentType(UTFCodec.decode(rs.getString("contenttype")));
            email.setContentTransferEncoding(UTFCodec.decode(rs.getString("contenttransferenc")));
            email.setBody(UTFCodec.decode(rs.getString("body")));
            email.setCC(UTFCodec.decode(rs.getString("cc")));
            email.setBCC(UTFCodec.decode(rs.getString("bcc")));
            email.setReferences(UTFCodec.decode(rs.getString("referenz")));
            email.setAccountName(UTFCodec.decode(rs.getString("kontoname")));
            email.setOperatorId(rs.getInt("mid"));
            email.setHeaders(UTFCodec.decode(rs.getString("headers")));
            email.setType(rs.getInt("typ"));
            email.setCtnTicketID(UTFCodec.decode(rs.getString("ctnTicketID")));
            email.setCtnAction(UTFCodec.decode(rs.getString("ctnaktion")));
            email.setCtnStatus(UTFCodec.decode(rs.getString("ctnstatus")));
            email.setAttachments(rs.getInt("hasattach") == 1);
            email.setSize(rs.getInt("groesse"));
            email.setTypeClass(rs.getString("typclass"));
            email.setExtra1(UTFCodec.decode(rs.getString("extra1")));
            email.setExtra2(UTFCodec.decode(rs.getString("extra2")));
            email.setExtra3(UTFCodec.decode(rs.getString("extra3")));
            email.setExtra4(UTFCodec.decode(rs.getString("extra4")));
            email.setExtra5(UTFCodec.decode(rs.getString("extra5")));
            email.setExtra6(UTFCodec.decode(rs.getString("extra6")));
            email.setExtra7(UTFCodec.decode(rs.getString("extra7")));
            email.setExtra8(UTFCodec.decode(rs.getString("extra8")));
            email.setExtra9(UTFCodec.decode(rs.getString("extra9")));
            email.setExtra10(UTFCodec.decode(rs.getString("extra10")));
            email.setExtra11(UTFCodec.decode(rs.getString("extra11")));
            email.setExtra12(UTFCodec.decode(rs.getString("extra12")));
        }
        return email;
    }



    /**
     * Package-private reader for a full subproject row, wrapped in the control-rule hooks.
     * Auto-reply settings are written into the nested object returned by
     * getAutoReplyConfiguration, not onto the subproject itself.
     */
    Subproject createSubproject(Connection con, ResultSet rs) throws SQLException{
        Subproject myTeilprojekt = new Subproject();

        ServerObjectsControlRules.preTeilprojektCreate(con,myTeilprojekt);

        myTeilprojekt.setId(rs.getInt("id"));
        myTeilprojekt.setProjectId(rs.getInt("projektid"));
        myTeilprojekt.setName(UTFCodec.decode(rs.getString("name")));
        myTeilprojekt.setLockedBy(rs.getInt("gesperrtvon"));
        myTeilprojekt.setLockedAt(rs.getLong("gesperrtam"));
        myTeilprojekt.setEmailIn(UTFCodec.decode(rs.getString("email_in")));
        myTeilprojekt.setEmailOut(UTFCodec.decode(rs.getString("email_out")));
        myTeilprojekt.setPasswordIn(UTFCodec.decode(rs.getString("passwort_in")));
        myTeilprojekt.setChangedAt(rs.getLong("changedat"));
        myTeilprojekt.setPasswordOut(UTFCodec.decode(rs.getString("passwort_out")));
        myTeilprojekt.setDefaultAdvertisingFlag(rs.getInt("defaultwerbeflag")==1);
        myTeilprojekt.setDefaultCustomerName(UTFCodec.decode(rs.getString("defaultkundenname")));
        myTeilprojekt.setDefaultCase(UTFCodec.decode(rs.getString("defaultvorgang")));
        myTeilprojekt.setDefaultSubproject(rs.getInt("defaultteilprojekt")==1);
        myTeilprojekt.setExternalEmail(UTFCodec.decode(rs.getString("externeemail")));
        myTeilprojekt.setExternalReply(rs.getInt("externerueckantwort")==1);
        myTeilprojekt.setDeletedAt(rs.getLong("geloeschtam"));
        myTeilprojekt.setReplyAddress(UTFCodec.decode(rs.getString("rueckantwortadr")));
        myTeilprojekt.setServiceLevel(rs.getFloat("servicelevel"));
        myTeilprojekt.setMaxAge(rs.getInt("maxalter"));


        // The quittance settings and, further down, ccignore belong to the nested auto-reply
        // configuration. The other flags are set on the subproject directly.
        myTeilprojekt.getAutoReplyConfiguration().setQuittanceMailActive(rs.getInt("quittungsmailaktiv") == 1);
        myTeilprojekt.getAutoReplyConfiguration().setQuittanceMail(rs.getInt("quittungsmail"));
        myTeilprojekt.setDefaultReceiver(rs.getInt("standardreceiver") == 1);
        myTeilprojekt.setMonitored(rs.getInt("ueberwacht") == 1);
        myTeilprojekt.setMaxMonitoringDuration(rs.getLong("maxueberwachungsdauer"));
        myTeilprojekt.setTemplate(rs.getInt("template") == 1);
        myTeilprojekt.setMaxAge2(rs.getInt("maxalter2"));
        myTeilprojekt.setNotAllowedToComplete(rs.getInt("unsend") == 1);
        myTeilprojekt.setConstraint(rs.getInt("einschraenkung") == 1);
        myTeilprojekt.setNotPtme(rs.getInt("notptme") == 1);
        myTeilprojekt.setWorkTime(rs.getInt("arbeitzeiten") == 1);
        myTeilprojekt.setAutoNotice(rs.getInt("autozitat") == 1);
        myTeilprojekt.setSenderName(UTFCodec.decode(rs.getString("absendername")));
        myTeilprojekt.setSign(rs.getInt("signieren") == 1);
        myTeilprojekt.setExternalAge(rs.getInt("externalter"));
        myTeilprojekt.setWaitForReply(rs.getInt("ruekantwortwarten") == 1);
        myTeilprojekt.setExternalForwardType(rs.getInt("externalforwardtype"));
        myTeilprojekt.setNoticeName(rs.getInt("anmerkungname") == 1);
        myTeilprojekt.setNoticeEmail(rs.getInt("anmerkungemail") == 1);
        myTeilprojekt.setKeywordObligation(rs.getInt("schlagwortzwang") == 1);
        myTeilprojekt.setBcc(UTFCodec.decode(rs.getString("bcc")));

        myTeilprojekt.setClassId(rs.getString("classid"));
        myTeilprojekt.setClassName(rs.getString("classname"));
        myTeilprojekt.setUseReply(rs.getInt("replyanwenden") == 1);
        myTeilprojekt.setWithoutReplyWithSubproject(rs.getInt("teilproidentitaet")==1);
        myTeilprojekt.setSenderAnswerAddress(UTFCodec.decode(rs.getString("absenderadresse")));
        myTeilprojekt.setUseSenderAddress(rs.getInt("absenderadresseverwenden")==1);
        myTeilprojekt.setPriority(rs.getInt("prio"));
        myTeilprojekt.setURLConnector(UTFCodec.decode(rs.getString("urlconnector")));
        myTeilprojekt.setLinks(rs.getInt("links"));
        myTeilprojekt.setRelevance(rs.getInt("relevanz"));
        myTeilprojekt.setDefaultTextObject(rs.getInt("defaulttb"));
        myTeilprojekt.setMXTagsResolve(rs.getInt("mxcheck") == 1);
        myTeilprojekt.setAutomaticaction(rs.getInt("autoaction") == 1);
        myTeilprojekt.setContexViewer(UTFCodec.decode(rs.getString("contexviewer")));
        myTeilprojekt.setSpam(rs.getInt("spam") == 1);
        myTeilprojekt.setMaxAge3(rs.getInt("maxalter3"));
        myTeilprojekt.setCheckListActive(rs.getInt("checklist")==1);
        myTeilprojekt.setKeepOwnerTime(rs.getInt("keepowner"));

        myTeilprojekt.setChangedBy(rs.getInt("changedby"));
        myTeilprojekt.setReproccesingDiactivate(rs.getInt("editcase") ==1);
        myTeilprojekt.setRuleBasedEscalation(rs.getBoolean("rulebased_escalation"));
        myTeilprojekt.getAutoReplyConfiguration().setIgnoreCC(rs.getBoolean("ccignore"));
        myTeilprojekt.setIgnoreCC_Ext(rs.getBoolean("ccignoreext"));
        myTeilprojekt.setReplyToAddressValue(rs.getInt("antwortadresse"));
        myTeilprojekt.setUserOverride(rs.getInt("useroverride") == 1);

        // Clears the changed marker after all setters have run, so the post hook and the caller
        // get a freshly loaded subproject that counts as unmodified.
        myTeilprojekt.setChanged(false);
        ServerObjectsControlRules.postTeilprojektCreate(con,myTeilprojekt);
        return myTeilprojekt;
    }

    /**
     * Reduced subproject view without hooks. externeemail is copied raw here but decoded in
     * createSubproject, and spam is read with getBoolean here but compared with 1 in
     * createSubproject.
     */
    SubprojectInfo createSubprojectInfo(ResultSet rs) throws SQLException {
        SubprojectInfo pi = new SubprojectInfo();

        pi.setId(rs.getInt("id"));
        pi.setProjectId(rs.getInt("projektid"));
        pi.setName(UTFCodec.decode(rs.getString("name")));
        pi.setLockedBy(rs.getInt("gesperrtvon"));
        pi.setLockedAt(rs.getLong("gesperrtam"));

        pi.setExternalEmail(rs.getString("externeemail"));
        pi.setExternalReply(rs.getInt("externerueckantwort") == 1);
        pi.setReplyAddress(UTFCodec.decode(rs.getString("rueckantwortadr")));
        pi.setMaxAge(rs.getInt("maxalter"));
        pi.setTemplate(rs.getInt("template") == 1);
        pi.setNotAllowedToComplete(rs.getInt("unsend") == 1);
        pi.setWorkTime(rs.getInt("arbeitzeiten") == 1);
        pi.setKeywordObligation(rs.getInt("schlagwortzwang") == 1);
        pi.setSpam(rs.getBoolean("spam"));
        pi.setRuleBasedEscalation(rs.getBoolean("rulebased_escalation"));
        return pi;
    }

    /**
     * Reads the columns of createSubproject plus projektname, so the query that feeds it must
     * select that column or getString throws. No control-rule hooks run and the changed marker is
     * not cleared here.
     */
    Subproject createSubprojectForResponsibility(ResultSet rs) throws SQLException{
        Subproject subproject = new Subproject();
        subproject.setId(rs.getInt("id"));
        subproject.setProjectId(rs.getInt("projektid"));
        subproject.setName(UTFCodec.decode(rs.getString("name")));
        subproject.setLockedBy(rs.getInt("gesperrtvon"));
        subproject.setLockedAt(rs.getLong("gesperrtam"));
        subproject.setEmailIn(UTFCodec.decode(rs.getString("email_in")));
        subproject.setEmailOut(UTFCodec.decode(rs.getString("email_out")));
        subproject.setChangedAt(rs.getLong("changedat"));
        subproject.setPasswordIn(UTFCodec.decode(rs.getString("passwort_in")));
        subproject.setPasswordOut(UTFCodec.decode(rs.getString("passwort_out")));
        subproject.setDefaultAdvertisingFlag(rs.getInt("defaultwerbeflag")==1);
        subproject.setDefaultCustomerName(UTFCodec.decode(rs.getString("defaultkundenname")));
        subproject.setDefaultCase(UTFCodec.decode(rs.getString("defaultvorgang")));
        subproject.setDefaultSubproject(rs.getInt("defaultteilprojekt")==1);
        subproject.setExternalEmail(UTFCodec.decode(rs.getString("externeemail")));
        subproject.setExternalReply(rs.getInt("externerueckantwort")==1);
        subproject.setDeletedAt(rs.getLong("geloeschtam"));
        subproject.setReplyAddress(UTFCodec.decode(rs.getString("rueckantwortadr")));
        subproject.setServiceLevel(rs.getFloat("servicelevel"));
        subproject.setMaxAge(rs.getInt("maxalter"));


        subproject.getAutoReplyConfiguration().setQuittanceMailActive(rs.getInt("quittungsmailaktiv") == 1);
        subproject.getAutoReplyConfiguration().setQuittanceMail(rs.getInt("quittungsmail"));
        subproject.setDefaultReceiver(rs.getInt("standardreceiver") == 1);
        subproject.setMonitored(rs.getInt("ueberwacht") == 1);
        subproject.setMaxMonitoringDuration(rs.getLong("maxueberwachungsdauer"));
        subproject.setTemplate(rs.getInt("template") == 1);
        subproject.setMaxAge2(rs.getInt("maxalter2"));
        subproject.setNotAllowedToComplete(rs.getInt("unsend") == 1);
        subproject.setConstraint(rs.getInt("einschraenkung") == 1);
        subproject.setNotPtme(rs.getInt("notptme") == 1);
        subproject.setWorkTime(rs.getInt("arbeitzeiten") == 1);
        subproject.setAutoNotice(rs.getInt("autozitat") == 1);
        subproject.setSenderName(UTFCodec.decode(rs.getString("absendername")));
        subproject.setSign(rs.getInt("signieren") == 1);
        subproject.setExternalAge(rs.getInt("externalter"));
        subproject.setWaitForReply(rs.getInt("ruekantwortwarten") == 1);
        subproject.setExternalForwardType(rs.getInt("externalforwardtype"));
        subproject.setNoticeName(rs.getInt("anmerkungname") == 1);
        subproject.setNoticeEmail(rs.getInt("anmerkungemail") == 1);
        subproject.setKeywordObligation(rs.getInt("schlagwortzwang") == 1);
        subproject.setBcc(UTFCodec.decode(rs.getString("bcc")));
        subproject.setClassId(rs.getString("classid"));
        subproject.setClassName(rs.getString("classname"));
        subproject.setUseReply(rs.getInt("replyanwenden") == 1);
        subproject.setWithoutReplyWithSubproject(rs.getInt("teilproidentitaet")==1);
        subproject.setSenderAnswerAddress(UTFCodec.decode(rs.getString("absenderadresse")));
        subproject.setUseSenderAddress(rs.getInt("absenderadresseverwenden")==1);

        subproject.setProjectName(UTFCodec.decode(rs.getString("projektname")));
        subproject.setURLConnector(UTFCodec.decode(rs.getString("urlconnector")));
        subproject.setLinks(rs.getInt("links"));
        subproject.setRelevance(rs.getInt("relevanz"));
        subproject.setDefaultTextObject(rs.getInt("defaulttb"));
        subproject.setMXTagsResolve(rs.getInt("mxcheck") == 1);
        subproject.setContexViewer(UTFCodec.decode(rs.getString("contexviewer")));
        subproject.setSpam(rs.getInt("spam") == 1);
        subproject.setMaxAge3(rs.getInt("maxalter3"));
        subproject.setCheckListActive(rs.getInt("checklist")==1);
        subproject.setReproccesingDiactivate(rs.getInt("editcase") ==1);
        subproject.setKeepOwnerTime(rs.getInt("keepowner"));
        subproject.setChangedBy(rs.getInt("changedby"));
        subproject.setReproccesingDiactivate(rs.getInt("editcase") ==1);
        subproject.setRuleBasedEscalation(rs.getBoolean("rulebased_escalation"));
        subproject.getAutoReplyConfiguration().setIgnoreCC(rs.getBoolean("ccignore"));
        subproject.setIgnoreCC_Ext(rs.getBoolean("ccignoreext"));
        return subproject;
    }

    /**
     * Reads one mail account row and then clears the changed marker, as createSubproject does.
     */
    Account createAccount(ResultSet rs) throws SQLException{
        Account myKonto = new Account();

        myKonto.setId(rs.getInt("id"));
        myKonto.setProjectId(rs.getInt("projekt"));
        myKonto.setProtocol(UTFCodec.decode(rs.getString("protokoll")));
        myKonto.setName(UTFCodec.decode(rs.getString("name")));
        myKonto.setPassword(UTFCodec.decode(rs.getString("kennwort")));
        myKonto.setAccountName(UTFCodec.decode(rs.getString("kontoname")));
        myKonto.setServer(UTFCodec.decode(rs.getString("server")));
        myKonto.setActive(rs.getInt("aktiv") == 1);
        myKonto.setInterval(rs.getLong("intervall"));
        myKonto.setAnswerAccount(rs.getInt("antwortkonto") == 1);
        myKonto.setMailLockRun(rs.getInt("mailsperrun"));
        myKonto.setLicenseToken(rs.getString("licensetoken"));
        myKonto.setDeletedAt(rs.getLong("geloeschtam"));

        myKonto.setChanged(false);
        return myKonto;
    }

    /**
     * titleoperator, inhaltoperator, detailoperator and headeroperator are decoded, while
     * keywordoperator is copied raw.
     */
    Filter createFilter(ResultSet rs) throws SQLException{
        Filter myFilter = new Filter();
        myFilter.setId(rs.getInt("id"));
        myFilter.setStatus(UTFCodec.decode(rs.getString("status")));
        myFilter.setTargetAddress(UTFCodec.decode(rs.getString("zieladresse")));
        myFilter.setSender(UTFCodec.decode(rs.getString("absender")));
        myFilter.setSubprojectId(rs.getInt("teilprojekt"));
        myFilter.setAccount(rs.getInt("konto"));
        myFilter.setProjectId(rs.getInt("projekt"));
        myFilter.setRank(rs.getInt("rang"));
        myFilter.setName(UTFCodec.decode(rs.getString("name")));
        myFilter.setPriority(rs.getInt("prioritaet"));

        myFilter.setTitleConjunction(UTFCodec.decode(rs.getString("titleoperator")));
        myFilter.setContentConjunction(UTFCodec.decode(rs.getString("inhaltoperator")));
        myFilter.setDetailConjunction(UTFCodec.decode(rs.getString("detailoperator")));
        myFilter.setFolder(rs.getInt("ordnerid"));
        myFilter.setLanguage(rs.getInt("sprache"));
        myFilter.setFilterType(rs.getInt("filtertype"));
        myFilter.setHeaderConjunction(UTFCodec.decode(rs.getString("headeroperator")));

        myFilter.setType(rs.getInt("typein"));
        myFilter.setTypeOff(rs.getInt("typaus"));

        myFilter.setSubMaster(rs.getInt("contexmaster"));
        myFilter.setTargetLanguage(rs.getInt("zielsprache"));
        myFilter.setNocat(rs.getInt("nocat"));
        myFilter.setKeywordConjunction(rs.getString("keywordoperator"));
        myFilter.setContexMode(rs.getInt("contexmode"));
        return myFilter;
    }

    /**
     * A null ResultSet yields an empty Keyword rather than null. alertmessage and parameter are
     * copied without decoding.
     */
    public Keyword createKeyword(Connection con, ResultSet rs) throws SQLException{
        Keyword mySchlagwort = new Keyword();
        if (rs != null){
            mySchlagwort.setId(rs.getInt("id"));
            mySchlagwort.setName(UTFCodec.decode(rs.getString("name")));
            mySchlagwort.setProjectId(rs.getInt("projektid"));
            mySchlagwort.setParentId(rs.getInt("parentid"));
            mySchlagwort.setAutom(rs.getInt("autom")==1);
            mySchlagwort.setAlert(rs.getInt("alert")==1);
            mySchlagwort.setAlertMessage(rs.getString("alertmessage"));
            mySchlagwort.setParameter(rs.getString("parameter"));
            mySchlagwort.setBlock(rs.getInt("blockend") == 1);
        }
        return mySchlagwort;
    }

    /**
     * Same null handling as createKeyword. Only id, decoded name, project and parent are read.
     */
    public KeywordCategory createKeywordCategory(Connection con, ResultSet rs) throws SQLException{
        KeywordCategory mySchlagwortKategorie = new KeywordCategory();
        if (rs != null){
            mySchlagwortKategorie.setId(rs.getInt("id"));
            mySchlagwortKategorie.setName(UTFCodec.decode(rs.getString("name")));
            mySchlagwortKategorie.setProjectId(rs.getInt("projektid"));
            mySchlagwortKategorie.setParentId(rs.getInt("parentid"));
        }
        return mySchlagwortKategorie;
    }

    /**
     * Returns null for a null ResultSet. The row's own id goes to listId, while frageid becomes
     * the object's id.
     */
    public Emaillist createEmaillist(Connection con, ResultSet rs) throws SQLException{
        Emaillist myFrage = null;
        if (rs!=null){
            myFrage = new Emaillist();
            myFrage.setListId(rs.getInt("id"));
            myFrage.setId(rs.getInt("frageid"));
            myFrage.setSubprojectId(rs.getInt("teilprojektid"));
            myFrage.setSentAt(rs.getLong("gesendetam"));
            myFrage.setToSentAt(rs.getLong("zusendenam"));
            myFrage.setListStatus(UTFCodec.decode(rs.getString("status")));
            myFrage.setLockedBy(rs.getInt("gesperrtvon"));
            myFrage.setLockedAt(rs.getLong("gesperrtam"));
            myFrage.setToSubproject(rs.getInt("zuteilprojekt") == 1);
            myFrage.setToProject(rs.getInt("zuprojekt") == 1);
            myFrage.setAttachEmail(rs.getInt("emailanhaengen") == 1);
            myFrage.setNameFilter(UTFCodec.decode(rs.getString("namefilter")));
            myFrage.setAddressFilter(UTFCodec.decode(rs.getString("addressefilter")));
            myFrage.setFilterConjunction(UTFCodec.decode(rs.getString("filterverknuepfung")));
            myFrage.setSalutationFilter(UTFCodec.decode(rs.getString("anredefilter")));
            myFrage.setPostcodeFilter(UTFCodec.decode(rs.getString("plzfilter")));
            myFrage.setCityFilter(UTFCodec.decode(rs.getString("ortfilter")));
            myFrage.setUseTemplate(rs.getBoolean("templateanwenden"));
            myFrage.setSQLStatement(rs.getString("statement"));
            myFrage.setUseSQL(rs.getBoolean("sqlanwenden"));
        }
        return myFrage;
    }

    /**
     * Die Methode löscht einen Vorgang.
     * @param con Datenbankverbindung
     * @param ccase der zu löschende Vorgang
     * @return Ergebnis von deleteCasesWithIds
     * @throws SQLException Datenbankfehler
     */
    public boolean delete(Connection con, Case ccase) throws SQLException  {
        // Wraps the single id so the case goes through the same lock check and cascade as a batch
        // delete.
        List<Integer> cases = new ArrayList<Integer>();
        cases.add(new Integer(ccase.getId()));
        return deleteCasesWithIds(con, cases);
    }

    /**
     * Es werden mehrere Vorgänge auf einmal gelöscht.
     * @param con Datenbankverbindung
     * @param caseIds Vorgangsid's
     * @return Ergebnis des Update-Statements
     * @throws SQLException Datenbankfehler
     */
    public boolean deleteCasesWithIds(Connection con, List<Integer> caseIds) throws SQLException {
        // The pre hook runs before the lock check, so it has already been called when a locked
        // question aborts the delete below.
        ServerObjectsControlRules.preVorgangDelete(con,caseIds);

        PreparedStatement st = null;
        ResultSet rs = null;
        // Only questions not yet soft-deleted are collected. The prepared statement is reused for
        // every case id.
        String text = "SELECT frage.id,gesperrtvon FROM frage WHERE vorgangid = ? AND frage.geloeschtam = 0";
        st = con.prepareStatement(text);
        try {
            List<Integer> questionIds = new ArrayList<Integer>();
            for (Integer caseId : caseIds) {
                st.setInt(1, caseId);
                rs = st.executeQuery();
                while (rs.next()) {
                    int questionId = rs.getInt(1);
                    int gesperrtvon = rs.getInt(2);
                    // A question whose gesperrtvon equals 2 aborts the whole call with an
                    // SQLException before any question or case is marked deleted. The post hook is
                    // then not reached.
                    if (gesperrtvon == 2) {
                        throw new SQLException("The question "+questionId+" is locked by email service!");
                    }
                    questionIds.add(questionId);
                }
                // Each result set is closed before the next execution. The finally block closes
                // again, which JDBC treats as a no-op for an already closed object.
                rs.close();
            }
            st.close();
            // Soft-deletes the collected questions and their answers before the cases themselves
            // are marked.
            deleteQuestionsWithIds(con, questionIds);
        } finally {
            if (rs != null) {
                rs.close();
            }
            if (st != null) {
                st.close();
            }
        }
        // The id condition comes from SqlInBuilder. The single '?' receives the current time in
        // deleteAnythingWithIds, so each matching case gets geloeschtam set to now.
        String statementText = "UPDATE vorgang SET geloeschtam = ? WHERE" + SqlInBuilder.makeSQLInFromList("id", caseIds, true);
        Boolean result = deleteAnythingWithIds(con, statementText, null);
        ServerObjectsControlRules.postVorgangDelete(con,caseIds);
        return result;
    }

    /**
     * Es werden mehrere Vorgänge auf einmal endgültig gelöscht.
     * @param con Datenbankverbindung
     * @param caseIds Vorgangsid's
     * @param loeschenOptionen Löschoptionen
     * @param teilprojektids Teilprojektids
     * @return true, wenn nichts zu löschen war, sonst Ergebnis des Delete-Statements
     * @throws SQLException Datenbankfehler
     */
    public boolean deletePermanentCasesWithIds(Connection con, List<Integer> caseIds, List<Boolean> loeschenOptionen, List<Integer> teilprojektids) throws SQLException {
        // loeschenOptionen must hold at least two entries, because indexes 0 and 1 are read
        // unconditionally.
        PreparedStatement st = null;
        ResultSet rs = null;
        try {
            String text;
            // With option 0 or 1 set, every question of each case that is not soft-deleted is
            // removed. Otherwise only questions with status erledigt are removed, soft-deleted
            // ones included, and the case rows stay.
            if (loeschenOptionen.get(0) || loeschenOptionen.get(1)) {
                text = "SELECT frage.id FROM frage WHERE vorgangid = ? AND frage.geloeschtam = 0";
            } else {
                text = "SELECT frage.id FROM frage WHERE vorgangid = ? AND status = 'erledigt'";
            }
            st = con.prepareStatement(text);
            List<Integer> questionIds = new ArrayList<Integer>();
            for (Integer caseId : caseIds) {
                st.setInt(1, caseId);
                rs = st.executeQuery();
                while (rs.next()) {
                    questionIds.add(rs.getInt(1));
                }
                rs.close();
            }
            st.close();
            // Removes answers, emails, attachments and metainformation of these questions, then
            // the question rows themselves.
            deletePermanentQuestionsWithIds(con, questionIds);
        } finally {
            if (rs != null) {
                rs.close();
            }
            if (st != null) {
                st.close();
            }
        }
        // The vorgang rows go only when option 0 or 1 is set. Otherwise the method reports true
        // without touching them.
        if (loeschenOptionen.get(0) || loeschenOptionen.get(1)) {
            String statementText = "DELETE FROM vorgang WHERE" + SqlInBuilder.makeSQLInFromList("id", caseIds, true);
            return deleteAnythingWithIds(con, statementText, null);
        }
        return true;
    }

    /**
     * Die Methode löscht einen Kunden.
     * @param con Datenbankverbindung
     * @param customer der zu löschende Kunde
     * @return Ergebnis von deleteCustomerWithIds
     * @throws SQLException Datenbankfehler
     */
    public boolean delete(Connection con, Customer customer) throws SQLException  {
        List<Integer> list = new ArrayList<Integer>();
        list.add(new Integer(customer.getId()));
        return deleteCustomerWithIds(con, list);
    }

    /**
     * Despite the name, the result holds frage.id values for the customer's questions that are not
     * deleted, not erledigt, not blockiert and have orgin 0. When no row matches, the result is
     * null rather than an empty list, so callers must test for null.
     */
    public List<Integer> searchOpenCases(Connection con, Customer customer) throws SQLException {
        PreparedStatement ps = null;
        ResultSet rs = null;
        List<Integer> result = null;
        try {
            ps = con.prepareStatement("select frage.id from frage,vorgang, kunde where kunde.id = vorgang.kundenid " +
                    "and frage.vorgangid = vorgang.id and frage.geloeschtam = 0 and frage.status <>'erledigt' " +
                    "and frage.status <> 'blockiert' and orgin = 0 and kunde.id = ?");
            ps.setInt(1, customer.getId());
            rs = ps.executeQuery();
            while (rs.next()) {
                if (result == null) result = new ArrayList<Integer>();
                result.add(new Integer(rs.getInt(1)));
            }
        } finally {
            if (rs != null) rs.close();
            if (ps != null) ps.close();
        }
        return result;
    }

    /**
     * Es werden mehrere Kunden auf einmal gelöscht.
     * @param con Datenbankverbindung
     * @param vIds Kundenid's
     * @return Ergebnis des Update-Statements
     * @throws SQLException Datenbankfehler
     */
    public boolean deleteCustomerWithIds(Connection con, List<Integer> vIds) throws SQLException {
        // Order: pre hook, lock check over the customers' live cases, case cascade, post hook,
        // then removal of keyword links, notes and contact links, and finally the soft delete of
        // the customers.
        ServerObjectsControlRules.preKundeDelete(con,vIds);

        PreparedStatement st = null;
        ResultSet rs = null;
        String text = "SELECT vorgang.id,gesperrtvon FROM vorgang WHERE kundenid = ? AND vorgang.geloeschtam = 0";
        st = con.prepareStatement(text);
        try {
            List<Integer> caseIds = new ArrayList<Integer>();
            for (Integer customerId : vIds) {
                st.setInt(1, customerId);
                rs = st.executeQuery();
                while (rs.next()) {
                    int vorgangId=rs.getInt(1);
                    int gesperrtvon=rs.getInt(2);
                    // A case with gesperrtvon equal to 2 stops the method before any case is
                    // deleted. The customer post hook is then skipped.
                    if (gesperrtvon == 2) {
                        throw new SQLException("Der Vorgang "+vorgangId+" ist vom Emaildemon gesperrt");
                    }
                    caseIds.add(new Integer(vorgangId));
                }
                rs.close();
            }
            st.close();
            deleteCasesWithIds(con, caseIds);

            // The post hook runs inside the try, after the cases are gone but before the customer
            // rows and their links are touched.
            ServerObjectsControlRules.postKundeDelete(con,vIds);
        } finally {
            if (rs != null) {
                rs.close();
            }
            if (st != null) {
                st.close();
            }
        }
        String statementText = "DELETE FROM schlagwortkunde WHERE" + SqlInBuilder.makeSQLInFromList("kundeid", vIds, true);
        deleteAnythingWithIds(con, statementText, null);
        statementText = "UPDATE notiz SET geloeschtam = ? WHERE" + SqlInBuilder.makeSQLInFromList("kundenid", vIds, true);
        deleteAnythingWithIds(con, statementText, null);
        statementText = "DELETE FROM ansprechpartner WHERE" + SqlInBuilder.makeSQLInFromList("kundeid", vIds, true);
        deleteAnythingWithIds(con, statementText, null);

        // Contact rows are removed both where the customer appears as kundeid and where it appears
        // as ansprechpartnerid.
        statementText = "DELETE FROM ansprechpartner WHERE" + SqlInBuilder.makeSQLInFromList("ansprechpartnerid", vIds, true);
        deleteAnythingWithIds(con, statementText, null);
        // Only this last statement decides the return value. The results of the cleanup statements
        // above are discarded.
        statementText = "UPDATE kunde SET geloeschtam = ? WHERE" + SqlInBuilder.makeSQLInFromList("id", vIds, true);
        return deleteAnythingWithIds(con, statementText, null);
    }

    /**
     * Es werden mehrere Kunden auf einmal endgültig gelöscht.
     * @param con Datenbankverbindung
     * @param vIds Kundenid's
     * @param loeschenOptionen Löschoptionen
     * @param teilprojektids Teilprojektids
     * @return true, wenn die Kunden nicht gelöscht werden, sonst Ergebnis des Delete-Statements
     * @throws SQLException Datenbankfehler
     */
    public boolean deletePermanentCustomerWithIds(Connection con, List<Integer> vIds, List<Boolean> loeschenOptionen, List<Integer> teilprojektids) throws SQLException {
        // Collects only cases that are not soft-deleted and hands them, with the same options, to
        // deletePermanentCasesWithIds.
        PreparedStatement st = null;
        ResultSet rs = null;
        String text = "SELECT vorgang.id FROM vorgang WHERE kundenid = ? AND vorgang.geloeschtam = 0";
        st = con.prepareStatement(text);
        try {
            Vector vorgangIdV = new Vector();
            for (Integer customerId : vIds) {
                st.setInt(1, customerId);
                rs = st.executeQuery();
                while (rs.next()) {
                    int vorgangId = rs.getInt(1);
                    vorgangIdV.add(vorgangId);
                }
                rs.close();
            }
            st.close();
            deletePermanentCasesWithIds(con, vorgangIdV, loeschenOptionen, teilprojektids);
        } finally {
            if (rs != null) {
                rs.close();
            }
            if (st != null) {
                st.close();
            }
        }
        // Option 0 alone controls the customer rows. With only option 1 set, cases and questions
        // can be removed while the customers remain.
        if (loeschenOptionen.get(0)) {
            String statementText = "DELETE FROM kunde WHERE" + SqlInBuilder.makeSQLInFromList("id", vIds, true);
            return deleteAnythingWithIds(con, statementText, null);
        }
        return true;
    }

    /**
     * Die Methode löscht eine Antwort.
     * @param con Datenbankverbindung
     * @param answer die zu löschende Antwort
     * @return true
     * @throws SQLException Datenbankfehler
     */
    public boolean delete(Connection con, Answer answer) throws SQLException{
        // Soft-deletes one answer through ssqlDeleteAnswer, bound as time then id. The update
        // count is not inspected, so true is returned even when no row matched.
        ServerObjectsControlRules.preAntwortDelete(con,answer);

        PreparedStatement st = null;
        try{
            st = con.prepareStatement(ssqlDeleteAnswer.toString());
            st.setLong(1, System.currentTimeMillis());
            st.setInt(2, answer.getId());
            st.executeUpdate();
        }finally{
            if(st!=null){
                st.close();
            }
        }
        ServerObjectsControlRules.postAntwortDelete(con, answer);
        return true;
    }

    /**
     * Es wird eine Masse von Antworten gelöscht.
     * @param con Datenbankverbindung
     * @param vIds Antwortid's
     * @return Ergebnis des Update-Statements
     * @throws SQLException Datenbankfehler
     */
    public boolean deleteAnswersWithIds(Connection con, List<Integer> vIds) throws SQLException {
        // Only marks answer rows as deleted. Their emails and attachments stay, unlike in
        // deletePermanentAnswersIds.
        String statementText = "UPDATE antwort SET geloeschtam = ? WHERE" + SqlInBuilder.makeSQLInFromList("id", vIds, true);
        return deleteAnythingWithIds(con, statementText, null);
    }

    /**
     * Die Methode löscht mehrere Attachments ohne Logik.
     * @param con Datenbankverbindung
     * @param vIds AttachmentIds
     * @return Ergebnis des Delete-Statements
     * @throws SQLException Datenbankfehler
     */
    public boolean deletePermanentAttachmentsWithIds(Connection con, List<Integer> vIds) throws SQLException {
        // Removes attachment rows by id and touches no other table.
        String statementText = "DELETE FROM attachment WHERE" + SqlInBuilder.makeSQLInFromList("id", vIds, true);
        return deleteAnythingWithIds(con, statementText, null);
    }

    /**
     * Die Methode löscht Antworten samt ihren Emails endgültig.
     * @param con Datenbankverbindung
     * @param vIds Antwortid's
     * @return Ergebnis des Delete-Statements
     * @throws SQLException Datenbankfehler
     */
    public boolean deletePermanentAnswersIds(Connection con, List<Integer> vIds) throws SQLException {
        // First gathers the email ids of answers that are not soft-deleted and removes those
        // emails with their attachments and metainformation. It then deletes all listed answer
        // rows, soft-deleted ones included.
        PreparedStatement st = null;
        ResultSet rs = null;
        String text = "SELECT antwort.emailid FROM antwort WHERE antwort.id = ? AND antwort.geloeschtam = 0";
        st = con.prepareStatement(text);
        try {
            List<Integer> emailIdV = new ArrayList<Integer>();
            for (Integer caseId : vIds) {
                st.setInt(1, caseId);
                rs = st.executeQuery();
                while (rs.next()) {
                    int emailId = rs.getInt(1);
                    emailIdV.add(emailId);
                }
                rs.close();
            }
            st.close();
            deletePermanentEmailsWithIds(con, emailIdV);
        } finally {
            if (rs != null) {
                rs.close();
            }
            if (st != null) {
                st.close();
            }
        }
        // Answer rows go last, after the emails they reference have been removed.
        String statementText = "DELETE FROM antwort WHERE" + SqlInBuilder.makeSQLInFromList("id", vIds, true);
        return deleteAnythingWithIds(con, statementText, null);
    }

    /**
     * Es werden Emails samt Attachments und Metainformationen endgültig gelöscht.
     * @param con Datenbankverbindung
     * @param listOfEmailIds Emailid's
     * @return Ergebnis des Delete-Statements
     * @throws SQLException Datenbankfehler
     */
    public boolean deletePermanentEmailsWithIds(Connection con, List<Integer> listOfEmailIds) throws SQLException {
        // Attachments are removed first, then metainformation, and the email rows last, so the
        // child rows are gone before the emails they point to.
        PreparedStatement st = null;
        ResultSet rs = null;
        String text = "SELECT attachment.id FROM attachment WHERE attachment.emailid = ? AND attachment.geloeschtam = 0";
        st = con.prepareStatement(text);
        try {
            List<Integer> attachmentIds = new ArrayList<Integer>();
            for (Integer emailId : listOfEmailIds) {
                st.setInt(1, emailId);
                rs = st.executeQuery();
                while (rs.next()) {
                    int attachmentId = rs.getInt(1);
                    attachmentIds.add(new Integer(attachmentId));
                }
                rs.close();
            }
            st.close();
            deletePermanentAttachmentsWithIds(con, attachmentIds);

            // Metainformation is deleted one email id at a time with a reused statement, not
            // through an id list.
            st = con.prepareStatement("DELETE FROM metainformation WHERE emailid=?");
            for (Integer emailId : listOfEmailIds) {
                st.setInt(1, emailId);
                st.executeUpdate();
            }
            st.close();
        } finally {
            if (rs != null) {
                rs.close();
            }
            if (st != null) {
                st.close();
            }
        }

        // The return value reflects only this final email delete.
        String statementText = "DELETE FROM email WHERE" + SqlInBuilder.makeSQLInFromList("id", listOfEmailIds, true);
        return deleteAnythingWithIds(con, statementText, null);
    }

    /**
     * Methode löscht ein Projekt.
     * Alle abhängigen Teilprojekte werden auch gelöscht.
     * Ebenso Filter und Schlagworte.
     * @param con Datenbankverbindung
     * @param project Projekt
     * @return true
     * @throws SQLException Datenbankfehler
     */
    public boolean delete(Connection con, Project project) throws SQLException  {
        ResultSet rs = null;
        try{
            // The pre hook runs first. If any later step throws, the exception propagates and
            // flushCache still runs from the finally block.
            ServerObjectsControlRules.preProjektDelete(con,project);
            int projektID = project.getId();

            List<Integer> subprojectIds = new ArrayList<Integer>();
            PreparedStatement st = null;
            try {
                st = con.prepareStatement("SELECT id FROM teilprojekt WHERE projektid=? AND teilprojekt.geloeschtam = 0");
                st.setInt(1, project.getId());
                rs = st.executeQuery();
                while (rs.next()) {
                    int id = rs.getInt(1);
                    subprojectIds.add(new Integer(id));
                }
            } finally {
                if (rs != null) {
                    rs.close();
                }
                if (st != null) {
                    st.close();
                }
            }
            // Soft-deletes all live subprojects of the project together with their dependent rows.
            // The call is skipped when there are none.
            if (!subprojectIds.isEmpty()) {
                deleteSubprojectsWithIds(con,subprojectIds);
            }
            subprojectIds = null;

            List<Integer> customerIds = new ArrayList<Integer>();
            st = null;
            rs = null;
            try {
                st = con.prepareStatement("SELECT id FROM kunde WHERE projektid=? AND kunde.geloeschtam = 0");
                st.setInt(1, project.getId());
                rs = st.executeQuery();
                while (rs.next()) {
                    int kundenId = rs.getInt(1);
                    customerIds.add(new Integer(kundenId));
                }
            } finally {
                if (rs != null) {
                    rs.close();
                }
                if (st != null) {
                    st.close();
                }
            }
            // Called even when no customer was found, so the customer pre and post hooks then run
            // with an empty list.
            deleteCustomerWithIds(con, customerIds);
            customerIds = null;

            st = null;
            try {
                // Marks the project deleted, binding the current time first and the project id
                // second.
                st = con.prepareStatement(ssqlDeleteProject.toString());
                st.setLong(1, System.currentTimeMillis());
                st.setInt(2, project.getId());
                st.executeUpdate();
            } finally {
                if (st != null) {
                    st.close();
                }
            }

            st = null;
            try {
                // Removes the project's permission rows, keyed by project id.
                st = con.prepareStatement(ssqlDeleteProjectPermissions.toString());
                st.setInt(1,projektID);
                st.executeUpdate();
            } finally {
                if (st != null) {
                    st.close();
                }
            }

            // The single project id goes into a list so the IN-builder statements can be reused.
            // Of the five tables cleaned here, adressbuch is the only one that is soft-deleted
            // rather than deleted.
            List<Integer> projectIds = new ArrayList();
            projectIds.add(new Integer(projektID));
            String statementText = "DELETE FROM filter WHERE" + SqlInBuilder.makeSQLInFromList("projekt", projectIds, true);
            deleteAnythingWithIds(con, statementText, null);
            statementText = "UPDATE adressbuch SET geloeschtam = ? WHERE" + SqlInBuilder.makeSQLInFromList("projektid", projectIds, true);
            deleteAnythingWithIds(con, statementText, null);
            statementText = "DELETE FROM schlagwortkategorie WHERE" + SqlInBuilder.makeSQLInFromList("projektid", projectIds, true);
            deleteAnythingWithIds(con, statementText, null);
            statementText = "DELETE FROM mitarbeiter_schlagworte WHERE" + SqlInBuilder.makeSQLInFromList("projektid", projectIds, true);
            deleteAnythingWithIds(con, statementText, null);
            statementText = "DELETE FROM schlagwort WHERE" + SqlInBuilder.makeSQLInFromList("projektid", projectIds, true);
            deleteAnythingWithIds(con, statementText, null);
            projectIds = null;

            List<Integer> viewfilterIds = new ArrayList<Integer>();
            st = null;
            rs = null;
            try {
                st = con.prepareStatement("SELECT id FROM viewfilter WHERE projectid=?");
                st.setInt(1,projektID);
                rs = st.executeQuery();
                while (rs.next()) {
                    viewfilterIds.add(new Integer(rs.getInt("id")));
                }
            } finally {
                if (rs != null) {
                    rs.close();
                }
                if (st != null) {
                    st.close();
                }
            }
            // View filters of the project are removed together with their references and
            // responsibility links.
            deleteViewFilter(st, rs, con, viewfilterIds);
            viewfilterIds = null;

            ServerObjectsControlRules.postProjektDelete(con,project);
        }catch(SQLException ex){
            throw ex;
        }finally{
            // Runs on success and on failure, so the caches are cleared even after a delete that
            // was only partly applied.
            flushCache();
        }
        return true;
    }

    /**
     * Methode löscht Projekte endgültig.
     * Alle abhängigen Teilprojekte werden auch gelöscht.
     * @param con Datenbankverbindung
     * @param deleteFromProject Löschoptionen (Boolean) und zu löschende Projekte
     * @return true
     * @throws SQLException Datenbankfehler
     */
    public boolean deletePermanent(Connection con, List<Object> deleteFromProject) throws SQLException  {
        // Boolean entries are collected as options in list order, so options must come before the
        // projects they apply to. Every non-Boolean element is cast to Project, and any other type
        // throws ClassCastException.
        Vector loeschenOptionen = new Vector();
        for (Object item : deleteFromProject) {
            if (item instanceof Boolean) {
                loeschenOptionen.add(item);
            } else {
                Project delobj = (Project) item;
                int id = delobj.getId();
                Vector tpIds = new Vector();
                PreparedStatement st = null;
                ResultSet rs = null;
                try {
                    st = con.prepareStatement("SELECT id FROM teilprojekt WHERE projektid=? AND teilprojekt.geloeschtam = 0");
                    st.setInt(1, delobj.getId());
                    rs = st.executeQuery();
                    while (rs.next()) {
                        int tid = rs.getInt(1);
                        tpIds.add(new Integer(tid));
                    }
                } finally {
                    if (rs != null) {
                        rs.close();
                    }
                    if (st != null) {
                        st.close();
                    }
                }
                // Subprojects are removed only when option 0 or 1 is set. That check happens
                // inside deletePermanentSubprojectsWithIds.
                deletePermanentSubprojectsWithIds(con, tpIds,loeschenOptionen);
                Vector kundenIds = new Vector();
                st = null;
                rs = null;
                try {
                    st = con.prepareStatement("SELECT id FROM kunde WHERE projektid=? AND kunde.geloeschtam = 0");
                    st.setInt(1, delobj.getId());
                    rs = st.executeQuery();
                    while (rs.next()) {
                        int kundenId = rs.getInt(1);
                        kundenIds.add(new Integer(kundenId));
                    }
                } finally {
                    if (rs != null) {
                        rs.close();
                    }
                    if (st != null) {
                        st.close();
                    }
                }
                deletePermanentCustomerWithIds(con, kundenIds, loeschenOptionen,tpIds);
                kundenIds = null;
                tpIds = null;

                // The project row itself is deleted only with option 0.
                if ((Boolean)loeschenOptionen.get(0)) {
                    st = null;
                    try {
                        st = con.prepareStatement(ssqlDeletePermanentProject.toString());
                        st.setInt(1, delobj.getId());
                        st.executeUpdate();
                    } finally {
                        if (st != null) {
                            st.close();
                        }
                    }
                }
                // Commits after each project when auto-commit is off. Projects already handled
                // stay removed even if a later project fails.
                if (!con.getAutoCommit()) {
                    con.commit();
                }
            }
        }
        return true;
    }

    /**
     * Die Methode löscht eine Frage.
     * @param con Datenbankverbindung
     * @param question die zu löschende Frage
     * @return true
     * @throws SQLException Datenbankfehler
     */
    public boolean delete(Connection con, Question question)  throws SQLException{

        PreparedStatement st = null;
        try{
            ServerObjectsControlRules.preFrageDelete(con,question);

            // Whether the question is an original (orgin 0) is read before anything is changed.
            boolean isOrgin = question.getOrginal() == 0;
            // Soft-deletes the question and its answers and removes its keyword links through the
            // shared batch path.
            deleteQuestionsWithIds(con, Collections.singletonList(question.getId()));

            // Also runs the configured keyword-question delete, bound with this question id.
            st = con.prepareStatement(sdeleteFromKeywordQuestion_Q.toString());
            st.setInt(1, question.getId());
            st.executeUpdate();
            // The in-memory question is stamped as well, with a time taken after the database
            // update.
            question.setDeletedAt(System.currentTimeMillis());
            // For an original, questions whose orgin column holds this question's id are
            // soft-deleted as well.
            if(isOrgin){
                deleteSecondFromOrginal(con, question.getId());
            }
            ServerObjectsControlRules.postFrageDelete(con,question);
        }finally{
            if(st!=null) st.close();
        }
        // The deletion message is sent only after every step and the post hook have succeeded,
        // because an exception skips this line.
        new AQMessage().questionMarkedAsDeleted(question.getProjectId(), question.getId(), question.getOperatorId());
        return true;
    }

    private void deleteSecondFromOrginal(Connection con, int original) throws SQLException {
        // An id of 0 returns at once. Otherwise live questions whose orgin equals the id are
        // collected and soft-deleted in one batch.
        if (original == 0) {
            return;
        }
        PreparedStatement st = null;
        ResultSet rs = null;
        String text = "SELECT id FROM frage WHERE orgin = ? AND frage.geloeschtam = 0 ";
        st = con.prepareStatement(text);
        try {
            List<Integer> frageIdV = new ArrayList<Integer>();
            st.setInt(1, original);
            rs = st.executeQuery();
            while (rs.next()) {
                int frageId = rs.getInt(1);
                frageIdV.add(new Integer(frageId));
            }
            rs.close();
            st.close();
            if (!frageIdV.isEmpty()) {
                deleteQuestionsWithIds(con, frageIdV);
            }
        } finally {
            if (rs != null) {
                rs.close();
            }
            if (st != null) {
                st.close();
            }
        }
    }

    /**
     * Es wird eine Masse von Fragen samt Antworten gelöscht.
     * @param con Datenbankverbindung
     * @param questionIds Frageid's
     * @return Ergebnis des Update-Statements
     * @throws SQLException Datenbankfehler
     */
    public boolean deleteQuestionsWithIds(Connection con, List<Integer> questionIds) throws SQLException {
        // Soft-deletes the answers of each question first, then removes the keyword links, and
        // marks the questions last.
        PreparedStatement st = null;
        ResultSet rs = null;
        String text = "SELECT antwort.id FROM antwort WHERE antwort.frageid = ? AND antwort.geloeschtam = 0";
        st = con.prepareStatement(text);
        try {
            List<Integer> answerIds = new ArrayList<Integer>();
            for (Integer questionId : questionIds) {
                st.setInt(1, questionId);
                rs = st.executeQuery();
                while (rs.next()) {
                    int antwortId = rs.getInt(1);
                    answerIds.add(antwortId);
                }
                rs.close();
            }
            st.close();
            deleteAnswersWithIds(con, answerIds);
        } finally {
            if (rs != null) {
                rs.close();
            }
            if (st != null) {
                st.close();
            }
        }
        // Keyword links are hard-deleted even though the questions themselves are only marked.
        String statementText = "DELETE FROM schlagwortfrage WHERE" + SqlInBuilder.makeSQLInFromList("frageid", questionIds, true);
        deleteAnythingWithIds(con, statementText, null);
        statementText = "UPDATE frage SET geloeschtam = ? WHERE" + SqlInBuilder.makeSQLInFromList("id", questionIds, true);
        return deleteAnythingWithIds(con, statementText, null);
    }

    /**
     * Es wird eine Masse von Fragen samt Antworten und Emails endgültig gelöscht.
     * @param con Datenbankverbindung
     * @param questionIds Frageid's
     * @return Ergebnis des Delete-Statements
     * @throws SQLException Datenbankfehler
     */
    public boolean deletePermanentQuestionsWithIds(Connection con, List<Integer> questionIds) throws SQLException {
        // Permanent counterpart: answers with their emails are removed first, then the questions'
        // own emails, then the question rows.
        PreparedStatement st = null;
        ResultSet rs = null;
        String text = "SELECT antwort.id FROM antwort WHERE antwort.frageid = ? AND antwort.geloeschtam = 0";
        st = con.prepareStatement(text);
        try {
            List<Integer> answerIds = new ArrayList<Integer>();
            for (Integer questionId : questionIds) {
                st.setInt(1, questionId);
                rs = st.executeQuery();
                while (rs.next()) {
                    answerIds.add(new Integer(rs.getInt(1)));
                }
                rs.close();
            }
            st.close();
            deletePermanentAnswersIds(con, answerIds);
        } finally {
            if (rs != null) {
                rs.close();
            }
            if (st != null) {
                st.close();
            }
        }
        // Email ids are collected only for questions that are not soft-deleted. The emails of
        // already soft-deleted questions are therefore kept, while their question rows are still
        // deleted below.
        text = "SELECT frage.emailid FROM frage WHERE frage.id = ? AND frage.geloeschtam = 0";
        st = con.prepareStatement(text);
        try {
            List<Integer> emailIds = new ArrayList<Integer>();
            for (Integer questionId : questionIds) {
                st.setInt(1, questionId);
                rs = st.executeQuery();
                while (rs.next()) {
                    emailIds.add(new Integer(rs.getInt(1)));
                }
                rs.close();
            }
            st.close();
            deletePermanentEmailsWithIds(con, emailIds);
        } finally {
            if (rs != null) {
                rs.close();
            }
            if (st != null) {
                st.close();
            }
        }
        String statementText = "DELETE FROM frage WHERE" + SqlInBuilder.makeSQLInFromList("id", questionIds, true);
        return deleteAnythingWithIds(con, statementText, null);
    }

    /**
     * Löscht ein Teilprojekt.
     * @param con Datenbankverbindung
     * @param subproject das Teilprojekt
     * @return true
     * @throws SQLException Datenbankfehler
     */
    public boolean delete(Connection con, Subproject subproject) throws SQLException  {

        PreparedStatement st = null;
        ResultSet rs = null;

        try{
            ServerObjectsControlRules.preTeilprojektDelete(con, subproject);
            int projektID = subproject.getProjectId();
            // The default-receiver state is taken from the passed object, not read again from the
            // database.
            boolean isStandardReceiver = subproject.isDefaultReceiver();
            int teilprojekid = subproject.getId();

            Vector tpId = new Vector();
            tpId.add(new Integer(teilprojekid));
            
            deleteSubprojectsWithIds(con, tpId);

            // When the removed subproject was the default receiver, sselectSubproject is bound
            // with the project id and its first row names a replacement, which ssetDefaultReceiver
            // then marks. A value of 0 or no row means no replacement is set.
            if(isStandardReceiver){
                int teilprojektID = 0;
                try{
                    st = con.prepareStatement(sselectSubproject.toString());
                    st .setInt(1, projektID);
                    rs = st.executeQuery();
                    if(rs.next()){
                        teilprojektID = rs.getInt(1);
                    }
                }finally{
                    if(rs!=null) rs.close();
                    if(st!=null) st.close();
                }

                if (teilprojektID != 0) {
                    st = null;
                    try{
                        st = con.prepareStatement(ssetDefaultReceiver.toString());
                        st.setInt(1, teilprojektID);
                        st.executeUpdate();
                    }finally{
                        if(st!=null) st.close();
                    }
                }
            }

            // Removes the work time rows of this subproject by its single id.
            deleteWorkTime(con, teilprojekid);

            // Viewfilter löschen
            List<Integer> vfIDs = new ArrayList<Integer>();
            st = null;
            rs = null;
            try {
                st = con.prepareStatement("SELECT id FROM viewfilter WHERE subprojectid=?");
                st.setInt(1, subproject.getId());
                rs = st.executeQuery();
                while (rs.next()) {
                    vfIDs.add(rs.getInt("id"));
                }
            } finally {
                if (rs != null) {
                    rs.close();
                }
                if (st != null) {
                    st.close();
                }
            }
            deleteViewFilter(st, rs, con, vfIDs);
            vfIDs = null;

            try{
                // Removes operator keyword assignments tied to the subproject.
                st = con.prepareStatement("DELETE FROM mitarbeiter_schlagworte WHERE teilprojektid = ?");
                st.setInt(1, teilprojekid);
                st.executeUpdate();
            }finally{
                if (rs != null) {
                    rs.close();
                }
                if(st!=null){
                    st.close();
                }
            }

            try{
                // Forwarding favourites are removed wherever the subproject id appears in tpros or
                // in tprod.
                st = con.prepareStatement("DELETE FROM favorites_forw WHERE tpros = ? OR tprod = ?");
                st.setInt(1, teilprojekid);
                st.setInt(2, teilprojekid);
                st.executeUpdate();
            }finally{
                if (rs != null) {
                    rs.close();
                }
                if(st!=null){
                    st.close();
                }
            }

            // The auto-reply configuration is removed last, before the post hook runs.
            deleteAutoReplyConfiguration(con, subproject);
            ServerObjectsControlRules.postTeilprojektDelete(con, subproject);
        }finally{
            // Runs even when a step throws, so the caches never keep a half-deleted subproject.
            flushCache();
        }
        return true;
    }

    private void deleteAutoReplyConfiguration(Connection con, Subproject subproject) throws SQLException {
        PreparedStatement ps = null;
        try {
            // The configuration rows are found by subproject id. The time rows below use the
            // configuration id held in the in-memory Subproject, so the passed object must carry
            // its loaded configuration.
            ps = con.prepareStatement("delete from autoanswerconf where subprojectid = ?");
            ps.setInt(1, subproject.getId());
            ps.executeUpdate();
            ps.close();

            ps = con.prepareStatement("delete from autoanswertime where configid = ?");
            ps.setInt(1, subproject.getAutoReplyConfiguration().getId());
            ps.executeUpdate();
        } finally {
            if (ps != null) ps.close();
        }
    }

    /**
     * Es können mehrere Teilprojekte gelöscht werden.
     * Es wird geprüft, ob alle Teilprojekte eine gültige ProjektId haben.
     * @param con Datenbankverbindung
     * @param subprojectIds Teilprojektids
     * @return Ergebnis des Update-Statements
     * @throws SQLException Datenbankfehler
     */
    public boolean deleteSubprojectsWithIds(Connection con, List<Integer> subprojectIds) throws SQLException {
        PreparedStatement st = null;
        ResultSet rs = null;
        try {
            // HTML template ids are collected first, because their attachments are keyed by
            // template id and have to be removed before the templates.
            st = con.prepareStatement("select id from htmltemplate where teilprojektid=?");
            List<Integer> htmlIds = new ArrayList<Integer>();
            for (Integer subprojectId : subprojectIds) {
                st.setInt(1, subprojectId);
                rs = st.executeQuery();
                while (rs.next()) {
                    htmlIds.add(rs.getInt(1));
                }
                rs.close();
            }
            st.close();
            String statementText = "DELETE FROM htmlattachement WHERE" + SqlInBuilder.makeSQLInFromList("templateid", htmlIds, true);
            deleteAnythingWithIds(con, statementText, null);
            statementText = "DELETE FROM htmltemplate WHERE" + SqlInBuilder.makeSQLInFromList("teilprojektid", subprojectIds, true);
            deleteAnythingWithIds(con, statementText, null);

            statementText = "DELETE FROM arbeitzeiten WHERE" + SqlInBuilder.makeSQLInFromList("teilprojektid", subprojectIds, true);
            deleteAnythingWithIds(con, statementText, null);

            // Each subproject id must resolve to exactly one teilprojekt row. An id without a row
            // leaves projectIds shorter than the input.
            List<Integer> projectIds = new ArrayList<Integer>();
            st = con.prepareStatement("SELECT projektid FROM teilprojekt where id = ?");
            for (Integer id : subprojectIds) {
                st.setInt(1, id);
                rs = st.executeQuery();
                if (rs.next()) {
                    int projektid = rs.getInt(1);
                    projectIds.add(new Integer(projektid));
                }
                rs.close();
            }
            st.close();

            // A subproject without a row aborts here, after html attachments, templates and work
            // times have already been deleted. Those stay deleted unless the caller rolls back the
            // transaction.
            if (subprojectIds.size() != projectIds.size()) {
                throw new SQLException("Fehler in der Datenbank. Teilprojekt ohne g\u00fcltige ProjektId!");
            }

            // If any listed subproject is a default receiver, tp_template is reset to 0 on all
            // projects of the listed subprojects, not only on that one's project.
            boolean standardTP = false;
            st = con.prepareStatement("select standardreceiver from teilprojekt where id=?");
            for (int i : subprojectIds) {
                st.setInt(1, i);
                rs = st.executeQuery();
                if (rs.next()) {
                    int standReceiver = rs.getInt(1);
                    if (standReceiver == 1) {
                        standardTP = true;
                    }
                }
                rs.close();
            }
            st.close();

            if (standardTP) {
                statementText = "UPDATE projekt SET tp_template=0 WHERE" + SqlInBuilder.makeSQLInFromList("id", projectIds, true);
                deleteAnythingWithIds(con, statementText, null);
            }

            statementText = "DELETE FROM eskalationsperson WHERE" + SqlInBuilder.makeSQLInFromList("teilprojektid", subprojectIds, true);
            deleteAnythingWithIds(con, statementText, null);

            statementText = "DELETE FROM ordner WHERE" + SqlInBuilder.makeSQLInFromList("tpid", subprojectIds, true);
            deleteAnythingWithIds(con, statementText, null);

            // Only permission rows whose parameter is one of the subproject ids and whose name is
            // in the fixed set of mail permissions are removed.
            statementText = "DELETE FROM rechte WHERE" + SqlInBuilder.makeSQLInFromList("parameter", subprojectIds, true) +
                    " AND bezeichnung IN ('mailsenden','operatorrecht','supervisor','emailloeschen','emailaendern',"
                    + "'emailansehen','emailerledigen','emailwiedervorlage','emailweiterleiten')";
            deleteAnythingWithIds(con, statementText, null);
            statementText = "DELETE FROM zustaendigkeit WHERE" + SqlInBuilder.makeSQLInFromList("teilprojektid", subprojectIds, true);
            deleteAnythingWithIds(con, statementText, null);
            statementText = "DELETE FROM textbaustein_teilprojekt WHERE" + SqlInBuilder.makeSQLInFromList("tpid", subprojectIds, true);
            deleteAnythingWithIds(con, statementText, null);
            statementText = "UPDATE buzzword SET geloeschtam = ? WHERE" + SqlInBuilder.makeSQLInFromList("teilprojektid", subprojectIds, true);
            deleteAnythingWithIds(con, statementText, null);

            // Folders are removed through the folder API rather than by a statement here.
            API.getServerAPI().getFolderAPI().deleteFolderFromSubprojects(con, subprojectIds);

            // Filter ids are collected before the filter rows go, since content and title filters
            // reference them by filter id.
            st = con.prepareStatement("SELECT id FROM filter WHERE teilprojekt = ?");
            List<Integer> filterIds = new ArrayList<Integer>();
            for (int id : subprojectIds) {
                st.setInt(1, id);
                rs = st.executeQuery();
                while (rs.next()) {
                    filterIds.add(new Integer(rs.getInt(1)));
                }
                rs.close();
            }
            st.close();
            statementText = "DELETE FROM inhaltfilter WHERE" + SqlInBuilder.makeSQLInFromList("filter", filterIds, true);
            deleteAnythingWithIds(con, statementText, null);
            statementText = "DELETE FROM titelfilter WHERE" + SqlInBuilder.makeSQLInFromList("filter", filterIds, true);
            deleteAnythingWithIds(con, statementText, null);
            statementText = "DELETE FROM filter WHERE" + SqlInBuilder.makeSQLInFromList("teilprojekt", subprojectIds, true);
            deleteAnythingWithIds(con, statementText, null);

            statementText = "UPDATE emailliste SET geloeschtam = ?  WHERE" + SqlInBuilder.makeSQLInFromList("teilprojektid", subprojectIds, true);
            deleteAnythingWithIds(con, statementText, null);

            // The FAQ cleanup follows the chain answer, question, key. Ids are selected before
            // each delete, and question ids are looked up by answerid, so they can still be found
            // after their answers are gone.
            statementText = "SELECT id FROM faqanswer WHERE" + SqlInBuilder.makeSQLInFromList("subprojectid", subprojectIds, true);
            List<Integer> answers = selectIDsAnythingWithIds(con, statementText, null);
            statementText = "DELETE FROM faqanswer WHERE" + SqlInBuilder.makeSQLInFromList("id", answers, true);
            deleteAnythingWithIds(con, statementText, null);
            statementText = "SELECT id FROM faqquestion WHERE" + SqlInBuilder.makeSQLInFromList("answerid", answers, true);
            List<Integer> questions = selectIDsAnythingWithIds(con, statementText, null);
            statementText = "DELETE FROM faqquestion WHERE" + SqlInBuilder.makeSQLInFromList("id", questions, true);
            deleteAnythingWithIds(con, statementText, null);
            statementText = "DELETE FROM faqkey WHERE" + SqlInBuilder.makeSQLInFromList("questionid", questions, true);
            deleteAnythingWithIds(con, statementText, null);

            statementText = "UPDATE checklist SET geloeschtam = ? WHERE" + SqlInBuilder.makeSQLInFromList("teilprojektid", subprojectIds, true);
            deleteAnythingWithIds(con, statementText, null);

            statementText = "UPDATE extagviewlist SET geloeschtam = ? WHERE" + SqlInBuilder.makeSQLInFromList("teilprojektid", subprojectIds, true);
            deleteAnythingWithIds(con, statementText, null);

            // The final soft delete of the subprojects decides the return value.
            statementText = "UPDATE teilprojekt SET geloeschtam = ? WHERE" + SqlInBuilder.makeSQLInFromList("id", subprojectIds, true);
            return deleteAnythingWithIds(con, statementText, null);
        } finally {
            if (rs != null) {
                rs.close();
            }
            if (st != null) {
                st.close();
            }
        }
    }

    /**
     * Es können mehrere Teilprojekte endgültig gelöscht werden.
     * Es wird geprüft, ob alle Teilprojekte eine gültige ProjektId haben.
     * @param con Datenbankverbindung
     * @param subprojectIds Teilprojektids
     * @param options Löschoptionen
     * @return true, wenn nichts zu löschen ist, sonst Ergebnis des Delete-Statements
     * @throws SQLException Datenbankfehler
     */
    public boolean deletePermanentSubprojectsWithIds(Connection con, List<Integer> subprojectIds, List<Boolean> options) throws SQLException {
        // Without option 0 or 1 nothing is deleted and true is returned.
        if (!options.get(0) && !options.get(1)) {
            return true;
        }
        PreparedStatement st = null;
        ResultSet rs = null;
        try {
            st = con.prepareStatement("select id from htmltemplate where teilprojektid=?");
            List<Integer> htmlIds = new ArrayList<Integer>();
            for (int i : subprojectIds) {
                st.setInt(1, i);
                rs = st.executeQuery();
                if (rs.next()) {
                    htmlIds.add(new Integer(rs.getInt(1)));
                }
                rs.close();
            }
            st.close();

            List<Integer> projectIds = new ArrayList<Integer>();
            st = con.prepareStatement("SELECT projektid FROM teilprojekt where id = ?");
            for (Integer id : subprojectIds) {
                st.setInt(1, id);
                rs = st.executeQuery();
                if (rs.next()) {
                    projectIds.add(new Integer(rs.getInt(1)));
                }
                rs.close();
            }
            st.close();

            if (subprojectIds.size() != projectIds.size()) {
                throw new SQLException("Fehler in der Datenbank. Teilprojekt ohne g\u00fcltige ProjektId!");
            }
            // Removes questions of these subprojects whose vorgangid is -1, then the subproject
            // rows. Other questions are not touched here.
            String statementText = "DELETE FROM frage WHERE vorgangid=-1 AND" + SqlInBuilder.makeSQLInFromList("teilprojektid", subprojectIds, true);
            deleteAnythingWithIds(con, statementText, null);
            statementText = "DELETE FROM teilprojekt WHERE" + SqlInBuilder.makeSQLInFromList("id", subprojectIds, true);
            return deleteAnythingWithIds(con, statementText, null);
        } finally {
            // closeQuietly swallows errors while closing, so they cannot replace an exception
            // thrown in the try.
            DbUtils.closeQuietly(rs);
            DbUtils.closeQuietly(st);
        }
    }

    /**
     * Methode zum Löschen eines Profiles/Mitarbeiters.
     * Zuvor werden alle Referenzen auf dieses Profil bereinigt.
     * @param con Datenbankverbindung
     * @param profile Profil
     * @return true
     * @throws SQLException Datenbankfehler
     */
    public boolean delete(Connection con, Profile profile) throws SQLException {
        // Passes 4 as the log operator recorded for reservations cleared during the delete.
        return delete(con, profile, 4);
    }

    public boolean delete(Connection con, Profile profile, int logoperator) throws SQLException {
        // Order: permissions, the profile row soft-deleted with time then id, responsibilities,
        // escalation persons, operator keyword assignments marked deleted, all question
        // reservations, then view-filter responsibilities. The control-rule hooks run before and
        // after the whole sequence.
        ServerObjectsControlRules.preProfilDelete(con,profile);
        PreparedStatement st = null;

        try {
            st = con.prepareStatement(sdeletePermission.toString());
            st.setInt(1, profile.getId());
            st.executeUpdate();
        } finally {
            DbUtils.closeQuietly(st);
        }
        st = null;

        try {
            st = con.prepareStatement(ssqlDeleteOperator.toString());
            st.setLong(1, System.currentTimeMillis());
            st.setInt(2, profile.getId());
            st.executeUpdate();
        } finally {
            DbUtils.closeQuietly(st);
        }
        st = null;
        try {
            st = con.prepareStatement(sdeleteFromesponsibilityOP.toString());
            st.setInt(1, profile.getId());
            st.executeUpdate();
        } finally {
            DbUtils.closeQuietly(st);
        }
        st = null;
        try {
            st = con.prepareStatement(ssqlDeleteEscalationPersons_O.toString());
            st.setInt(1, profile.getId());
            st.executeUpdate();
        } finally {
            DbUtils.closeQuietly(st);
        }
        st = null;

        try {
            st = con.prepareStatement("UPDATE mitarbeiter_schlagworte SET geloeschtam = ?  WHERE mitid = ?");
            st.setLong(1, System.currentTimeMillis());
            st.setInt(2, profile.getId());
            st.executeUpdate();
        } finally {
            if (st != null) {
                st.close();
            }
        }

        // With all = true every reservation held by the profile is cleared, and each freed
        // question is logged under logoperator.
        deleteQuestionReservations(con, profile, true, logoperator);

        st = null;
        try {
            st = con.prepareStatement("DELETE FROM filterzustaendigkeit WHERE mitarbeiterid = ?");
            st.setInt(1, profile.getId());
            st.executeUpdate();
        } finally {
            DbUtils.closeQuietly(st);
        }
        ServerObjectsControlRules.postProfilDelete(con,profile);
        return true;
    }

    /**
     * Löscht Reservierungen von Fragen bei einem MA,
     * der nicht mehr zuständig ist, aber noch reservierte Fragen hatte.
     * @param con Datenbankverbindung
     * @param profile Profil
     * @throws SQLException Datenbankfehler
     */
    @Deprecated
    public void checkQuestionReservations(Connection con, Profile profile) throws SQLException{
        deleteQuestionReservations(con, profile, false, 4);
    }

    public void deleteQuestionReservations(Connection con, Profile profile, boolean all, int logoperator) throws SQLException {
        List<Integer> questionIds = new ArrayList<Integer>();
        PreparedStatement psSelectReserviert = null;
        ResultSet rsSelectReserviert = null;
        PreparedStatement psReserviert = null;
        PreparedStatement psInaktive = null;
        try {
            // Collects the ids of the subprojects the profile is responsible for, as held in the
            // in-memory profile.
            List<Integer> teilprojektIDs = new ArrayList<Integer>();
            List<Subproject> zust = profile.getResponsibilities();
            for (Subproject teilprojekt : zust) {
                teilprojektIDs.add(new Integer(teilprojekt.getId()));
            }
            // With responsibilities, the first pass touches only questions in those subprojects.
            // With none, it covers every question reserved for the profile.
            if (!teilprojektIDs.isEmpty()) {
                psSelectReserviert = con.prepareStatement("select id from frage where reserviertfuer = ? and " + SqlInBuilder.makeSQLInFromList("teilprojektid", teilprojektIDs, false));
            } else {
                psSelectReserviert = con.prepareStatement("select id from frage where reserviertfuer = ?");
            }
            psSelectReserviert.setInt(1, profile.getId());
            rsSelectReserviert = psSelectReserviert.executeQuery();
            while (rsSelectReserviert.next()) {
                questionIds.add(rsSelectReserviert.getInt(1));
            }
            if (!teilprojektIDs.isEmpty()) {
                psReserviert = con.prepareStatement("update frage set reserviertfuer = 0 where reserviertfuer = ? and " + SqlInBuilder.makeSQLInFromList("teilprojektid", teilprojektIDs, false));
            } else {
                psReserviert = con.prepareStatement("update frage set reserviertfuer = 0 where reserviertfuer = ?");
            }
            psReserviert.setInt(1, profile.getId());
            psReserviert.executeUpdate();
            psReserviert.close();
            rsSelectReserviert.close();
            psSelectReserviert.close();

            // A second pass clears the remaining reservations when all is true or the profile is
            // an inactive Operator. The first pass has already cleared its rows, so the ids found
            // here are new and none is logged twice.
            if (all || (profile instanceof Operator && !((Operator) profile).isActive())) {
                psSelectReserviert = con.prepareStatement("select id from frage where reserviertfuer = ?");
                psSelectReserviert.setInt(1, profile.getId());
                rsSelectReserviert = psSelectReserviert.executeQuery();
                while (rsSelectReserviert.next()) {
                    questionIds.add(rsSelectReserviert.getInt(1));
                }
                psInaktive = con.prepareStatement("UPDATE frage SET reserviertfuer = 0  WHERE reserviertfuer = ?");
                psInaktive.setInt(1, profile.getId());
                psInaktive.executeUpdate();
                psInaktive.close();
                rsSelectReserviert.close();
                psSelectReserviert.close();
                psInaktive = con.prepareStatement("UPDATE frage SET reserviertfuer = 0  WHERE reserviertfuer = ?");
                psInaktive.setInt(1, profile.getId());
                psInaktive.executeUpdate();
                psInaktive.close();
            }
            // Each freed question gets one log entry with action 39, answer 0, an empty parameter
            // and the operator flag false.
            for (int questionId : questionIds) {
                API.getServerAPI().getQuestionAPI().writeLog(con, logoperator, questionId, 0, 39, "", false);
            }
        } finally {
            // DbUtils.close skips null arguments but, unlike closeQuietly, throws if closing
            // fails.
            DbUtils.close(psReserviert);
            DbUtils.close(psInaktive);
            DbUtils.close(rsSelectReserviert);
            DbUtils.close(psSelectReserviert);
        }
    }

    /**
     * Führt ein Lösch-/Update-Statement für eine Menge von IDs aus.
     * @param con Datenbankverbindung
     * @param statementString Statement
     * @param ids IDs, bei null wird das Statement direkt ausgeführt
     * @return Ergebnis der Ausführung
     * @throws SQLException Datenbankfehler
     */
    public boolean deleteAnythingWithIds(Connection con, String statementString, List<Integer> ids) throws SQLException {
        // Every caller in this class passes null, so the statement already carries its id
        // condition and runs once through updateAnythingWithIdsSqlIn.
        if (ids == null) {
            return updateAnythingWithIdsSqlIn(con, statementString);
        }

        // Otherwise ids are sent in chunks of 1000. For example, 2500 ids give calls with 1000,
        // 1000 and 500 ids, and each call replaces the last '@' in the statement.
        final int MAX = 1000;
        int[] tmpArray = new int[MAX];
        int count = 0;
        boolean retVal = true;
        for (Integer id : ids) {
            tmpArray[count] = id;
            count++;
            if (count % MAX == 0) {
                // The && runs the next chunk only while all earlier chunks returned true.
                retVal = retVal && deleteAnythingWithIds(con, statementString, tmpArray, MAX);
                count = 0;
            }
        }
        // After an exact multiple of 1000 ids, count is 0 here, and the call with 0 ids returns
        // true without running anything.
        retVal = retVal && deleteAnythingWithIds(con, statementString, tmpArray, count);
        return retVal;
    }

    private boolean updateAnythingWithIdsSqlIn(Connection con, String statementString) throws SQLException {
        PreparedStatement st = con.prepareStatement(statementString);
        int ret = 0;
        try {
            // A statement ending in WHERE has no condition after it, so nothing is executed and
            // false is returned.
            if (statementString.toLowerCase().trim().endsWith("where")) {
                // Do nothing
            } else {
                // Soft-delete statements carry one '?' for geloeschtam, which gets the current
                // time. DELETE statements without '?' run without parameters.
                if (statementString.toString().indexOf('?') >= 0) {
                    // Sets date-parameter that there is only one param for
                    // normal statements with anything before WHERE
                    st.setLong(1, System.currentTimeMillis());
                }
                // Returns true when at least one row changed, so a delete whose ids match nothing
                // reports false.
                ret = st.executeUpdate();
            }
        } finally {
            DbUtils.closeQuietly(st);
        }
        return ret > 0;
    }

    /**
     * Setzt die IDs an der Position '@' in das Statement ein und führt es aus.
     * @param con Datenbankverbindung
     * @param statementString Statement
     * @param ids IDs
     * @param used Anzahl der verwendeten IDs
     * @return true, wenn genau used Zeilen betroffen waren
     * @throws SQLException Datenbankfehler
     */
    public boolean deleteAnythingWithIds(Connection con, String statementString, int[] ids, int used) throws SQLException {
        PreparedStatement st = null;
        int ret = 0;
        StringBuffer statementText = new StringBuffer(statementString);
        StringBuffer sb = new StringBuffer();
        // Joins the first used ids with commas: ids {4, 9, 12} with used 3 give 4,9,12.
        for (int i = 0; i < used; i++) {
            sb.append(',');
            sb.append(ids[i]);
        }
        if (sb.length() > 0) {
            sb.deleteCharAt(0);
            // Searches from the end, so only the last '@' in the text is replaced.
            int pos = statementText.length() - 1;
            while (pos >= 0 && statementText.charAt(pos) != '@') {
                pos--;
            }

            // A statement without '@' throws before anything runs.
            if (pos < 0) {
                throw new SQLException("Einf\u00fcgeposition im Statement nicht vorhanden!");
            }
            statementText.deleteCharAt(pos);
            statementText.insert(pos, sb.toString());
            st = con.prepareStatement(statementText.toString());
            try {
                // Any '?' gets the current time as parameter 1, the same convention as
                // updateAnythingWithIdsSqlIn.
                if (statementText.toString().indexOf('?') >= 0) {
                    // Sets date-parameter that there is only one param for normal statements with anything before WHERE
                    st.setLong(1, System.currentTimeMillis());
                }
                ret = st.executeUpdate();
            } finally {
                if (st != null) {
                    st.close();
                }
            }
        }
        // True only when the row count equals the number of ids, so an id that matches no row or
        // several rows makes it false. With used 0 no statement runs and the result is true.
        return ret == used;
    }

    /**
     * Schreibt einen Logeintrag zu einer Frage mit der aktuellen Zeit.
     * @param con Datenbankverbindung
     * @param operatorid Mitarbeiter, der die Aktion auslöst
     * @param questionid Frage
     * @param answerid Antwort
     * @param action Aktion
     * @param parameter Parameter
     * @param operator ob die Aktion von einem Mitarbeiter stammt
     * @return true
     * @throws SQLException Datenbankfehler
     */
    @Override
    public boolean writeLog(Connection con, int operatorid, int questionid, int answerid, int action, String parameter, boolean operator) throws SQLException {
        // Delegates with the current time as the entry's timestamp.
        return writeLog(con, operatorid, questionid, answerid, action, parameter, System.currentTimeMillis(), operator);
    }

    /**
     * Schreibt einen Logeintrag zu einer Frage.
     * @param con Datenbankverbindung
     * @param operatorid Mitarbeiter, der die Aktion auslöst
     * @param questionid Frage
     * @param answerid Antwort
     * @param action Aktion
     * @param parameter Parameter
     * @param time Zeitpunkt
     * @param operator ob die Aktion von einem Mitarbeiter stammt
     * @return true
     * @throws SQLException Datenbankfehler
     */
    public boolean writeLog(Connection con, int operatorid, int questionid, int answerid, int action, String parameter, long time, boolean operator) throws SQLException {
        // Checks for operator id 0 before writing, when the debug properties switch that check on.
        debugOperator(operatorid, questionid);

        // A null parameter is stored as an empty string.
        if(parameter == null){
            parameter = "";
        }

        PreparedStatement st = null;
        try{
            st = con.prepareStatement(ssqlInsertLog.toString());
            st.setInt(1, operatorid);
            st.setInt(2, questionid);
            st.setInt(3, answerid);
            st.setInt(4, action);
            // The parameter is encoded by UTFCodec with Global.getOperatorLogLength() as its
            // length argument. The seven placeholders of ssqlInsertLog must follow this order:
            // operator, question, answer, action, parameter, time, and the operator flag as 1 or
            // 0.
            st.setString(5, UTFCodec.encode(parameter, Global.getOperatorLogLength()));
            st.setLong(6, time);
            st.setInt(7,operator?1:0);

            st.executeUpdate();
        }finally{
            if(st!=null) st.close();
        }
        return true;
    }

    private void debugOperator(int operatorid, int questionid) {
        // Either property set to "1" turns the check on. Both default to "0".
        if (Global.getProperty("operator.check", "0").equals("1") || Global.getProperty("checkmitarbeiter", "0").equals("1")) {
            // An operator id of 0 logs the question id, this instance and a stack trace of the
            // current call path. Any error while doing so is swallowed, so the log write still
            // goes ahead.
            if (operatorid == 0) {
                // Check eingebaut um zu finden wo 0en herkommen !
                try {
                    StringWriter sw = new StringWriter();
                    PrintWriter pw = new PrintWriter(sw);
                    new RuntimeException().printStackTrace(pw);
                    Log.message("Check operator: " + questionid + "\n Thread: " + this + "\n place: " + sw.toString());
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Schreibt einen Logeintrag zu einem Objekt (derzeit nur "textbaustein").
     * @param con Datenbankverbindung
     * @param object Objektart
     * @param operatorid Mitarbeiter, der die Aktion auslöst
     * @param id passend zum Objekt
     * @param action Aktion
     * @param parameter Parameter
     * @return true
     * @throws SQLException Datenbankfehler oder unbekannte Objektart
     */
    public boolean writeAllLog(Connection con, String object, int operatorid, int id, int action, String parameter) throws SQLException {

        // One timestamp is taken up front, so the failure log below reports the same time that was
        // bound.
        long time = System.currentTimeMillis();
        try{
            PreparedStatement st = null;
            try{
                // Only the object name textbaustein maps to a statement. Any other name leaves st
                // null and throws.
                if(object.equals("textbaustein")){
                    st = con.prepareStatement( ssqlInsertTextModuleLog.toString() );
                }

                if (st == null) {
                    Log.debug("Object not defined Write! OBJ: " + object);
                    throw new SQLException("Object not defined!");
                }
                st.setInt(1, operatorid);
                st.setInt(2, id);
                st.setInt(3, action);
                // The parameter is encoded with a fixed length argument of 255, unlike writeLog,
                // which takes its value from Global.
                st.setString(4, UTFCodec.encode(parameter, 255));
                st.setLong(5, time);
                st.executeUpdate();

            }finally{
                if(st!=null) st.close();
            }
            return true;
        }catch(SQLException ex){
            // Logs operator, id and time for any SQLException, including the unknown-object one,
            // and then rethrows it.
            Log.message("MITID: "+ operatorid + " ID: "+id + " TIME: "+time);
            throw ex;
        }
    }

    /**
     * Lädt das formatierte Log zu einem Objekt (derzeit nur "textbaustein").
     * @param con Datenbankverbindung
     * @param operatorid Mitarbeiter
     * @param obj Objektart
     * @param id passend zum Objekt
     * @return Log als Text
     * @throws SQLException Datenbankfehler oder unbekannte Objektart
     */
    public String loadAllLog(Connection con, int operatorid, String obj, int id) throws SQLException {
        try{
            StringBuffer str = new StringBuffer();
            PreparedStatement st = null;
            ResultSet rs = null;
            try{
                if(obj.equals("textbaustein")){
                    st = con.prepareStatement(ssqlLoadTextModule.toString() );
                }

                if (st == null) {
                    Log.message("Object not defined Load! OBJ: " + obj);
                    throw new SQLException("Object not defined!");
                }

                st.setInt(1, id);
                rs = st.executeQuery();
                SimpleDateFormat sdf = null;
                try{
                    // The configured date format is used when it builds. Any exception falls back
                    // to the fixed pattern.
                    sdf = new SimpleDateFormat( Global.getLogDateFormat(), Locale.getDefault());
                }catch(Exception ex){
                    sdf = new SimpleDateFormat ("EEE d. MMM  yyyy, HH:mm ", Locale.getDefault());
                }

                while(rs.next()){
                    String param = UTFCodec.decode( rs.getString("parameter"));
                    // A non-blank parameter becomes " - <param>", a blank one stays as it is, and
                    // null becomes empty.
                    if(param == null){
                        param = "";
                    }else if( param.trim().length() >0){
                        param = " - <"+param+">";
                    }
                    long zeit = rs.getLong("zeit");
                    String aktion = UTFCodec.decode(rs.getString("aktionname"));
                    String name = UTFCodec.decode(rs.getString("mitarbeitername"));

                    // Each row yields one line: object label, action label, then the operator name
                    // and date in parentheses, followed by the formatted parameter and a newline.
                    str.append( bundleLogTable.get("textbaustein") ).append( " " );
                    // An action name missing from bundleLogTable is appended as the text null.
                    str.append( bundleLogTable.get(aktion) );
                    str.append( " (" );
                    str.append(name).append(", ").append(sdf.format( new Timestamp(zeit))) ;
                    str.append(param).append(")");
                    str.append("\n");
                }

            }finally{
                if(rs!=null) rs.close();
                if(st!=null) st.close();
            }
            return str.toString();

        }catch(SQLException ex){
            throw ex;
        }
    }

    /**
     * Lädt das formatierte Log zu einer Frage.
     * @param con Datenbankverbindung
     * @param operatorId Mitarbeiter
     * @param questionId Frage
     * @return Log als Text
     * @throws SQLException Datenbankfehler
     */
    public String loadLog(Connection con, int operatorId, int questionId) throws SQLException{
        StringBuffer str = new StringBuffer();
        PreparedStatement st = null;
        ResultSet rs = null;
        try{
            // Same line format as loadAllLog, but for a question's log rows via ssqlLoadLog, and
            // with the eMail label as the prefix.
            st = con.prepareStatement(ssqlLoadLog.toString());
            st.setInt(1, questionId);
            rs = st.executeQuery();

            SimpleDateFormat sdf = null;
            try{
                sdf = new SimpleDateFormat( Global.getLogDateFormat(), Locale.getDefault());
            }catch(Exception ex){
                sdf = new SimpleDateFormat ("EEE d. MMM  yyyy, HH:mm ", Locale.getDefault());
            }

            while(rs.next()){
                String param = UTFCodec.decode( rs.getString("parameter"));
                if(param == null){
                    param = "";
                }else if( param.trim().length() >0){
                    param = " - <"+param+">";
                }
                long zeit = rs.getLong("zeit");
                String aktion = UTFCodec.decode(rs.getString("aktionname"));
                String name = UTFCodec.decode(rs.getString("mitarbeitername"));

                str.append( bundleLogTable.get("eMail") ).append( " ");
                str.append( bundleLogTable.get(aktion) );
                str.append( " (" );
                str.append(name).append(", ").append(sdf.format( new Timestamp(zeit))) ;
                str.append(param).append(")");
                str.append("\n");
            }

        }finally{
            if(rs!=null) rs.close();
            if(st!=null) st.close();
        }
        return str.toString();
    }

    /**
     * Lädt die Logeinträge einer Frage ohne Formatierung.
     * @param con Datenbankverbindung
     * @param questionId Frage
     * @return Liste der Logeinträge
     * @throws SQLException Datenbankfehler
     */
    public List<OperatorLogRecord> loadQuestionLog(Connection con, int questionId) throws SQLException{
        List<OperatorLogRecord> frageLogs = new ArrayList<OperatorLogRecord>();
        PreparedStatement st = null;
        ResultSet rs = null;
        try{
            // Reads the same ssqlLoadLog rows as loadLog, but returns them as records with the raw
            // parameter and the stored oper value. Only the operator name is decoded.
            st = con.prepareStatement(ssqlLoadLog.toString());
            st.setInt(1, questionId);
            rs = st.executeQuery();

            while(rs.next()){
                OperatorLogRecord fl = new OperatorLogRecord();
                fl.setOperatorId(rs.getInt("mitarbeiterid"));
                fl.setQuestionId(rs.getInt("frageid"));
                fl.setAnswerId(rs.getInt("antwortid"));
                fl.setAction(rs.getInt("aktion"));
                fl.setParameter(rs.getString("parameter"));
                fl.setTime(rs.getLong("zeit"));
                fl.setOper(rs.getInt("oper"));
                fl.setOperatorName(UTFCodec.decode(rs.getString("mitarbeitername")));
                frageLogs.add(fl);
            }
        }finally{
            if(rs!=null) rs.close();
            if(st!=null) st.close();
        }
        return frageLogs;
    }


    /**
     * Wir laden die Teilprojekt Arbeitszeiten und hängen sie an das Teilprojekt an
     * @param con
     * @throws SQLException
     */
    public void loadWorkTime(Connection con, Subproject subproject) throws SQLException {
        // A null subproject returns without a query. Rows are added per day to a fresh
        // OperationalTime, which the subproject receives even when there are no rows.
        if(subproject == null)
            return;

        OperationalTime ewz = new OperationalTime();

        String sql = "SELECT * FROM arbeitzeiten WHERE teilprojektid=? ";

        PreparedStatement st = null;
        ResultSet rs = null;
        try {
            st = con.prepareStatement(sql);
            st.setInt(1, subproject.getId());

            rs = st.executeQuery();

            while (rs.next()) {
                OperationalTime.EscalationTime e = new OperationalTime.EscalationTime();
                e.setSubprojectId(rs.getInt("teilprojektid"));
                e.setDay(rs.getInt("tag"));
                e.setMinTime(rs.getLong("mintime"));
                e.setMaxTime(rs.getLong("maxtime"));
                ewz.putDay(e);
            }
        } finally {
            DbUtils.closeQuietly(rs);
            DbUtils.closeQuietly(st);            
        }

        // Replaces whatever escalation times the subproject held before.
        subproject.setEscalationWeekTimes(ewz);
    }

    public void loadWorkTime(Connection con, int opId, LinkedHashMap<Integer, OperationalTime> workTime) throws SQLException {
        // Loads the work times of every subproject the operator is responsible for, ordered by
        // subproject and day.
        String sql = "select az.teilprojektid, az.tag, az.mintime, az.maxtime  from arbeitzeiten az INNER JOIN zustaendigkeit z ON   az.teilprojektid = z.teilprojektid where z.mitarbeiterid=? ORDER BY 1, 2";

        PreparedStatement st = null;
        ResultSet rs = null;
        try {
            st = con.prepareStatement(sql);
            st.setInt(1, opId);

            rs = st.executeQuery();

            while (rs.next()) {
                OperationalTime.EscalationTime e = new OperationalTime.EscalationTime();
                e.setSubprojectId(rs.getInt("teilprojektid"));
                e.setDay(rs.getInt("tag"));
                e.setMinTime(rs.getLong("mintime"));
                e.setMaxTime(rs.getLong("maxtime"));

                // Only OperationalTime entries already in the map are filled, keyed by subproject
                // id. Rows for subprojects missing from the map are dropped, so the caller must
                // create one entry per subproject it wants.
                if (workTime.get(e.getSubprojectId()) != null) {
                    workTime.get(e.getSubprojectId()).putDay(e);
                }
            }
        } finally {
            if (rs != null) {
                rs.close();
            }
            if (st != null) {
                st.close();
            }
        }
    }

    public void deleteWorkTime(Connection con, int subprojectId) throws SQLException {
        String sql = "delete from arbeitzeiten where teilprojektid=? ";
        
        PreparedStatement st = null;
        try {
            // Removes every work time row of one subproject.
            st = con.prepareStatement(sql);
            st.setInt(1, subprojectId);
            st.executeUpdate();
        } finally {
            if (st != null) {
                st.close();
            }
        }
    }


    /**
     * Führt ein Select-Statement aus und liefert die IDs der ersten Spalte.
     * @param con Datenbankverbindung
     * @param statementString Statement
     * @return Liste der IDs ohne Duplikate
     * @throws SQLException Datenbankfehler
     */
    private List<Integer> selectIDsAnythingWithIdsSqlIn(Connection con, String statementString) throws SQLException {
        // A statement ending in WHERE has no condition, so an immutable empty list is returned
        // without running a query.
        if (statementString.toLowerCase().trim().endsWith("where")) {
            return Collections.EMPTY_LIST;
        }
        List<Integer> retVal = new ArrayList<Integer>();
        Set<Integer> hset = new HashSet<Integer>();

        PreparedStatement st = null;
        ResultSet rs = null;

        st = con.prepareStatement(statementString);

        try {
            rs = st.executeQuery();
            while (rs.next()) {
                // Duplicates are dropped while the first-seen order is kept: rows 7, 3, 7, 5 give
                // [7, 3, 5].
                Integer id = rs.getInt(1);

                //nur hinzufügen, wenn nicht schon vorhanden:
                if (!hset.contains(id)) {
                    hset.add(id);
                    retVal.add(id);
                }
            }
        } finally {
            DbUtils.closeQuietly(rs);
            DbUtils.closeQuietly(st);
        }


        return retVal;
    }


    /**
     * Führt ein Select-Statement für eine Menge von IDs aus.
     * @param con Datenbankverbindung
     * @param statementString Statement
     * @param ids IDs, bei null wird das Statement direkt ausgeführt
     * @return Liste der IDs ohne Duplikate
     * @throws SQLException Datenbankfehler
     */
    public List<Integer> selectIDsAnythingWithIds(Connection con, String statementString, List<Integer> ids) throws SQLException {

        // With null ids the statement runs as it is. Otherwise ids are spliced in at the last '@'
        // in chunks of 1000.
        if (ids == null) {
            return selectIDsAnythingWithIdsSqlIn(con, statementString);
        }


        final int MAX = 1000;
        int[] tmpArray = new int[MAX];
        int count = 0;
        List<Integer> retVal = new ArrayList<Integer>();
        // The set is shared across all chunks, so an id already returned by an earlier chunk is
        // not added again.
        Set<Integer> hset = new HashSet<Integer>();
        for (int i : ids) {
            tmpArray[count] = i;
            count++;
            if (count % MAX == 0) {
                retVal.addAll(selectIDsAnythingWithIds(con, statementString, tmpArray, MAX, hset));
                count = 0;
            }
        }
        // The final partial chunk. With a count of 0 the helper runs nothing and returns an empty
        // list.
        retVal.addAll(selectIDsAnythingWithIds(con, statementString, tmpArray, count, hset));

        return retVal;
    }


    /**
     * Setzt die IDs an der Position '@' in das Select-Statement ein und führt es aus.
     * @param con Datenbankverbindung
     * @param statementString Statement
     * @param ids IDs
     * @param used Anzahl der verwendeten IDs
     * @param hset bereits gefundene IDs
     * @return Liste der neu gefundenen IDs
     * @throws SQLException Datenbankfehler
     */
    private List<Integer> selectIDsAnythingWithIds(Connection con, String statementString, int[] ids, int used, Set<Integer> hset) throws SQLException {



        // Same splicing as the int[] deleteAnythingWithIds, but it reads the first column and
        // records each new id in the caller's hset.
        List<Integer> retVal = new ArrayList<Integer>();


        PreparedStatement st = null;
        ResultSet rs = null;

        StringBuffer statementText = new StringBuffer(statementString);
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < used; i++) {
            sb.append(',');
            sb.append(ids[i]);
        }
        if (sb.length() > 0) {
            sb.deleteCharAt(0);
            int pos = statementText.length() - 1;
            while (pos >= 0 && statementText.charAt(pos) != '@') {
                pos--;
            }

            if (pos < 0) {
                throw new SQLException("Einf\u00fcgeposition im Statement nicht vorhanden!");
            }
            statementText.deleteCharAt(pos);
            statementText.insert(pos, sb.toString());

            st = con.prepareStatement(statementText.toString());
            try {
                rs = st.executeQuery();
                while (rs.next()) {
                    Integer id = rs.getInt(1);
                    //nur hinzufügen, wenn nicht schon vorhanden:
                    if (!hset.contains(id)) {
                        hset.add(id);
                        retVal.add(id);
                    }
                }
            } finally {
                DbUtils.closeQuietly(rs);
                DbUtils.closeQuietly(st);
            }


        }

        return retVal;
    }


    /**
     * Erweitert die Bedingung um eine CONTAINS-Suche für MSSQL bzw. Oracle-Volltext,
     * sonst wird likeSettings verwendet.
     * @param sql
     * @param table Tabellenname
     * @param column Spaltenname
     * @param text Text
     * @return sql erweiterte Bedingung
     */
    public String likeSettingsC(String sql, String table, String column, String text, boolean isClob,boolean fullTextSearch ){
        

          // Without one of the CONTAINS-capable modes the plain like builder produces the
          // condition.
          if(!Global.isMssql2005Contains()&&!Global.isMssql2008Contains()&&!Global.isOracleFullText()){
            return likeSettings(sql, table, column, text, isClob,fullTextSearch);
        }
        String temp = "";
        // Blank or "*" text adds no condition, but insertStringFromWhere still inserts the empty
        // fragment padded with spaces.
        if(text!=null&&!text.trim().isEmpty()&&!text.trim().equals("*")){
            try {
                // For MSSQL the wildcard-converted, encoded text goes through tosql. For Oracle
                // full text, single quotes are doubled and the text is passed to modifyString, and
                // the CONTAINS score must be above 0.
                if( !Global.isOracleFullText() )
                    temp = " CONTAINS("+table+"."+column+", "+ tosql(UTFCodec.encode(setWildCardsC(text, true)))+") AND ";
                else
                    temp = " CONTAINS("+table+"."+column+", "+ modifyString(UTFCodec.encode(setWildCards(text, true)).replace("'", "''"))+") > 0 AND ";
            } catch (SQLException e) {
                // A failure from tosql is logged and the fragment stays empty, so the sql comes
                // back with no search condition.
                Log.exception(e);
            }
        } else {
            temp = "";
        }
        // The fragment ends in AND, so it sits in front of whatever condition already followed
        // WHERE.
        sql =  insertStringFromWhere(sql, temp);
        return sql;
    }


    public void likeSettingsPst(String tableName, String column, String text, boolean isClob, boolean fullTextSearch,
                                ComplexConditionBuilder builder) {
        // Parameterized variant: instead of editing SQL text, it adds one condition with a bound
        // value to the builder. Null, blank or "*" adds nothing.
        if(text == null || text.trim().isEmpty() || text.trim().equals("*")) {
            return;
        }

        // Oracle full text is checked before the MSSQL modes.
        if( Global.isOracleFullText() ) {
            // quoteForOracleContains escapes each character and turns ? and * into Oracle
            // wildcards. For example abc becomes %\a\b\c%.
            String searchText = quoteForOracleContains( UTFCodec.encode(text) );
            builder.add("CONTAINS(" + tableName + "." + column + ", ?) > 0",
                        ParameterSetterFactory.create(searchText));
        } else if(Global.isMssql2005Contains() || Global.isMssql2008Contains()) {
            // The MSSQL path passes the wildcard-converted, encoded text as the parameter, without
            // the surrounding quotes that likeSettingsC adds through tosql.
            String searchText = UTFCodec.encode( setWildCardsC(text, true) );
            builder.add("CONTAINS(" + tableName + "." + column + ", ?)",
                        ParameterSetterFactory.create(searchText));
        } else {
            // Neither CONTAINS mode is on, so the like-based condition is added instead.
            likeSettingPst(tableName, column, text, isClob, fullTextSearch, builder);
        }
    }

    /**
     * Erweitert die Bedingung um eine like-Suche; bei Oracle 8 mit Clob wird dbms_lob.instr verwendet.
     * @param sql
     * @param table Tabellenname
     * @param column Spaltenname
     * @param text Text
     * @return sql erweiterte Bedingung
     */
     public String likeSettings(String sql, String table, String column, String text, boolean isClob,boolean fullTextSearch ){
        // Null, blank and "*" are turned into %, which the next check treats as no restriction,
        // and the sql is returned unchanged.
        if(text == null||text.trim().equals("")||text.trim().equals("*")){
            text = "%" ;
        }
        if(text.equals("%")){
            // Ohne vorgegebenen Wert ergibt eine Bedingung mit like keine
            // Einschränkung, daher kann sie entfallen.
            return sql;
        }
        // Single quotes are replaced by spaces because the value is pasted into a quoted SQL
        // literal: it's becomes it s.
        if(text!=null && text.indexOf("'")>=0){
            text = text.replace('\'', ' ');
        }

        String temp;
        // Oracle CLOB columns: on Oracle 8 the match uses dbms_lob.instr on the encoded text
        // without wildcards, otherwise like with setWildCards. Case-insensitive mode wraps both
        // sides in UPPER.
        if( MXProperties.isOracle() && isClob ){
            if( Global.isCaseInsensitive() ){
                if( Global.isOracle8() ){// dbms_lob.instr
                    temp = " dbms_lob.instr(UPPER("+table+"."+column+"),"+" UPPER('"+UTFCodec.encode(text)+"')) > 0 and ";
                }else{
                    temp = " UPPER("+table+"."+column+") like UPPER('"+UTFCodec.encode(setWildCards(text, fullTextSearch))+"') and ";
                }
            } else{
                if(Global.isOracle8()){
                    temp = " dbms_lob.instr("+table+"."+column+", '"+ UTFCodec.encode(text) +"') > 0 and ";
                } else{
                    temp = " "+table+"."+column+" like '"+UTFCodec.encode(setWildCards(text, fullTextSearch))+"' and ";
                }
            }
        }else{
            // For non-CLOB columns, case-insensitive Oracle upper-cases both sides. Other
            // databases compare as stored, except for the kunde name columns.
            if( MXProperties.isOracle() && Global.isCaseInsensitive() ){
                // kunde.vorname and kunde.name are compared upper-cased whatever the database or
                // case setting.
                if (table.equals("kunde") && (column.equals("vorname") || column.equals("name"))) {
                    temp = " upper("+table+"."+column+") like UPPER('"+UTFCodec.encode(setWildCards(text, fullTextSearch))+"') and ";
                } else {
                    temp = " UPPER("+table+"."+column+") like UPPER('"+UTFCodec.encode(setWildCards(text, fullTextSearch))+"') and ";
                }
            }else{
                if (table.equals("kunde") && (column.equals("vorname") || column.equals("name"))) {
                    temp = " upper("+table+"."+column+") like UPPER('"+UTFCodec.encode(setWildCards(text, fullTextSearch))+"') and ";
                } else {
                    temp = " "+table+"."+column+" like '"+UTFCodec.encode(setWildCards(text, fullTextSearch))+"' and ";
                }
            }
        }
        // The fragment ends in "and" so it can be placed directly after WHERE and before the
        // existing condition.
        sql =  insertStringFromWhere(sql, temp);
        return sql;
    }

    private void likeSettingPst(String tableName, String column, String text, boolean isClob, boolean fullTextSearch,
                                ComplexConditionBuilder builder) {
        // Null, blank and "*" add no condition. A text of exactly % returns just below.
        if(text == null || text.trim().equals("") || text.trim().equals("*")) {
            return;
        }
        if(text.equals("%")){
            // Ohne vorgegebenen Wert ergibt eine Bedingung mit like keine
            // Einschränkung, daher kann sie entfallen.
            return;
        }
        // Quotes are still replaced by spaces on this path, even though the value is bound, so
        // results match those of likeSettings.
        if(text!=null && text.indexOf("'")>=0){
            text = text.replace('\'', ' ');
        }

        String tableColumn = tableName + "." + column;
        // The bound value is the wildcard-converted, encoded text.
        String content = UTFCodec.encode(setWildCards(text, fullTextSearch));
        String temp;
        // The kunde name columns are checked first and are upper-cased on every database. Other
        // columns are upper-cased only for case-insensitive Oracle, and unlike likeSettings there
        // is no CLOB handling.
        if (tableName.equals("kunde") && (column.equals("vorname") || column.equals("name"))) {
            temp = "upper("+tableColumn+") like UPPER(?)";
        } else if( MXProperties.isOracle() && Global.isCaseInsensitive() ){
            temp = "UPPER("+tableColumn+") like UPPER(?)";
        } else {
            temp = tableColumn+" like ?";
        }
        builder.add(temp, ParameterSetterFactory.create(content));

    }



    /**
     * Fügt temp direkt nach dem ersten WHERE ein, ohne WHERE am Ende an.
     * @param sql
     * @param temp
     * @return erweitertes sql
     */
    public String insertStringFromWhere (String sql, String temp){
        // Finds the first occurrence of the letters where, in any case, including inside a longer
        // word. Example: "select id from kunde where x=1" with temp "a like 'b' and" becomes
        // "select id from kunde where a like 'b' and  x=1".
        int index = sql.toLowerCase().indexOf("where");

        // An index of 0, for sql that starts with where, is treated like no match, and temp is
        // appended at the end.
        if(index>0){
            sql = sql.substring(0, index+5)+" "+temp+" "+sql.substring(index+5);
        }else{
            sql = sql + " "+temp+" " ;
        }
        return sql;
    }


    /**
     * Fügt temp direkt vor dem ersten WHERE ein, ohne WHERE am Ende an.
     * @param sql
     * @param temp
     * @return erweitertes sql
     */
    public String insertStringBeforeWhere (String sql, String temp) {
        // Same search as insertStringFromWhere, but temp is placed before the word: "select id
        // from kunde where x=1" with temp "k" gives "select id from kunde  k where x=1".
        int index = sql.toLowerCase().indexOf("where");
        if(index>0){
            sql = sql.substring(0, index)+" "+temp+" "+sql.substring(index);
        }else{
            sql = sql + " "+temp+" " ;
        }
        return sql;
    }


    /**
     * Liefert sql unverändert zurück; temp wird nicht eingefügt.
     * @param sql
     * @param temp
     * @return sql
     */
    public String insertStringFromSelect (String sql, String temp){
        // Returns sql as it was passed in, so the hint builders below return their input
        // unchanged.
        return sql;
    }

    /**
     * Baut einen INDEX-Hint und übergibt ihn an insertStringFromSelect.
     * @param sql
     * @param table
     * @param index
     * @return sql
     */
    public String insertIndexString (String sql, String table, String index){
        // The hint is built from the table name and handed on. Because insertStringFromSelect
        // returns its input, the result equals sql and the call only adds a debug log line.
        String temp = " /*+ INDEX("+table+" )*/ ";
        sql = insertStringFromSelect(sql, temp);
        Log.debug("sql:"+sql);
        return sql;

    }


    /**
     * Übergibt den FIRST_ROWS-Hint an insertStringFromSelect.
     * @param sql
     * @return sql
     */
    public String insert_FIRST_ROWS_String (String sql){
        // As with insertIndexString, the returned string equals the input.
        String temp = " /*+ FIRST_ROWS*/ ";
        sql = insertStringFromSelect(sql, temp);
        Log.debug("sql:"+sql);
        return sql;

    }

    /**
     * Übergibt den ALL_ROWS-Hint an insertStringFromSelect.
     * @param sql
     * @return sql
     */
    public String insert_ALL_ROWS_String (String sql){
        // As with insertIndexString, the returned string equals the input.
        String temp = " /*+ ALL_ROWS*/ ";
        sql = insertStringFromSelect(sql, temp);
        Log.debug("sql:"+sql);
        return sql;

    }

     /**
     * Startet eine Zeitmessung zum Debuggen.
     */
    public void startTimer(){
        // Pushes the start time. The indentation logged before "{" grows with the nesting depth.
        long start = System.currentTimeMillis();
        times.add(new Long(start));
        printTab(times.size());
        Log.debug("{");
    }

    /**
     * Beendet die zuletzt gestartete Zeitmessung und gibt die Dauer aus.
     * @param text
     */
    public void stopTimer(String text){
        if(times.isEmpty()){
            return;
        }
        // Takes the most recent start, logs the indentation for the current depth, and then
        // removes that entry.
        Long start = times.lastElement();

        int size = times.size();
        printTab(size) ;
        // remove(Object) drops the first element equal to the value, which is the last one unless
        // two timers share the same start millisecond.
        times.remove(start)  ;

        long stop = System.currentTimeMillis();

        // Example: 125500 ms gives 500 ms, 5 s and 2 min, logged as 2:5:500. Whole hours are
        // dropped by the % 60.
        long differenz = (stop-start);
        long milis = (differenz%1000);
        long second = (differenz/1000)%60;
        long minute = (differenz/1000/60)%60;


        // The caller's text goes to standard output, not to the log.
        System.out.print(text);

        Log.debug(" Dauer "+minute+":"+second+":"+milis);

        printTab(size);
        Log.debug("}");
        // A blank debug line marks the end of the outermost timer.
        if(times.isEmpty())
            Log.debug("");
    }

    /**
     * Gibt die Einrückung für die Zeitmessung aus.
     * @param size
     */
    private void printTab(int size) {
        // Logs one debug entry of two spaces per level rather than a single indented line.
        for (int i = 0; i < size; i++) {
            Log.debug("  ");
        }
    }



    /**
     * Die Methode liest das Objekt aus der result.
     * @param rs
     * @return Zuständigkeit in Prozent
     * @throws SQLException
     */
    ResponsibilityPercent createResponsibilityPercent(ResultSet rs) throws SQLException{
        // Reads the subproject id and the percentage. The catch only rethrows.
        ResponsibilityPercent zustpr = null;
        try{
            zustpr = new ResponsibilityPercent();
            zustpr.setSubprojectId(rs.getInt("teilprojektid"));
            zustpr.setPercent(rs.getInt("prozent"));

            return zustpr;
        }catch(SQLException ex){
            throw ex;
        }
    }

    /**
     * Erstellt die Archiveinstellungen eines Projekts aus der result.
     * @param con Datenbankverbindung
     * @param rs
     * @param projectId Projekt
     * @return Archiveinstellungen
     * @throws SQLException
     */
    public ProjectArchiveSetting createProjectArchiveSettings(Connection con, ResultSet rs, int projectId) throws SQLException {
        // Without a row, the setting keeps only the project id given to the constructor. With a
        // row, projektid from the row overwrites it.
        ProjectArchiveSetting pa = new ProjectArchiveSetting(projectId);
        if( rs != null ){
            pa.setId(rs.getInt("id"));
            pa.setProjectId(rs.getInt("projektid"));
            // The aktiv column selects the archive target: 1 means file system, 2 means internal,
            // and any value above 0 counts as active. For example, 2 gives active and internal but
            // not file system.
            int activFlag = rs.getInt("aktiv");
            pa.setActive(activFlag > 0);
            pa.setFileSystemActive(activFlag == 1);
            pa.setInternalActive(activFlag == 2);
            Log.debug("Aktiv-Flag: "+activFlag);
            pa.setMinAge(rs.getInt("minalter"));
            pa.setLastRun(rs.getLong("lastrun"));
            pa.setBasePath(rs.getString("basepath"));
            // The changed marker is cleared before chrontime is set, so it reflects the state once
            // the fields above are filled.
            pa.setChanged(false);
            pa.setChronTimeMinutes(rs.getInt("chrontime"));
       }
       return pa;
    }

    @Deprecated
    public List<LogEntry> loadLogAsList(Connection con, int operatorId, int questionId) throws SQLException {
        // The property performance.loadlog set to "0" selects the older two-query loader. The
        // default "1" selects the single-query one.
        if ("0".equals(Global.getProperty("performance.loadlog", "1"))) {
            return loadLogAsListOld(con, operatorId, questionId);
        }
        return loadLogAsListNew(con, operatorId, questionId);
    }

    /**
     * Lädt die Logeinträge einer Frage ohne Formatierung.
     * @param con Datenbankverbindung
     * @param operatorId Mitarbeiter
     * @param questionId Frage
     * @return sortierte Liste der Logeinträge
     * @throws SQLException Datenbankfehler
     */
    protected List<LogEntry> loadLogAsListOld(Connection con, int operatorId, int questionId) throws SQLException{
        List<LogEntry> list = new ArrayList<LogEntry>();
        try{
            PreparedStatement st = null;
            ResultSet rs = null;
            // Builds an id-to-name table of all operators before reading the log.
            Hashtable maNames = new Hashtable();
            try{
                st = con.prepareStatement("select id, name from mitarbeiter");

                rs = st.executeQuery();

                while(rs.next()){
                    maNames.put( new Integer(rs.getInt("id")), UTFCodec.decode(rs.getString("name")) );
                }
                // Services.getServices() is merged in afterwards, so its entries replace operator
                // names that share the same key.
                maNames.putAll( Services.getServices() );
                rs.close();
                st.close();

                st = con.prepareStatement(ssqlLoadLogSimple.toString());
                st.setInt(1, questionId);
                rs = st.executeQuery();
                while(rs.next()){
                    String param = UTFCodec.decode( rs.getString("parameter"));
                    if(param == null){
                        param = "";
                    }
                    long zeit = rs.getLong("zeit");
                    int antwortid= rs.getInt("antwortid");
                    int aktion= rs.getInt("aktion");
                    int mitarbeiter= rs.getInt("mitarbeiterid");
                    // Rows whose operator id is not in the table get the name ---.
                    String name= "---";
                    if( maNames.containsKey( new Integer(mitarbeiter) )){
                        name = (String)maNames.get( new Integer(mitarbeiter));
                    }

                    boolean operator = rs.getInt("oper") == 0?false:true;

                    LogEntry le = new LogEntry();
                    le.setAction(aktion);
                    le.setAnswerId(antwortid);
                    le.setQuestionId(questionId);
                    le.setOperatorId(mitarbeiter);
                    le.setOperatorName(name);
                    le.setOperator(operator);
                    le.setParameter(param);
                    le.setTime(zeit);

                    list.add(le);
                }
            }finally{
                if(rs!=null) rs.close();
                if(st!=null) st.close();
            }

        }catch(SQLException ex){
            throw ex;
        }
        // Entries are sorted by LogEntry's natural order after loading, so the query order does
        // not matter.
        Collections.sort(list);
        return list;
    }

    protected List<LogEntry> loadLogAsListNew(Connection con, int operatorId, int questionId) throws SQLException {
        List<LogEntry> list = new ArrayList<LogEntry>();
        try {
            PreparedStatement st = null;
            ResultSet rs = null;
            try {
                // Takes the operator name from the query's mitarbeitername column instead of a
                // prebuilt table.
                st = con.prepareStatement(ssqlLoadLogSimpleNew.toString());
                st.setInt(1, questionId);
                rs = st.executeQuery();
                while (rs.next()) {
                    String param = UTFCodec.decode(rs.getString("parameter"));
                    if (param == null) {
                        param = "";
                    }
                    long zeit = rs.getLong("zeit");
                    int antwortid = rs.getInt("antwortid");
                    int aktion = rs.getInt("aktion");
                    int mitarbeiter = rs.getInt("mitarbeiterid");
                    String name = UTFCodec.decode(rs.getString("mitarbeitername"));

                    boolean operator = rs.getInt("oper") == 0 ? false : true;

                    LogEntry le = new LogEntry();
                    le.setAction(aktion);
                    le.setAnswerId(antwortid);
                    le.setQuestionId(questionId);
                    le.setOperatorId(mitarbeiter);
                    le.setOperatorName(name);
                    le.setOperator(operator);
                    le.setParameter(param);
                    le.setTime(zeit);

                    list.add(le);
                }
            } finally {
                if (rs != null) {
                    rs.close();
                }
                if (st != null) {
                    st.close();
                }
            }

        } catch (SQLException ex) {
            throw ex;
        }
        Collections.sort(list);
        return list;
    }

    public boolean deleteViewFilter(PreparedStatement st, ResultSet rs, Connection con, List<Integer> vqIDs) throws SQLException {

        // Removes the filters first, then the references to them, then the responsibility links,
        // each by view filter id.
        String statementText = "DELETE FROM viewfilter WHERE" + SqlInBuilder.makeSQLInFromList("id", vqIDs, true);
        deleteAnythingWithIds(con, statementText, null);
        statementText = "DELETE FROM viewfilterref WHERE" + SqlInBuilder.makeSQLInFromList("vfid", vqIDs, true);
        deleteAnythingWithIds(con, statementText, null);
        statementText = "DELETE FROM filterzustaendigkeit WHERE" + SqlInBuilder.makeSQLInFromList("viewfilterid", vqIDs, true);
        deleteAnythingWithIds(con, statementText, null);

        // Returns true regardless of what the three statements reported.
        return true;
    }

    /**
     * Backslash-escapes underscore and hyphen, so a_b-c becomes a\_b\-c. Under Oracle full text
     * the result is then wrapped in single quotes to form a literal.
     */
    public static String modifyString(String str) {
        // Damit wir in der Suchfunktion das sauber in der Oracle Volltextsuche unterbringen..
        // muss hier noch die Spezialzeichen von oracle Escaped werden..
        String result = str.replaceAll("_", "\\\\_").replaceAll("-", "\\\\-");

        Log.debug("modify String: " + str + "->" + result);
        // Only the Oracle full-text mode adds the quotes, so other callers get the bare escaped
        // text.
        if (Global.isOracleFullText()) {
            result = insertApostrophes(result);
        }
        return result;
    }

    /**
     * Setzt den String in Apostrophe.
     * @param str
     * @return
     */
    public static String insertApostrophes(String str) {
        // No escaping is done here. Quotes inside str must already be doubled, as likeSettingsC
        // does before calling modifyString.
        return "\'" + str + "\'";

    }



    /**
     * Liefert das Statement zum Laden der Loginformationen einer Frage.
     * @return Statement
     */
    @Deprecated
    public MXString getSsqlLoadLog() {
        return ssqlLoadLog;
    }

    /**
     * Diese Methode besorgt die Daten aus einen StringTokenizer.
     * @param str String
     * @return String mit Zeichen ,
     */
    public String getStringFromTokenizer(String str){
        // Each comma-separated token is trimmed and parsed as an int, so " 3, 05 ,7" gives
        // "3,5,7".
        String result = "";
        boolean firstToken = true;
        // StringTokenizer treats consecutive commas as one separator, so empty entries are
        // skipped.
        StringTokenizer tokenizer = new StringTokenizer(str, ",");
        while(tokenizer.hasMoreTokens()){
            if (firstToken){
                firstToken = false;
            }else{
                result+=",";
            }
            String id = tokenizer.nextToken();
            id = id.trim();
            // A non-numeric token throws NumberFormatException. parseInt also normalises leading
            // zeros.
            result+=Integer.parseInt(id);
        }
        return result;
    }

    /**
     * Linear scan comparing ids only. An empty list gives false.
     */
    public boolean isIdInList(IInfo obj, List<? extends IInfo> list) throws SQLException {
        for (IInfo info : list) {
            if (obj.getId() == info.getId()) {
                return true;
            }
        }
        return false;
    }


    /**
     * Leert die Server-Caches und stößt das Neuladen der Dienste an.
     */
    public void flushCache(){
        // Clears the static caches of the project, single-mode, subproject and rule servers and
        // the rule class cache. It then flushes the registered IControl caches and finally starts
        // the asynchronous endpoint refresh.
        ServerProject.flushCacheInternal();
        ServerSingleMode.flushCacheInternal();
        ServerSubproject.flushCacheInternal();
        ServerRule.flushCacheInternal();
        RuleInvoker.flushClassCache();
        flushCaches();
        // Runs last, after all local caches are empty, and returns without waiting for the remote
        // endpoints.
        refreshDemons();

    }

    private void flushCaches() {

        // Each registered control flushes its own cache, in registration order.
        for (IControl control: controlling) {
            control.flushCache();
        }
    }

    public void addControl(IControl control) {
        // contains uses equals, so an object equal to one already registered is not added again.
        if(!controlling.contains(control))
            controlling.add(control);
    }


    /**
     * Verbindet sich mit dem Email- und Eskalationsdemon und ruft deren refresh auf
     */
    public void refreshDemons() {
        // Runs only when the Repository holds an object named server. The work happens on a new
        // thread, so the caller never waits for sockets.
        if( Repository.hasObject("server") ){
            new Thread( new Runnable(){
                @SuppressWarnings("unused")
                @Override
                public void run() {

                    try {
                        // Each of the three fixed endpoints reads its port and host from
                        // properties, with default ports 17121, 17122 and 17123 on HOST_EMAIL. A
                        // failure on one endpoint is only logged and the next is still tried.
                        int email_demon_port = Integer.parseInt(Global.getProperty("port.emailreset", String.valueOf(17121)));
                        String email_demon_host = Global.getProperty("host.emailreset", String.valueOf(HOST_EMAIL));
                        readRemoteLogger(email_demon_host, email_demon_port);
                    } catch (Exception e) {
                        // Any failure, including a port property that is not a number, is reduced
                        // to a debug message naming the endpoint.
                        unavailable("email");
                    }

                    try {
                        int escalation_demon_port = Integer.parseInt(Global.getProperty("port.escalationreset", String.valueOf(17122)));
                        String escalation_demon_host = Global.getProperty("host.escalationreset", String.valueOf(HOST_EMAIL));
                        readRemoteLogger(escalation_demon_host, escalation_demon_port);
                    } catch (Exception e) {
                        unavailable("escalation");
                    }

                    try {
                        int outbound_demon_port = Integer.parseInt(Global.getProperty("port.outboundreset", String.valueOf(17123)));
                        String outbound_demon_host = Global.getProperty("host.outboundreset", String.valueOf(HOST_EMAIL));
                        readRemoteLogger(outbound_demon_host, outbound_demon_port);
                    } catch (Exception e) {
                        unavailable("outbound");
                    }

                    // Up to ten extra endpoints come from host.reset.0 to host.reset.9 and the
                    // matching port properties. The value "0" for either means the slot is unset.
                    for (int i = 0; i < 10; i++) {
                        String host = Global.getProperty("host.reset." + i, "0");
                        String port = Global.getProperty("port.reset."  + i, "0");
                        if(!host.equals("0") && !port.equals("0")){
                            try {
                                int portInt;
                                try {
                                    portInt = Integer.parseInt(port);
                                    // A port outside 0 to 65535 or one that is not a number skips
                                    // that slot with a debug log instead of trying to connect.
                                    if(portInt < 0 || portInt >65535){
                                        throw new IllegalArgumentException("Portnumber not valid." +
                                                " Must in range 0 to 65535");
                                    }
                                }catch (NumberFormatException ex){
                                    Log.debug("Port not specified as Number");
                                    continue;
                                }catch (IllegalArgumentException ex){
                                    Log.debug("Portnumber not valid.");
                                    continue;
                                }
                                readRemoteLogger(host, portInt);
                            } catch (Exception e) {
                                unavailable(host + ","+ port);
                            }
                        }
                    }
                }

                private void readRemoteLogger(String host, int portInt) throws UnknownHostException, IOException {
                    // Opens a plain TCP connection to the endpoint. Connection errors propagate to
                    // the caller's catch.
                    Socket s = new Socket( host, portInt);
                    try {
                        InputStream inputStream = s.getInputStream();
                        // Reads byte by byte until a newline or end of stream, so the call returns
                        // once the peer has sent one line or closed the connection. The socket is
                        // closed in every case.
                        int read = inputStream.read();
                        // bis zum Zeilenende oder Verbindungsende lesen
                        while(read != '\n' && read != -1){
                            read = inputStream.read();
                        }
                    } finally {
                        s.close();
                    }
                    return;
                }
            }).start();
        }
    }

    private void unavailable(String service) {
        // Logs at debug level only, so an unreachable endpoint never interrupts a cache flush.
        Log.debug("The service <" + service + "> is not avalaible at the moment!");
    }


    public MetaInformationInt createMetaInformation(Connection con, ResultSet rs) throws Exception{
        int id = rs.getInt("id");
        String typ = rs.getString("typ");
        int emailId = rs.getInt("emailid");
        String key = rs.getString("name");
        String value = rs.getString("value");
        int projectId = rs.getInt("projectid");
        // A project id of 0 is derived from the email. That lookup throws IllegalArgumentException
        // when the email belongs to no question or answer.
        if (projectId == 0)  {
            projectId = getProjectForEmailId(con, emailId);
        }
        // The blob content is read through the configured handler, with the project id, the row id
        // and a fixed tag.
        byte[] content = BlobHandlerFactory.getBlobHandler().readBlob(rs, "content", projectId, id, "mfi");
        int parentId = rs.getInt("parentid");
        long geloeschtam = rs.getLong("geloeschtam");
        // The concrete class comes from MetaInformationFactory, chosen by the typ column.
        MetaInformationInt result = MetaInformationFactory.createMetaInformation(typ);
        result.setId(id);
        result.setType(typ);
        result.setEmailId(emailId);
        result.setKey(key);
        result.setValue(value);
        result.setBinaryContent(content);
        result.setParentId(parentId);
        result.setDeletedAt(geloeschtam);
        return result;
    }


     public Campaign createKampagne(ResultSet rs) throws SQLException {
        Campaign k = new Campaign();
        try{
            // Reads by column position (id, name, date), so the query must select them in that
            // order. Failures other than SQLException are logged and produce null.
            k.setId(rs.getLong(1));
            k.setName(UTFCodec.decode(rs.getString(2)));
            k.setDate(rs.getLong(3));
            return k;
        } catch (SQLException ex) {
            throw ex;
        }catch (Exception e) {
            Log.exception(e,true);
        }
        return null;
    }

     public CampaignEvent createCampaignResult(ResultSet rs) throws SQLException {
        CampaignEvent ke = new CampaignEvent();

        try{
            ke.setName(UTFCodec.decode(rs.getString(1)));
            ke.setParameter1(UTFCodec.decode(rs.getString(2)));
            ke.setParameter2(UTFCodec.decode(rs.getString(3)));
            // Each result starts with a count of 1. Columns are read by position: name, then two
            // parameters.
            ke.setCount(1L);
            return ke;
        } catch (SQLException ex) {
            throw ex;
        }catch (Exception e) {
            Log.exception(e,true);
        }
        return null;
    }

     public  Category createCategory(Connection con, ResultSet rs) throws SQLException{
        Category category = new Category();
        try{
            category.setId(rs.getInt("id"));
            category.setShortDescription(UTFCodec.decode(rs.getString("kurz_bez")));
            category.setLongDescription(UTFCodec.decode(rs.getString("lang_bez")));
            category.setLockedAt(rs.getLong("gesperrtam"));
            category.setLockedBy(rs.getInt("gesperrtvon"));
            category.setDeletedAt(rs.getLong("geloeschtam"));
            category.setParentId(rs.getInt("parentid"));
            // Runs a second query for the category's meta data before returning. Failures other
            // than SQLException are logged and give null.
            addCategoryMetaInformation(con, category);
            return category;
        } catch (SQLException ex) {
            throw ex;
        }catch (Exception e) {
            Log.exception(e,true);
        }
        return null;
    }

     public void addCategoryMetaInformation( Connection con, Category category ) throws SQLException {
        // Queries kategorie_meta by category id. The index counter x only serves to bind that one
        // parameter.
        PreparedStatement stmt = con.prepareStatement("SELECT * from kategorie_meta WHERE katid=?");
        int x = 1;
        stmt.setInt(x++, category.getId());
        ResultSet rs = stmt.executeQuery();
        // When several rows exist, the last one read wins. With none, the meta fields stay unset.
        while(rs.next()){
            category.setProjectId(rs.getInt("projektid"));
            category.setWebTitle(rs.getString("webtitle"));
            category.setPublished(rs.getInt("published") == 1);
        }
        rs.close();
        stmt.close();
    }

    public ITextObject createTextObject(Connection con, ResultSet rs, boolean fullLoad) throws SQLException {
        ITextObject tb = TextObjectFactory.getTextObject();

        try{
            tb.setId(rs.getInt("id"));
            tb.setShortDescription(UTFCodec.decode(rs.getString("kurz_bez")));

            // With fullLoad false, the long texts and the deletion and lock fields are left unset.
            if(fullLoad){
                tb.setLongDescription(UTFCodec.decode(rs.getString("lang_bez")));
                tb.setSelfServiceLongDescription(UTFCodec.decode(rs.getString("selfservicelangbez")));
                tb.setDeletedAt(rs.getLong("geloeschtam"));
                tb.setLockedAt(rs.getLong("gesperrtam"));
                tb.setLockedBy(rs.getInt("gesperrtvon"));
            }


            tb.setProjectId(rs.getInt("projektid"));
            tb.setSelfService(rs.getInt("selfservice") == 1);
            tb.setSelfServiceActive(rs.getInt("selfserviceactive") == 1);
            tb.setEmailText(rs.getInt("emailtext") == 1);
            tb.setStatus(rs.getInt("status"));
            tb.setValidFrom(rs.getLong("gueltigab"));
            tb.setValidTo(rs.getLong("gueltigbis"));
            tb.setKeywords(UTFCodec.decode(rs.getString("keywords")));
            // Under HSQLDB the column is position_c, matching the switch in createCustomer.
            if(MXProperties.isHsqlDB()){
                tb.setPosition(rs.getInt("position_c"));
            }else{
                tb.setPosition(rs.getInt("position"));
            }
            
            tb.setSelfServiceShortDescription(UTFCodec.decode(rs.getString("selfservicekurzbez")));
            tb.setLanguage(rs.getInt("sprache"));
            
            return tb;
        } catch (SQLException ex) {
            // An SQLException is logged and rethrown. Other exceptions are logged and the method
            // returns null.
            Log.exception(ex);
            throw ex;
        }catch (Exception e) {
            Log.exception(e);
        }
        return null;
    }


    /**
     * Verpackt die ids in eine Liste von Klammerausdrücken wie z.B. (1,5,9) mit höchstens STMTLIMIT Einträgen je Ausdruck.
     * @param ids
     * @return
     */
    public List<String> getPreparedList(List<Integer> ids) {
        // An empty list gives an empty result rather than a "()" group.
        if(ids.isEmpty())
            return new ArrayList<String> ();
         StringBuilder subProIds = new StringBuilder();

    for(int i : ids){
        subProIds.append(i+",");
    }

        // Drops the trailing comma before the joined string is split into groups.
        subProIds.deleteCharAt(subProIds.length() -1);
        return getPreparedIdList(subProIds.toString());
    }

/**
 * Verpackt eine kommagetrennte Id-Liste in eine Liste von Klammerausdrücken mit höchstens STMTLIMIT Einträgen je Ausdruck.
 * @param subprojectId Id-Liste, Klammern werden entfernt, z.B. (1,5,9)
 * @return
 */
 static public List<String> getPreparedIdList(String subprojectId) {
        // Strips all parentheses, splits on commas and starts a new group every STMTLIMIT ids. For
        // example, 2000 ids give three strings with 950, 950 and 100 ids, and an empty string
        // yields the single group "()".
        String tmpString = subprojectId.replaceAll("\\(", "").replaceAll("\\)", "");
        List<String> subList = new ArrayList<String>();
        List<String> tmpSubProList = Arrays.asList(tmpString.split(","));

        StringBuilder tmpStringBuilder = new StringBuilder("(");
        for(int i = 0; i< tmpSubProList.size(); i++){
            // The i > 0 test keeps the first iteration from closing an empty group.
            if(i% STMTLIMIT == 0 && i>0){
                tmpStringBuilder.deleteCharAt(tmpStringBuilder.length()-1);
                tmpStringBuilder.append(")");
                subList.add(tmpStringBuilder.toString());
                tmpStringBuilder = new StringBuilder("(");
            }
            tmpStringBuilder.append(tmpSubProList.get(i)+",");
        }

        // Closes the last open group, replacing its trailing comma with ")".
        tmpStringBuilder.deleteCharAt(tmpStringBuilder.length() -1);
        tmpStringBuilder.append(")");
        subList.add(tmpStringBuilder.toString());
        return subList;
    }

    /**
     * Entfernt Duplikate aus der Liste und ordnet sie nach den IDs, z.B. Case.id.
     * @param <T>
     * @param list
     * @param desc absteigend sortieren
     * @return
     */
    public <T> List<T> orderList(List<T> list,boolean desc) {

        // Duplicates are removed through a HashSet, so equals and hashCode decide them, and the
        // input order is lost.
        ArrayList<T> tmpList = new ArrayList<T>();
        HashSet<T> hashSet = new HashSet<T>();
        hashSet.addAll(list);
        tmpList.addAll(hashSet);

        Collections.sort(tmpList, new Comparator<T>() {

            @Override
            public int compare(T o1, T o2) {
                // Ids are compared for Case, CaseInfo and SearchExternalResult, with the type
                // judged from the first element. Other types compare as equal and keep the
                // HashSet's iteration order, because the sort is stable.
                if (o1 instanceof Case) {
                    return ((Case) o1).getId() - ((Case) o2).getId();
                } else if (o1 instanceof CaseInfo) {
                    return ((CaseInfo) o1).getId() - ((CaseInfo) o2).getId();
                } else if (o1 instanceof SearchExternalResult) {
                    return ((SearchExternalResult) o1).getId() - ((SearchExternalResult) o2).getId();
                }
                return 0;
            }
        });
        // desc reverses the ascending result after sorting.
        if(desc)
            Collections.reverse(tmpList);
        return tmpList;
    }

    protected int getProjectFromAttachment(Connection con, Attachment att) throws SQLException {
        // A stored project id other than 0 is returned directly. Otherwise it is looked up through
        // the attachment's email.
        if (att.getProjectId() != 0)  {
            return att.getProjectId();
        } else {
            return getProjectForEmailId(con, att.getEmailId());
        }
    }

    protected int getProjectFromMetainformation(Connection con, MetaInformationInt meta)
            throws SQLException {
        if (meta.getProjectId() != 0)  {
            return meta.getProjectId();
        } else {
            return getProjectForEmailId(con, meta.getEmailId());
        }
    }

    protected int getProjectForEmailId(Connection con, int emailId) throws SQLException {
        // The assert is checked only when assertions are enabled.
        assert emailId != 0;
        PreparedStatement pst = null;
        ResultSet rs = null;
        int projectId;
        try {
            // The email is first matched as a question email, joining its subproject for
            // projektid. Because of the left join, a question without a subproject row yields 0.
            pst = con.prepareStatement("select projektid from frage left join teilprojekt on " +
                    "teilprojekt.id = teilprojektid WHERE emailid = ?");
            pst.setInt(1, emailId);
            rs = pst.executeQuery();
            if (rs.next()) {
                projectId = rs.getInt("projektid");
            } else {
                DbUtils.closeQuietly(rs);
                DbUtils.closeQuietly(pst);
                // Failing that, the email is matched as an answer email via answer, question and
                // subproject.
                pst = con.prepareStatement("select projektid from antwort inner join frage on " +
                        "frageid=frage.id inner join teilprojekt on teilprojekt.id = teilprojektid " +
                        " where antwort.emailid=?");
                pst.setInt(1, emailId);
                rs = pst.executeQuery();
                if (rs.next()) {
                    projectId = rs.getInt("projektid");
                } else {
                    // If neither query finds the email, IllegalArgumentException is thrown.
                    // Callers such as createMetaInformation let it propagate.
                    throw new IllegalArgumentException("Attachment without valid emailid found");
                }
            }
        } finally {
            DbUtils.closeQuietly(rs);
            DbUtils.closeQuietly(pst);
        }
        return projectId;
    }

    /**
     * This initializes the question.projectid
     * does not update to the database!
     * @param question
     * @throws SQLException
     */
    protected void initProjectId(Connection con, Question question)
            throws SQLException {
        PreparedStatement findProject = null;
        ResultSet rs = null;
        try {
            // Binds the question's subproject id into sfindProject. Nothing is written to the
            // database.
            findProject = con.prepareStatement(sfindProject.toString());
            findProject.setInt(1, question.getSubprojectId());
            rs = findProject.executeQuery();
            if(rs.next()) {
                // With no row, the project id already on the question is left unchanged.
                question.setProjectId(rs.getInt(1));
            }
        } finally {
            DbUtils.closeQuietly(rs);
            DbUtils.closeQuietly(findProject);
        }
    }


    /**
     * Erstellt einen Checklisteneintrag aus der result.
     * @param con Datenbankverbindung
     * @param rs
     * @return Checklisteneintrag
     * @throws SQLException
     */
    public CheckList createChecklist(Connection con, ResultSet rs) throws SQLException {

         CheckList checkL = new CheckList();

        checkL.setId(rs.getInt("id"));
        checkL.setSubprojectId(rs.getInt("teilprojektid"));
        checkL.setPosition(rs.getInt("pos"));
        // Null bezeichnung and gruppe become empty strings before decoding.
        checkL.setName(UTFCodec.decode(rs.getString("bezeichnung") == null ? "" : rs.getString("bezeichnung")));
        checkL.setOblig(rs.getInt("pflicht") == 1);
        checkL.setActive(rs.getInt("aktiviert") == 1);
        checkL.setCommentActive(rs.getInt("anmerkung") == 1);
        checkL.setGroup(UTFCodec.decode(rs.getString("gruppe") == null ? "" : rs.getString("gruppe")));
        checkL.setGrouping(rs.getInt("clgrouping") == 1);

        return checkL;

    }


    /**
     * Generate inmediately hash string.
     * 
     * @param text
     * @param algorithm
     * @return 
     */
    protected String generateHashCode(String text, String algorithm) {

        
        try {
            // Hashes the text's bytes in the platform default charset. An unknown algorithm is
            // logged together with the text and yields null.
            MessageDigest md = MessageDigest.getInstance(algorithm);
            md.update(text.getBytes());
            // Maps each digest byte to one char via ISO-8859-1, so the string length equals the
            // digest length, for example 32 for SHA-256.
            return new String(md.digest(), "ISO-8859-1");
        } catch (Exception e) {
            Log.message(text);
            Log.exception(e);
        }
        return null;
    }


    /**
     * Check and remove validate cache.
     * If the method return false, server must recalculate and call setSelectionModeKey method for next usage.
     * 
     * @param checkMap
     * @param key
     * @param hashCode
     * @return validate selection mode validate cache
     */
    protected boolean checkSelectionModeKey(Map<String, String> checkMap, String key, String hashCode) {

        // If the shared selection cache holds the key with a different hash, the entry is dropped
        // from checkMap. Example: cache k->a, checkMap has k, hashCode b, so k is removed and
        // false is returned. If the cache lacks the key, checkMap is left as it is.
        if (CacheManager.getCache("selection").containsKey(key) && !CacheManager.getCache("selection").get(key).equals(hashCode)) {
            checkMap.remove(key);
        }
        return checkMap.containsKey(key);
    }

    /**
     * Set cache key and checkMap key.
     * @param checkMap
     * @param key
     * @param hashCode
     */
    protected void setSelectionModeKey(Map<String, String> checkMap, String key, String hashCode) {
        
        // Writes the same hash into the shared cache and into the caller's map, so a later
        // checkSelectionModeKey with that hash returns true.
        CacheManager.getCache("selection").put(key, hashCode);
        checkMap.put(key, hashCode);
    }


    protected String quoteForOracleContains(String text) {

        StringBuilder builder = new StringBuilder();
        // Null or empty text gives an empty string.
        if( text == null || text.isEmpty() ) {
            return "";
        }

        boolean addWildcards = true;
        // A leading pair of backslashes is dropped and turns off the surrounding % wildcards.
        if( text.startsWith("\\\\") ) {
            text = text.substring(2);
            addWildcards = false;
        }
        final int len = text.length();
        for( int i = 0; i < len; ++i ) {
            final char ch = text.charAt(i);
            // ? becomes _ and * becomes %, and either one turns off the surrounding wildcards.
            // Example: ab gives %\a\b%, while a* gives \a%.
            if( ch == '?' ) {
                builder.append('_');
                addWildcards = false;
            } else if( ch == '*' ) {
                builder.append('%');
                addWildcards = false;
            } else {
                // Every other character is prefixed with a backslash, so Oracle text operators in
                // the input are matched literally.
                builder.append('\\').append(ch);
            }
        }
        // Without explicit wildcards the pattern is wrapped in % on both sides and matches
        // anywhere in the text.
        if( addWildcards ) {
            builder.insert(0, '%');
            builder.append('%');
        }
        return builder.toString();
    }


    protected final boolean updateQuestionColumns(Connection con, int questionId,
                                                  long emaildate, int emailtyp) throws SQLException {
        PreparedStatement ps = null;
        try {
            // Stores the email date and type on one question. Returns true when at least one row
            // changed.
            ps = con.prepareStatement("UPDATE frage SET email_date=?, email_typ=? WHERE id=?");
            ps.setLong(1, emaildate);
            ps.setInt(2, emailtyp);
            ps.setInt(3, questionId);
            return ps.executeUpdate() > 0;
        } finally {
            DbUtils.closeQuietly(ps);
        }
    }

    protected final boolean updateQuestionColumns(Connection con, int questionId, long outboxtime) throws SQLException {
        PreparedStatement ps = null;
        try {
            // Stores the outbox time on one question. Returns true when at least one row changed.
            ps = con.prepareStatement("UPDATE frage SET outboxtime=? WHERE id=?");
            ps.setLong(1, outboxtime);
            ps.setInt(2, questionId);
            return ps.executeUpdate() > 0;
        } finally {
            DbUtils.closeQuietly(ps);
        }
    }

    protected boolean isValidComparison(String prioType) {
        // Accepts exactly the six comparison operators given as strings. StringUtils.equals
        // handles null, so null and any other text give false.
        return StringUtils.equals(prioType, "=") || StringUtils.equals(prioType, "<=") ||
               StringUtils.equals(prioType, "<") || StringUtils.equals(prioType, ">") ||
               StringUtils.equals(prioType, ">=") || StringUtils.equals(prioType, "<>");
    }
}
