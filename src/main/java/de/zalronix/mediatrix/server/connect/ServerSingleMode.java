/*
 * Builds and runs the filtered list queries behind the single-mode view. Each query starts from an
 * SQL template chosen by question status, gets predicates and index hints spliced in as text, has
 * its remaining placeholders bound, and has its rows mapped to SingleMode objects. A query can
 * also run in two steps: getSessionId stores the caller's positional parameters under a generated
 * id in a static map keyed by unit name, and getSingleModeResult later runs them and hands the
 * result out once. Short-lived Guava caches hold holidays, working times and a per-unit rule-based
 * escalation flag, and a daemon thread drops stored sessions older than ten minutes.
 */
package de.zalronix.mediatrix.server.connect;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import de.zalronix.base.Global;
import de.zalronix.base.MXProperties;
import de.zalronix.base.MXString;
import de.zalronix.base.UnitDirectory;
import de.zalronix.base.dbpooling.DBConnectionPoolFactory;
import de.zalronix.base.tools.encoder.UTFCodec;
import de.zalronix.base.tools.timer.RequestStopWatch;
import de.zalronix.mediatrix.api.API;
import de.zalronix.mediatrix.api.interfaces.businessrules.server.IServerSystem;
import de.zalronix.mediatrix.api.server.ISSingleMode;
import de.zalronix.mediatrix.data.Email;
import de.zalronix.mediatrix.data.OperationalTime;
import de.zalronix.mediatrix.data.PersonalRequeueInfo;
import de.zalronix.mediatrix.data.ProjectInfo;
import de.zalronix.mediatrix.data.SingleMode;
import de.zalronix.mediatrix.data.SingleModeResult;
import de.zalronix.mediatrix.data.SingleModeTreeEntry;
import de.zalronix.mediatrix.data.Subproject;
import de.zalronix.mediatrix.data.SubprojectInfo;
import de.zalronix.mediatrix.data.rule.Rule;
import de.zalronix.mediatrix.modules.businessrules.tools.RuleHelper;
import de.zalronix.mediatrix.modules.businessrules.tools.ServerRuleInvoker;
import de.zalronix.mediatrix.modules.monitoring.db.DatabaseMonitoringServiceClient;
import de.zalronix.mediatrix.modules.tools.logger.Log;
import de.zalronix.mediatrix.monitoring.db.data.DatabaseMonitoringEntry;
import de.zalronix.mediatrix.server.cache.project.UnitProjectsAndSubprojects;
import de.zalronix.mediatrix.server.cache.project.UnitProjectsAndSubprojectsCache;

import java.lang.management.ManagementFactory;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.dbutils.DbUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Per instance it holds its own resolved SQL templates and its own selection fingerprints.
 * Sessions, the three caches, the thread-local connection and the cleaner thread are static and
 * shared by every instance.
 */
public class ServerSingleMode extends ServerCommon implements ISSingleMode {

    // cache keys are "<unit name>\t<subproject id>"
    private static final CacheLoader<String, List<Date>> HOLIDAY_LOADER = new CacheLoader<String, List<Date>>() {
        // Only the second tab-separated field of the key, the subproject id, drives the load; the
        // unit name part keeps entries of different units apart. A connection is borrowed from the
        // pool for this load alone and closed by try-with-resources. If the loader returned null,
        // Guava would reject it with InvalidCacheLoadException, and any load failure reaches
        // getSingleModus as an exception from get.
        @Override
        public List<Date> load(String key) throws Exception {
            try (Connection con = DBConnectionPoolFactory.getPool().getCon()) {
                String[] split = key.split("\t");
                Subproject subproject = new Subproject(Integer.parseInt(split[1]));
                API.getServerAPI().getSubprojectAPI().loadHolidays(con, subproject);
                return subproject.getHolidays();
            }
        }
    };
    /**
     * Entries expire two minutes after they were loaded, and reads do not extend that. A holiday
     * change therefore reaches escalation times in the list at most two minutes later.
     */
    private static final LoadingCache<String, List<Date>> HOLIDAY_CACHE = CacheBuilder.newBuilder()
            .expireAfterWrite(2, TimeUnit.MINUTES)
            .build(HOLIDAY_LOADER);

    /**
     * Uses the same key format and connection handling as the holiday loader, but returns the
     * escalation week times that loadWorkTime filled into a throwaway Subproject.
     */
    private static final CacheLoader<String, OperationalTime> WORKTIME_LOADER = new CacheLoader<String, OperationalTime>() {
        @Override
        public OperationalTime load(String key) throws Exception {
            try (Connection con = DBConnectionPoolFactory.getPool().getCon()) {
                String[] split = key.split("\t");
                Subproject subproject = new Subproject(Integer.parseInt(split[1]));
                API.getServerAPI().getSubprojectAPI().loadWorkTime(con, subproject);
                return subproject.getEscalationWeekTimes();
            }
        }
    };
    /**
     * Has the same two-minute write expiry as the holiday cache, and getSingleModus reads both
     * caches with one shared key.
     */
    private static final LoadingCache<String, OperationalTime> WORKTIME_CACHE = CacheBuilder.newBuilder()
            .expireAfterWrite(2, TimeUnit.MINUTES)
            .build(WORKTIME_LOADER);

    /**
     * Each MXString below is one SQL template read from the properties of this class.
     * initMXStrings also stores its index-resolved text in sqlStrings with the MXString object as
     * key, and the queries read that resolved text rather than the field itself.
     */
    private MXString ssingleModusListe;
    private MXString sValidationClassification;
    private MXString soperatorList;
    private MXString smonitoredList;
    private MXString smonitoredQuestionList;
    private MXString sunreadList;
    private MXString suserList;
    private MXString sloadPersonalRequeueInfoList;
    private MXString sInfoUserList;
    private MXString scompleteList;
    private MXString smyList;
    private MXString smyListService;
    private MXString seflowList;
    private MXString srequeueQuestionList;
    private MXString sValidationExtraction;
    private MXString sProccessedList;
    private MXString sValidationHold;

    /**
     * Hands the caller's connection to RuleBasedEscalationCacheLoader, whose load method only
     * receives the subproject id. getRuleBasedEscalation sets it before cache.get and removes it
     * in finally, so a pooled thread does not keep a connection it no longer owns.
     */
    static ThreadLocal<Connection> threadLocalConnection = new ThreadLocal<Connection>();


    /**
     * Holds one loading cache per unit name, created on first use in getRuleBasedEscalation with a
     * 120 second write expiry. It maps a subproject id to the rulebased_escalation flag of that
     * id.
     */
    static Map<String,LoadingCache<Integer, Boolean>> ruleBasedEscalationCache = new ConcurrentHashMap<String,LoadingCache<Integer, Boolean>>();

    /**
     * Shared by all instances, keyed by unit name and then session id. The inner maps are used
     * only while holding the lock of the outer map.
     */
    private static Map<String,HashMap<String,SessionState>> sessionIds = Collections.synchronizedMap(new HashMap<String,HashMap<String,SessionState>>());

    /**
     * Maps each template key to its SQL after setIndex has replaced the #...# placeholders. It is
     * filled once in the constructor and afterwards only read.
     */
    private Map<MXString, String> sqlStrings = null;
    private MXString snewList = null;

    /**
     * Static: the first constructed instance starts the cleaner thread, and later instances find
     * the field set and start none.
     */
    private static SessionCleaner sessionCleaner = null;

    /**
     * Per-instance memo keyed by unit and operator that holds the last selection fingerprint
     * written to singlemodus_selection. insertSinglemodeSelection returns early when
     * checkSelectionModeKey accepts the stored value, which spares the database reads and writes.
     */
    private final Map<String, String> singlemodeSelectionMap = new HashMap<String, String>();

    public ServerSingleMode() {
        this(null);
    }

    /**
     * All templates are loaded and index-resolved before the instance is used. The appendix is
     * passed along to every MXProperties.get call, and then the shared session cleaner is started
     * if no instance has started it yet.
     */
    public ServerSingleMode(String dbappendix) {
        initMXStrings(dbappendix);
        if (sessionCleaner == null) {
            sessionCleaner = new SessionCleaner();
        }
    }

    /**
     * Every template is read and run through setIndex with a status tag that selects its
     * placeholder family. For example, ueberwachtListe with the tag 'ueberwacht' resolves
     * placeholders such as #fiueberwachtemail#. soperatorList is not put through setIndex;
     * loadSingleModusOperatorList prepares its raw text.
     */
    private void initMXStrings(String appendix) {
        sqlStrings = new HashMap<MXString, String>();
        MXProperties p = MXProperties.loadForClass(ServerSingleMode.class);
        soperatorList = p.get("mitarbeiterListe", appendix);
        ssingleModusListe = p.get("singleModusListe", appendix);
        // The general list uses the tag '%'. When table indexes are on, setIndex folds that tag
        // into the 'alle' family.
        sqlStrings.put(ssingleModusListe, setIndex(ssingleModusListe.toString(), "%"));

        smonitoredList = p.get("ueberwachtListe", appendix);
        sqlStrings.put(smonitoredList, setIndex(smonitoredList.toString(), "ueberwacht"));

        smonitoredQuestionList = p.get("ueberwachtFrageListe", appendix);
        sqlStrings.put(smonitoredQuestionList, setIndex(smonitoredQuestionList.toString(), "ueberwachtFrage"));

        sunreadList = p.get("ungelesenListe", appendix);
        sqlStrings.put(sunreadList, setIndex(sunreadList.toString(), "ungelesen"));
        suserList = p.get("userListe", appendix);
        sqlStrings.put(suserList, setIndex(suserList.toString(), "user"));
        sInfoUserList = p.get("InfoUserListe", appendix);
        sqlStrings.put(sInfoUserList, setIndex(sInfoUserList.toString(), "user"));

        sloadPersonalRequeueInfoList = p.get("loadPersonalRequeueInfo",appendix);
        sqlStrings.put(sloadPersonalRequeueInfoList, setIndex(sloadPersonalRequeueInfoList.toString(), "loadPersonalRequeueInfo"));
        scompleteList = p.get("erledigtListe", appendix);
        sqlStrings.put(scompleteList, setIndex(scompleteList.toString(), "erledigt"));
        snewList = p.get("neuListe", appendix);
        sqlStrings.put(snewList, setIndex(snewList.toString(), "neu"));
        smyList = p.get("myListe", appendix);
        sqlStrings.put(smyList, setIndex(smyList.toString(), "mysend"));
        smyListService = p.get("myListeService", appendix);
        sqlStrings.put(smyListService, setIndex(smyListService.toString(), "mylistService"));
        seflowList = p.get("eflowListe", appendix);
        sqlStrings.put(seflowList, setIndex(seflowList.toString(), "eflow"));
        srequeueQuestionList = p.get("wiedervorlageFrage", appendix);
        sqlStrings.put(srequeueQuestionList, setIndex(srequeueQuestionList.toString(), "wiedervorlageFrage"));

        sValidationClassification = p.get("validierungclassifikation", appendix);
        sqlStrings.put(sValidationClassification, setIndex(sValidationClassification.toString(), "validierungklassifizierung"));

        sValidationExtraction = p.get("validierungextraction", appendix);
        sqlStrings.put(sValidationExtraction, setIndex(sValidationExtraction.toString(), "validierungextraktion"));

        sValidationHold = p.get("validierunghold", appendix);
        sqlStrings.put(sValidationHold, setIndex(sValidationHold.toString(), "validierunghold"));

        sProccessedList = p.get("bearbeiteteListe", appendix);
        sqlStrings.put(sProccessedList, setIndex(sProccessedList.toString(), "bearbeiteteListe"));

        sqlStrings.put(sValidationExtraction, setIndex(sValidationExtraction.toString(), "validierungextraktion"));
        sValidationHold = p.get("validierunghold", appendix);
        sqlStrings.put(sValidationHold, setIndex(sValidationHold.toString(), "validierunghold"));

    }

    /**
     * Builds the id from the JVM runtime name (on HotSpot usually pid@host), the current thread id
     * and the current time in hex, with '@', ':' and '/' replaced. For example, 1234@host on
     * thread 57 at hex time 1a2b gives 1234_host.57.1a2b. The stored parameter list must follow
     * the positional order loadSingleMode unpacks, and the timestamp is what the cleaner ages
     * sessions by.
     */
    public String getSessionId(Connection con, int operatorId, List parameter) throws SQLException{
        String processName = ManagementFactory.getRuntimeMXBean().getName();
        processName = processName + '.' + Thread.currentThread().getId();
        processName = processName + '.' + Long.toHexString(System.currentTimeMillis());
        String sessionId = processName.replace('@', '_').replace(':', '.').replace('/', '.');
        SessionState state = new SessionState();
        SingleModeResult smr = new SingleModeResult(sessionId);
        state.setSingleModeResult(smr);
        state.setOperatorId(operatorId);
        state.setParameter(parameter);
        state.setTimestamp(System.currentTimeMillis());
        String unitName=UnitDirectory.getInstance().getUnitInfo().getMXUnitName();
        // The per-unit map is looked up and, on first use, created under the same lock that guards
        // all other access. Two first calls for one unit therefore cannot each install their own
        // map and lose a session.
        synchronized (sessionIds) {
            HashMap<String,SessionState>sessions_hm=sessionIds.get(unitName);
            if(sessions_hm!=null){
                sessions_hm.put(sessionId, state);
            }else{
                sessions_hm = new HashMap<String, SessionState>();
                sessions_hm.put(sessionId, state);
                sessionIds.put(unitName, sessions_hm);
            }
        }
        return sessionId;
    }


    /**
     * Empty text is skipped, and otherwise debug chooses Log.debug over Log.message. Both callers
     * in this class prefix a label, so their text is never empty.
     */
    private void showSql(String sqlCheck, boolean debug) {
        if (sqlCheck.length() > 0) {
            if (debug) {
                Log.debug(sqlCheck);
            } else {
                Log.message(sqlCheck);
            }
        }
    }

    /**
     * Runs the IServerSystem rule hook once per project id from loadProjectIds, handing it the
     * complete result list and the parameter map so a rule can change the SingleMode entries in
     * place. Stop-watch splits are recorded only when an active rule exists. A failing rule lookup
     * or call for one project is logged, and the loop goes on with the next project.
     */
    public static void updateSingleModus(Connection con, List<SingleMode> data, Map<String,Object> parameterMap) throws SQLException {
        List<Integer> pids = API.getServerAPI().getProjectAPI().loadProjectIds(con, true);
        for (Iterator<Integer> proiter = pids.iterator(); proiter.hasNext();) {
            Integer pro = proiter.next();
            HttpServletRequest request=UnitDirectory.getInstance().getUnitInfo().getHttpRequest();
            Vector<Object> parameter= new Vector<Object>();
            parameter.add(pro);
            parameter.add(RuleHelper.getLongName(IServerSystem.class));
            try {
                Rule rule=API.getServerAPI().getRuleAPI().getActiveRule(con, parameter);
                try {
                    if(rule!=null){
                        RequestStopWatch.addSplit(request, "before ServerSystem_updateSingleModus");
                    }
                    ServerRuleInvoker.ServerSystem_updateSingleModus(con,rule,data, parameterMap);
                    if(rule!=null){
                        RequestStopWatch.addSplit(request, "after ServerSystem_updateSingleModus");
                    }
                } catch (AbstractMethodError ex1) {
                    Log.message("Method >> updateSingleModus << not implemented in " + rule.getName());
                } catch (Throwable ex1) {
                    Log.exceptionThrowable(ex1);
                }
            } catch (Throwable ex1) {
                Log.exceptionThrowable(ex1);
            }
        }
    }


    /**
     * Lists project, subproject and folder rows for the subprojects the operator is linked to
     * through zustaendigkeit, keeping only rows whose projekt and teilprojekt have geloeschtam 0.
     * The left join keeps subprojects without folders; for those, getInt gives 0 and getString
     * null in the folder columns. onlyOwner narrows the rows to projects whose inhaberid is the
     * operator, and rows come sorted by columns 2, 4 and 6, the three names.
     */
    public List<SingleModeTreeEntry> getTree(Connection con, int operatorId, boolean onlyOwner) throws SQLException {
        List<SingleModeTreeEntry> entries = new ArrayList<SingleModeTreeEntry>();
        String qry="select p.id as pid, p.name as pname, tp.id as tpid, tp.name as tpname, ord.id as ordid, ord.name as ordname, tp.spam, tp.externeemail "
            +"FROM projekt p "
            +"INNER JOIN teilprojekt tp ON tp.projektid = p.id "
            +"INNER JOIN zustaendigkeit z ON z.teilprojektid = tp.id "
            +"LEFT OUTER JOIN ordner ord ON ord.tpid = tp.id "
            +"WHERE tp.geloeschtam = 0 AND p.geloeschtam = 0 AND z.mitarbeiterid = ? order by 2, 4, 6";
        if(onlyOwner){
            qry="select p.id as pid, p.name as pname, tp.id as tpid, tp.name as tpname, ord.id as ordid, ord.name as ordname, tp.spam, tp.externeemail "
                +"FROM projekt p "
                +"INNER JOIN teilprojekt tp ON tp.projektid = p.id "
                +"INNER JOIN zustaendigkeit z ON z.teilprojektid = tp.id "
                +"LEFT OUTER JOIN ordner ord ON ord.tpid = tp.id "
                +"WHERE tp.geloeschtam = 0 AND p.geloeschtam = 0 AND z.mitarbeiterid = ? AND p.inhaberid = z.mitarbeiterid order by 2, 4, 6";
        }
        PreparedStatement ps = con.prepareStatement(qry);
        ResultSet rs = null;
        try {
            ps.setInt(1,operatorId);
            rs = ps.executeQuery();
            while(rs.next()) {
                // spam counts as set for any non-zero value. The second flag is true for every
                // externeemail value except the empty string, so a NULL column also yields true.
                entries.add(new SingleModeTreeEntry(
                    rs.getInt("pid"),
                    rs.getString("pname"),
                    rs.getInt("tpid"),
                    rs.getString("tpname"),
                    rs.getInt("ordid"),
                    rs.getString("ordname"),
                    (rs.getInt("spam")!=0),
                    (!"".equals(rs.getString("externeemail")))
                ));
            }
            // These explicit closes cover the success path. closeQuietly in finally repeats them,
            // which JDBC allows on closed objects, and also covers the exception path.
            rs.close();
            ps.close();
        } finally {
            DbUtils.closeQuietly(rs);
            DbUtils.closeQuietly(ps);
        }
        return entries;
    }


    /**
     * Inlines the current time in milliseconds as a literal. For example, a current time of 5000
     * gives ' frage.wiedervorlagezeit < 5000 and ', which keeps rows whose requeue time has
     * already passed; the literal makes the statement text differ on every call.
     */
    private String addInqueueSetting(String sql) {
        String temp = " frage.wiedervorlagezeit < " + System.currentTimeMillis() + " and ";
        sql = insertStringFromWhere(sql, temp);
        return sql;
    }

    /**
     * Applies the filters in a fixed order: header column, sender, type, document types, email
     * date (mode 0 only), subprojects, language, ordering, and finally the row limit on the
     * finished text. Because insertStringAfterAnd puts each new predicate ahead of earlier ones,
     * the helper-table 'ABS(?)' ends up before the email_date '?', which is the order setBindVars
     * binds: operator id first, then the date.
     */
    private PreparedStatement getPreparedStatementExt(Connection con, String sql, String sender,
        Long emaildate, List<Integer> subprojectIdList, boolean owner,
        List<Integer> ownersubprojectId, List<Integer> responsibility,
        List<Integer> languageIds, int limit, Integer typ, List<Integer> doctypenIDs,
        Integer selectedMode, boolean viewfilter, String questionStatus, int operatorId) throws SQLException{
        // Without viewfilter, the text 'email_headers,' is removed from the column list.
        // getSingleModus reads email_headers only when viewfilter is set, so the two must stay in
        // step.
        if(!viewfilter){
            sql = sql.replaceAll("email\\_headers,","");
        }
        sql = senderSettings(sql, sender);
        sql= typSettings(sql, typ);
        sql = docTypesIDSettings(sql, doctypenIDs);
        if (selectedMode == 0) {
            sql = emaildateSettings(sql, emaildate);
        }


        sql = subprojectsIds(con, sql, subprojectIdList, owner,
            ownersubprojectId, responsibility,operatorId);

        sql = languageIDSettings(sql, languageIds);

        sql = setOrdering(sql);

        sql = limitSettings(sql, limit);
        // With sql.nochache=1, SQL_NO_CACHE is spliced in right after the first lower-case
        // 'select' of the finished statement.
        if(Global.getProperty("sql.nochache","0").equals("1")){
            sql = sql.substring(0,sql.indexOf("select")+6)+" SQL_NO_CACHE "+sql.substring(sql.indexOf("select")+6,sql.length());
        }
        return con.prepareStatement(sql);

    }



    /**
     * With singlemodus.helpertable=1, the subproject restriction becomes a join: the operator's
     * choice is synced into singlemodus_selection, and the query matches mid = ABS(?) and tpid.
     * That adds a bind parameter, which setBindVars fills with the operator id under the same
     * property. Otherwise an IN list is inlined and no parameter is added.
     */
    private String subprojectsIds(Connection con, String sql, List<Integer> subprojectIdList, boolean owner, List<Integer> ownersubprojectId,
            List<Integer> responsibilities,int operatorId){
        if ("1".equals(Global.getProperty("singlemodus.helpertable", "0"))) {
            insertSinglemodeSelection(con, operatorId, subprojectIdList,  ownersubprojectId, responsibilities,owner);
            sql = insertStringBeforeWhere(sql, ", singlemodus_selection ");
            sql = insertStringAfterAnd(sql, " singlemodus_selection.mid = ABS(?)" +
                    " AND frage.teilprojektid = singlemodus_selection.tpid AND ");
        } else {
            sql = teilprojectIDSettings(sql, subprojectIdList,owner, ownersubprojectId, responsibilities);
        }
        return sql;
    }

    /**
     * Finds the first 'and ' case-insensitively and splices temp right after it, so each later
     * predicate lands ahead of the earlier ones. For example, 'where a=1 and b=2' with temp 'c=3
     * and' gives 'where a=1 and  c=3 and b=2'. With no 'and ', or one at index 0, temp is appended
     * at the end. The match is on plain text, so any earlier 'and ' in the template counts as the
     * first.
     */
    public  String insertStringAfterAnd(String sql, String temp){

        int index = sql.toLowerCase().indexOf("and ");
        if(index > 0){
            sql=  sql.substring(0,index+4) + " " + temp + " "
            + sql.substring(index+4);
        } else{
            sql = sql + " " + temp + " ";
        }
        return sql;
    }

    /**
     * Returns the distinct ids of sourceList that are absent from compareList; for example, source
     * [3,4,4,5] against [4] gives {3,5}. A null on either side gives an empty set. contains is
     * linear, so the cost grows with the product of both sizes.
     */
    private HashSet<Integer> createDeltaList(List<Integer> sourceList, List<Integer> compareList) {
    	HashSet<Integer> deltaList = new HashSet<Integer>();

    	if (sourceList != null && compareList != null) {
    		for (Integer tempID : sourceList) {
				if(!compareList.contains(tempID)) {
					deltaList.add(tempID);
				}
			}
    	}
		return deltaList;
	}


    /**
     * Brings the operator's singlemodus_selection rows in line with the current choice by deleting
     * and inserting only the differences. For example, stored {1,2} with selection [2,3] deletes 1
     * and inserts 3. SQL errors are logged, not thrown, and the fingerprint is stored only after a
     * run without SQLException.
     */
    private void insertSinglemodeSelection(Connection con, int operatorId, List<Integer> subprojectIdList,
    		List<Integer> ownersubprojectId, List<Integer> responsibilities, boolean owner)
	{
    	// The key combines unit name and operator id; for example, unit u1 and operator 7 give
    	// singlemode_selection_u1_7, so different units stay apart in the per-instance map.
    	String key="singlemode_selection_"+ UnitDirectory.getInstance().getUnitInfo().getMXUnitName()+"_"+operatorId;
    	String hashCode=getSingleModeHashCode(subprojectIdList, ownersubprojectId, responsibilities, owner);
       	if(checkSelectionModeKey(singlemodeSelectionMap, key, hashCode)) {
    		return;
    	}
    	PreparedStatement ps = null;
    	ResultSet psrs = null;
    	PreparedStatement pd = null;
    	PreparedStatement pi = null;
    	try {
    		ps = con.prepareStatement("SELECT * FROM singlemodus_selection WHERE mid = ?");
        	ps.setInt(1, operatorId);
        	psrs = ps.executeQuery();
        	List<Integer> currentEntries = new ArrayList<Integer>();
        	while (psrs.next()) {
        		currentEntries.add(psrs.getInt("tpid"));
            }
        	psrs.close();
        	ps.close();
        	// Deletes are computed against subprojectIdList alone. An empty selection deletes
        	// every row of the operator, while a null selection deletes none.
        	HashSet<Integer> entriesToDelete = createDeltaList(currentEntries, subprojectIdList);
        	if(!entriesToDelete.isEmpty()) {
	    		pd = con.prepareStatement("DELETE FROM singlemodus_selection WHERE mid = ? AND tpid = ?");
	    		for (Integer spidDel : entriesToDelete) {
					pd.setInt(1, operatorId);
		    		pd.setInt(2, spidDel);
		    		pd.addBatch();
				}
	    		pd.executeBatch();
	    		pd.close();
	    		// Keeps currentEntries equal to what remains in the table. When the selection was
	    		// empty, every row was just deleted, and clearing them here makes all owner or
	    		// responsibility ids count as new below.
	    		currentEntries.removeAll(entriesToDelete);
        	}
        	pi = con.prepareStatement("INSERT INTO singlemodus_selection (mid, tpid) VALUES (?, ?)");
        	HashSet<Integer> entriesToInsert = new HashSet<Integer>();
        	boolean shouldInsert=false;
        	// The insert source follows the same precedence as teilprojectIDSettings: a non-empty
        	// selection, else owned subprojects when owner, else responsibilities. Deltas are
        	// sets, so a duplicate id is inserted once.
        	if ( subprojectIdList != null && !subprojectIdList.isEmpty() ) {
        		entriesToInsert = createDeltaList(subprojectIdList, currentEntries);
	        	if (!entriesToInsert.isEmpty()) {
	        		for (Integer tp : entriesToInsert) {
	    				pi.setInt(1, operatorId);
	    				pi.setInt(2, tp);
	    				pi.addBatch();
	        		}
	        		shouldInsert=true;
	        	}
	    	} else if (owner) {
	    		entriesToInsert = createDeltaList(ownersubprojectId, currentEntries);
	    		if (!entriesToInsert.isEmpty()) {
	    			for (Integer tp : entriesToInsert) {
	    				pi.setInt(1, operatorId);
	    				pi.setInt(2, tp);
	    				pi.addBatch();
	    			}
	    			shouldInsert=true;
	    		}
			} else {
	    		entriesToInsert = createDeltaList(responsibilities, currentEntries);
	    		if (!entriesToInsert.isEmpty()) {
	    			for (Integer tp : entriesToInsert) {
	    				pi.setInt(1, operatorId);
	    				pi.setInt(2, tp);
	    				pi.addBatch();
	    			}
	    			shouldInsert=true;
	    		}
			}
        	if (shouldInsert) {
	    		Log.debug("Found new entries for SinglemodeSelection, which are going to be written to the db.");
	        	pi.executeBatch();
        	}
        	pi.close();
        	setSelectionModeKey(singlemodeSelectionMap, key, hashCode);
    	} catch (SQLException e) {
    		Log.exception(e);
    	} finally {
    		DbUtils.closeQuietly(psrs);
    		DbUtils.closeQuietly(ps);
    		DbUtils.closeQuietly(pd);
    		DbUtils.closeQuietly(pi);
    	}
    }

    /**
     * Joins owner and the text forms of the three id lists with '_' through Connect.listToString.
     * A change in owner or in any list's text form gives a different string for
     * checkSelectionModeKey to compare.
     */
    private String getSingleModeHashCode(List<Integer> subprojectIdList, List<Integer> ownersubprojectId, List<Integer> responsibilities, boolean owner){
    	String parameters=owner+"_"+Connect.listToString(subprojectIdList);
    	parameters+="_"+Connect.listToString(ownersubprojectId);
    	parameters+="_"+Connect.listToString(responsibilities);
    	String hashCode=generateHashCode(parameters, "MD5");
    	if(hashCode==null){
    		hashCode=parameters;
    	}
    	return parameters;
    }
    /**
     * Returns SQL text for the caller to prepare, always starting from the resolved myListe
     * template in place of the sql argument. It adds an inlined outboxtime filter for a non-null
     * emaildate and, unless all is set, restricts to the operator through an inlined
     * abs(email_mid). Ordering, limit and SQL_NO_CACHE are not applied here; getResultDirectly's
     * read loop caps the rows.
     */
    private String getPreparedStatementOutBox(Connection con, String sql, String sender,  Long emaildate, List<Integer> subprojectIdList, boolean owner, List<Integer> ownersubprojectId,
            List<Integer> responsibilities, List<Integer> languageIds, int limit, Integer type, List<Integer> doctypenIDs, Integer selectedMode,
            int operatorId,boolean viewfilter,boolean all) throws SQLException{

        sql = sqlStrings.get(smyList);
        sql = answerSentTimeSettings(sql,emaildate);
        if(!all){
            sql = insertStringFromWhere(sql, " abs(email_mid) = " + operatorId + " and ");
        }
        sql = senderSettings(sql, sender);
        sql = typSettings(sql, type);
        sql = docTypesIDSettings(sql, doctypenIDs);

    	  sql = subprojectsIds(con, sql, subprojectIdList, owner,
  				ownersubprojectId, responsibilities,operatorId);

        sql = languageIDSettings(sql, languageIds);
        // Semicolons are removed so that the whole text is sent as a single statement to
        // prepareStatement.
        sql = sql.replace(";", "");
        if(!viewfilter){
            sql = sql.replaceAll("email\\_headers,","");
        }


        Log.debug("Abfrage Outbox: " + sql + ">> " +System.currentTimeMillis());

        return sql;
    }

    // replaces the #fi...# index placeholders of a statement with the configured index hints or blanks
    private String setIndex(String sql, String questionStatus) {
        // With usetableindex=1, the status tag is first folded into a family: '%', 'neu' and the
        // listed forwarded or answered states use 'alle', while '', 'mysend' and
        // 'allevonmirgesendet' use 'myliste'. Then, for each of six tables, the value of property
        // fi<tag><table> (on Oracle fi<tag>hint) replaces #fi<tag><table>#, and a missing property
        // gives a blank. For example, 'ueberwacht' on MySQL replaces #fiueberwachtemail# with the
        // fiueberwachtemail property.
        if ("1".equalsIgnoreCase(Global.getProperty("usetableindex", "0"))) {
        	boolean b = false;
        	String key="fi";
	        if(questionStatus.equals("%") || questionStatus.equals("neu")|| questionStatus.equals("wiedervorlage%")
	         || questionStatus.equals("weitergeleitet")|| questionStatus.equals("extern-weitergeleitet")
	         || questionStatus.equals("extern-beantwortet")|| questionStatus.equals("teilbeantwortet")) {
	        questionStatus = "alle";
	        } else{
	            if(questionStatus.equals("")|| questionStatus.equals("mysend") || questionStatus.equals("allevonmirgesendet")){
	                questionStatus ="myliste";
	            }
	        }
	        String[] tables = new String[] {"email", "vorgang", "kunde", "frage", "antwort", "mitarbeiter"};
	        for (int i = 0; i < tables.length; i++) {
	            String toreplace = "";
                if (MXProperties.isOracle()) {
                	toreplace = "fi" + questionStatus + "hint";
                }
                else {
                	toreplace = "fi" + questionStatus + tables[i];
                }
	            Log.debug("mailinbox : "+ toreplace);
	            String value = Global.getProperty(toreplace, " ");

	            // b turns true once any looked-up value is longer than one character after
	            // trimming. Only then is the #### slot blanked here, so configured per-table hints
	            // take precedence over the global index hint.
	            if(!b){
	            	b = (value.trim().length() > 1);
	            }
	            sql = sql.replaceAll("#" + toreplace + "#", value);
	        }
	        if(b){
	            sql = sql.replaceAll("####", " ");
	        }
    	}else{
          // Without table indexes, every placeholder of the known families is blanked, and #### is
          // left for setGlobalIndex.
          sql = sql.replaceAll("#fierledigtemail#", " ");
          sql = sql.replaceAll("#fierledigtkunde#", " ");
          sql = sql.replaceAll("#fierledigtvorgang#", " ");
          sql = sql.replaceAll("#fierledigtfrage#", " ");

  		  sql = sql.replaceAll("#fineuemail#", " ");
  		  sql = sql.replaceAll("#fineukunde#", " ");
  		  sql = sql.replaceAll("#fineuvorgang#", " ");
          sql = sql.replaceAll("#fineufrage#", " ");

          sql = sql.replaceAll("#fierledigthint#", " ");
          sql = sql.replaceAll("#fiueberwachtantwort#", " ");
          sql = sql.replaceAll("#fiueberwachtemail#", " ");
          sql = sql.replaceAll("#fiueberwachtkunde#", " ");
          sql = sql.replaceAll("#fiueberwachtvorgang#", " ");
          sql = sql.replaceAll("#fiueberwachtfrage#", " ");
          sql = sql.replaceAll("#fiueberwachthint#", " ");


          sql = sql.replaceAll("#fiueberwachtFrageemail#", "");
          sql = sql.replaceAll("#fiueberwachtFragekunde#", " ");
          sql = sql.replaceAll("#fiueberwachtFragevorgang#", " ");
          sql = sql.replaceAll("#fiueberwachtFragemitarbeiter#", " ");
          sql = sql.replaceAll("#fiueberwachtFragefrage#", " ");
          sql = sql.replaceAll("#fiueberwachtFragehint#", " ");


          sql = sql.replaceAll("#fiungelesenemail#", " ");
          sql = sql.replaceAll("#fiungelesenkunde#", " ");
          sql = sql.replaceAll("#fiungelesenvorgang#", " ");
          sql = sql.replaceAll("#fiungelesenfrage#", " ");
          sql = sql.replaceAll("#fiungelesenhint#", " ");

          sql = sql.replaceAll("#fiuseremail#", " ");
          sql = sql.replaceAll("#fiuserkunde#", " ");
          sql = sql.replaceAll("#fiuservorgang#", " ");
          sql = sql.replaceAll("#fiuserfrage#", " ");
          sql = sql.replaceAll("#fiuserhint#", " ");

          sql = sql.replaceAll("#fieflowemail#", " ");
          sql = sql.replaceAll("#fieflowkunde#", " ");
          sql = sql.replaceAll("#fieflowvorgang#", " ");
          sql = sql.replaceAll("#fieflowfrage#", " ");
          sql = sql.replaceAll("#fieflowhint#", " ");

          sql = sql.replaceAll("#fivalidierungklassifizierungemail#", " ");
          sql = sql.replaceAll("#fivalidierungklassifizierungkunde#", " ");
          sql = sql.replaceAll("#fivalidierungklassifizierungvorgang#", " ");
          sql = sql.replaceAll("#fivalidierungklassifizierungfrage#", " ");
          sql = sql.replaceAll("#fivalidierungklassifizierunghint#", " ");

          sql = sql.replaceAll("#fivalidierungextraktionemail#", " ");
          sql = sql.replaceAll("#fivalidierungextraktionkunde#", " ");
          sql = sql.replaceAll("#fivalidierungextraktionvorgang#", " ");
          sql = sql.replaceAll("#fivalidierungextraktionfrage#", " ");
          sql = sql.replaceAll("#fivalidierungextraktionhint#", " ");

          sql = sql.replaceAll("#fiwiedervorlageFrageemail#", " ");
          sql = sql.replaceAll("#fiwiedervorlageFragefrage#", " ");
          sql = sql.replaceAll("#fiwiedervorlageFragehint#", " ");

          sql = sql.replaceAll("#fimysendemail#", " ");
          sql = sql.replaceAll("#fimysendkunde#", " ");
          sql = sql.replaceAll("#fimysendvorgang#", " ");
          sql = sql.replaceAll("#fimysendfrage#", " ");
          sql = sql.replaceAll("#fimysendantwort#", " ");

          sql = sql.replaceAll("#fialleemail#", " ");
          sql = sql.replaceAll("#fiallekunde#", " ");
          sql = sql.replaceAll("#fiallevorgang#", " ");
          sql = sql.replaceAll("#fiallefrage#", " ");
          sql = sql.replaceAll("#fiallehint#", " ");

          sql = sql.replaceAll("#fimylisteemail#", " ");
          sql = sql.replaceAll("#fimylistekunde#", " ");
          sql = sql.replaceAll("#fimylistevorgang#", " ");
          sql = sql.replaceAll("#fimylistefrage#", " ");
          sql = sql.replaceAll("#fimylisteantwort#", " ");
          sql = sql.replaceAll("#fimylistehint#", " ");

          sql = sql.replaceAll("#fimylistServiceemail#", " ");
          sql = sql.replaceAll("#fimylistServicekunde#", " ");
          sql = sql.replaceAll("#fimylistServicevorgang#", " ");
          sql = sql.replaceAll("#fimylistServicefrage#", " ");
          sql = sql.replaceAll("#fimylistServicehint#", " ");
    	}

        // Runs after the per-table step, so any #### still present receives the global hint. Any
        // '#' left afterwards is treated as an unresolved placeholder.
        sql = setGlobalIndex(sql);
        // A leftover '#' is logged as fatal together with the full statement, and then the same
        // blanking list plus #### is applied again so the statement can still be prepared.
        if(sql.contains("#")){
        	Log.debug("frage mit status"  + questionStatus + " wurde nicht richtig geparsed Statement: "+ sql);
        	RuntimeException runtimeException=new RuntimeException("Singlemodusabfrage mit status"  + questionStatus + " wurde nicht richtig geparsed Statement: "+ sql);
        	Log.logfatal(runtimeException);
            sql = sql.replaceAll("####", " ");
            sql = sql.replaceAll("#fierledigtemail#", " ");
            sql = sql.replaceAll("#fierledigtkunde#", " ");
            sql = sql.replaceAll("#fierledigtvorgang#", " ");
            sql = sql.replaceAll("#fierledigtfrage#", " ");
    		  sql = sql.replaceAll("#fineuemail#", " ");
    		  sql = sql.replaceAll("#fineukunde#", " ");
    		  sql = sql.replaceAll("#fineuvorgang#", " ");
              sql = sql.replaceAll("#fineufrage#", " ");

            sql = sql.replaceAll("#fierledigthint#", " ");
            sql = sql.replaceAll("#fiueberwachtantwort#", " ");
            sql = sql.replaceAll("#fiueberwachtemail#", " ");
            sql = sql.replaceAll("#fiueberwachtkunde#", " ");
            sql = sql.replaceAll("#fiueberwachtvorgang#", " ");
            sql = sql.replaceAll("#fiueberwachtfrage#", " ");
            sql = sql.replaceAll("#fiueberwachthint#", " ");

            sql = sql.replaceAll("#fiueberwachtFrageemail#", "");
            sql = sql.replaceAll("#fiueberwachtFragekunde#", " ");
            sql = sql.replaceAll("#fiueberwachtFragevorgang#", " ");
            sql = sql.replaceAll("#fiueberwachtFragemitarbeiter#", " ");
            sql = sql.replaceAll("#fiueberwachtFragefrage#", " ");
            sql = sql.replaceAll("#fiueberwachtFragehint#", " ");

            sql = sql.replaceAll("#fiungelesenemail#", " ");
            sql = sql.replaceAll("#fiungelesenkunde#", " ");
            sql = sql.replaceAll("#fiungelesenvorgang#", " ");
            sql = sql.replaceAll("#fiungelesenfrage#", " ");
            sql = sql.replaceAll("#fiungelesenhint#", " ");

            sql = sql.replaceAll("#fiuseremail#", " ");
            sql = sql.replaceAll("#fiuserkunde#", " ");
            sql = sql.replaceAll("#fiuservorgang#", " ");
            sql = sql.replaceAll("#fiuserfrage#", " ");
            sql = sql.replaceAll("#fiuserhint#", " ");

            sql = sql.replaceAll("#fieflowemail#", " ");
            sql = sql.replaceAll("#fieflowkunde#", " ");
            sql = sql.replaceAll("#fieflowvorgang#", " ");
            sql = sql.replaceAll("#fieflowfrage#", " ");
            sql = sql.replaceAll("#fieflowhint#", " ");

            sql = sql.replaceAll("#fivalidierungklassifizierungemail#", " ");
            sql = sql.replaceAll("#fivalidierungklassifizierungkunde#", " ");
            sql = sql.replaceAll("#fivalidierungklassifizierungvorgang#", " ");
            sql = sql.replaceAll("#fivalidierungklassifizierungfrage#", " ");
            sql = sql.replaceAll("#fivalidierungklassifizierunghint#", " ");

            sql = sql.replaceAll("#fivalidierungextraktionemail#", " ");
            sql = sql.replaceAll("#fivalidierungextraktionkunde#", " ");
            sql = sql.replaceAll("#fivalidierungextraktionvorgang#", " ");
            sql = sql.replaceAll("#fivalidierungextraktionfrage#", " ");
            sql = sql.replaceAll("#fivalidierungextraktionhint#", " ");

            sql = sql.replaceAll("#fiwiedervorlageFrageemail#", " ");
            sql = sql.replaceAll("#fiwiedervorlageFragefrage#", " ");
            sql = sql.replaceAll("#fiwiedervorlageFragehint#", " ");

            sql = sql.replaceAll("#fimysendemail#", " ");
            sql = sql.replaceAll("#fimysendkunde#", " ");
            sql = sql.replaceAll("#fimysendvorgang#", " ");
            sql = sql.replaceAll("#fimysendfrage#", " ");
            sql = sql.replaceAll("#fimysendantwort#", " ");

            sql = sql.replaceAll("#fialleemail#", " ");
            sql = sql.replaceAll("#fiallekunde#", " ");
            sql = sql.replaceAll("#fiallevorgang#", " ");
            sql = sql.replaceAll("#fiallefrage#", " ");
            sql = sql.replaceAll("#fiallehint#", " ");

            sql = sql.replaceAll("#fimylisteemail#", " ");
            sql = sql.replaceAll("#fimylistekunde#", " ");
            sql = sql.replaceAll("#fimylistevorgang#", " ");
            sql = sql.replaceAll("#fimylistefrage#", " ");
            sql = sql.replaceAll("#fimylisteantwort#", " ");
            sql = sql.replaceAll("#fimylistehint#", " ");

            sql = sql.replaceAll("#fimylistServiceemail#", " ");
            sql = sql.replaceAll("#fimylistServicekunde#", " ");
            sql = sql.replaceAll("#fimylistServicevorgang#", " ");
            sql = sql.replaceAll("#fimylistServicefrage#", " ");
            sql = sql.replaceAll("#fimylistServicehint#", " ");
        }
        return sql;
    }

    /**
     * Turns the configured singlemodus index name into the hint syntax of the database for table
     * frage and puts it at every ####. For example, an index named ix_a gives ' force index
     * (ix_a)' on MySQL and ' with(index=ix_a) ' on MSSQL. With no name, or another database, ####
     * becomes a single blank.
     */
    private String setGlobalIndex(String sql){
    	String indexName = Global.getSinglemodusIndex();
    	String indexHint = " ";
    	if (StringUtils.isNotEmpty(indexName)) {
            if (MXProperties.isOracle()) {
                indexHint = " /*+index (frage " + indexName + ")*/ ";
            } else if (MXProperties.isMssql()) {
                indexHint = " with(index=" + indexName + ") ";
            } else if (MXProperties.isMySql()) {
                indexHint = " force index ("+ indexName + ")";
            }
    	}
    	sql = sql.replaceAll("####", indexHint);
    	return sql;
    }

    /**
     * With singlemodusorder=1, ORDER BY email_date is appended only when the text has no 'order by
     * ' yet. It runs before limitSettings, which then receives the ordered text.
     */
    private String setOrdering(String sql) {

        if (Global.getProperty("singlemodusorder", "0").equals("1")) {
            if (sql.toLowerCase().indexOf("order by ") < 0) {
                sql = sql + " ORDER BY email_date ";
            }
        }

        return sql;
    }

    /**
     * Inlines an email_typ equality only when Email.typeExists accepts the value, so an
     * unrecognised type leaves the query without a type filter.
     */
    private String typSettings(String sql, Integer type) {
        if(Email.typeExists(type)) {
            String temp =  " frage.email_typ = "
                + type + " and ";
            sql = insertStringFromWhere(sql, temp);
        }
        return sql;
    }

    /**
     * Chooses the subproject IN list by precedence: a non-empty selection first, else owned
     * subprojects when owner, else responsibilities. An empty responsibility list yields ' 1 = 0
     * AND ', which matches no rows. For example, an empty selection, owner false and
     * responsibilities [4,9] give an IN over 4 and 9 on frage.teilprojektid.
     */
    private String teilprojectIDSettings(String sql, List<Integer> subprojectIdList, boolean owner, List<Integer> ownersubprojectId, List<Integer> responsibilities) {
    	String temp = "";

        if (subprojectIdList != null && !subprojectIdList.isEmpty()) {
        	temp = SqlInBuilder.makeSQLInFromList("frage.teilprojektid", TransformList.numbersToStrings(subprojectIdList), true) + "and ";
        } else if (owner) {
        	temp = SqlInBuilder.makeSQLInFromList("frage.teilprojektid", TransformList.numbersToStrings(ownersubprojectId), true) + "and ";
        } else if (responsibilities.isEmpty()) {
        	temp = " 1 = 0 AND ";
        } else {
        	temp = SqlInBuilder.makeSQLInFromList("frage.teilprojektid ", TransformList.numbersToStrings(responsibilities), true) + "and ";
        }
        sql = insertStringAfterAnd(sql, temp);
        return sql;

    }

    /**
     * An empty list means no language filter. Otherwise -1 is added to the caller's own list
     * before the IN list is built, so rows with frage.sprache -1 also pass, and the same list
     * object in parameterMap and the monitoring entry then contains -1 too.
     */
    private String languageIDSettings(String sql, List<Integer> languageIds) {
        if(languageIds.isEmpty()) {
            return sql;
        }
        languageIds.add(-1);
        String temp = "";
        temp = SqlInBuilder.makeSQLInFromList("frage.sprache", TransformList.numbersToStrings(languageIds),true)+"and ";
        sql = insertStringAfterAnd(sql, temp);
        return sql;
    }

    /**
     * A null or empty list means no document-type filter. Otherwise an IN on frage.email_typ is
     * added, which applies together with any single-type filter from typSettings.
     */
    private String docTypesIDSettings(String sql, List<Integer> doctypenIDs) {
        if(doctypenIDs == null || doctypenIDs.isEmpty()) {
            return sql;
        }
        String temp = SqlInBuilder.makeSQLInFromList("frage.email_typ", TransformList.numbersToStrings(doctypenIDs),true)+"and ";
        sql = insertStringAfterAnd(sql, temp);
        return sql;
    }

    /**
     * Limits the rows to a fixed set of statuses inserted at the first 'and '. It serves the
     * pseudo statuses 'bearbeitbar' and 'inoperatorqueue', which then pass '%' so that
     * statusSettings adds nothing more.
     */
    private String processSettings(String sql){
         String temp = " frage.status IN ('neu','teilbeantwortet'," +
             "'wiedervorlage','wiedervorlage-klassifikation','weitergeleitet','erledigt','extern-weitergeleitet-teilprojekt','extern-beantwortet','ueberwacht','blockiert') and ";
         sql = insertStringAfterAnd(sql, " frage.status IN ('neu','teilbeantwortet'," +
         "'wiedervorlage','wiedervorlage-klassifikation','weitergeleitet','erledigt','extern-weitergeleitet-teilprojekt','extern-beantwortet','ueberwacht','blockiert') and ");

        return sql;
    }

    /**
     * The row-limit syntax depends on the database and is left to MXProperties. getResultDirectly
     * still stops reading after limit distinct ids.
     */
    private String limitSettings(String sql, int limit) {
        return MXProperties.limitSettings(sql, limit);
    }

    /**
     * Adds a bound ' email_date > ? ' only for a positive emaildate. setBindVars uses the same
     * positive test together with selectedMode 0, the only mode in which this method is called, so
     * placeholder and bind stay paired.
     */
    private String emaildateSettings(String sql, Long emaildate) {
        if(emaildate != null && emaildate > 0) {
            String temp = " email_date > ? AND ";
            sql = insertStringAfterAnd(sql, " email_date > ? AND ");
        }
        return sql;
    }

    /**
     * Unlike emaildateSettings, the outboxtime bound is inlined and is added for any non-null
     * value, including 0. Callers therefore pass emaildate as null to setBindVars, or clear it as
     * mysend does, so that no second date is bound.
     */
    private String answerSentTimeSettings(String sql, Long emaildate) {
        if(emaildate != null){
            String temp= " frage.outboxtime > " + emaildate + " and ";
            sql = insertStringAfterAnd(sql, temp);
        }
        return sql;
    }


    /**
     * Doubles single quotes, so O'Brien becomes O''Brien. On MySQL, backslashes are doubled first
     * because MySQL treats a backslash inside a string literal as an escape by default.
     */
    private String quoteLiteral(String value) {
        String quoted = value;
        if (MXProperties.isMySql()) {
            quoted = quoted.replace("\\", "\\\\");
        }
        return quoted.replace("'", "''");
    }

    /**
     * '%' means no sender filter. Otherwise the sender, already put through setWildCards by the
     * callers, is encoded with UTFCodec and then quoted, matching how rows are decoded with
     * UTFCodec.decode. A null sender throws NullPointerException.
     */
    private String senderSettings(String sql, String sender) {
        if(!sender.equals("%")) {
            String temp = " email_sender like '"
                + quoteLiteral(UTFCodec.encode(sender)) + "' and ";
            sql = insertStringFromWhere(sql, temp);
        }
        return sql;
    }

    /**
     * Like senderSettings but for frage.status, inserted at the first 'and '; only the general
     * mode-0 list calls it.
     */
    private String statusSettings(String sql, String status) {
        if(!status.equals("%")) {
            String temp = " frage.status like '"
                + quoteLiteral(UTFCodec.encode(status)) + "' and ";
            sql = insertStringAfterAnd(sql, temp);
        }
        return sql;
    }



    /**
     * Kept only as an alias of loadSingleModusOperatorList.
     */
    @Deprecated
    public Map<Integer, String> getSingleModusOperatorList(Connection con) throws SQLException {
        return loadSingleModusOperatorList(con);
    }

    /**
     * Maps each operator id from the raw mitarbeiterListe query to 'name (loginname)' with both
     * parts decoded. Id 2 is then put as the fixed email service entry, replacing any row with
     * that id. SQLException propagates; any other exception is logged and yields an empty
     * Hashtable.
     */
    public Map<Integer, String> loadSingleModusOperatorList(Connection con) throws SQLException {
        PreparedStatement mitarbeiterListe = null;
        ResultSet rs = null;
        try {
            mitarbeiterListe = con.prepareStatement(soperatorList.toString());
            rs = mitarbeiterListe.executeQuery();
            Map<Integer, String> result = new HashMap<Integer, String>();

            while (rs.next()) {
                result.put(rs.getInt("id"),
                    UTFCodec.decode(rs.getString("name"))
                    +" ("+UTFCodec.decode(rs.getString("loginname"))+")");
            }
            result.put(2,
                "email service (email service)");
            rs.close();
            mitarbeiterListe.close();
            return result;
        } catch (SQLException ex) {
            throw ex;
        } catch (Exception ex) {
            Log.exception(ex, true);
            return new Hashtable<Integer, String>();
        } finally {
            DbUtils.closeQuietly(rs);
            DbUtils.closeQuietly(mitarbeiterListe);
        }
    }

    /**
     * The loadPersonalRequeueInfo template must supply body, comments, vorname, name,
     * email_subject and wiedervorlagezeit; otherwise getString or getLong throws SQLException.
     */
    private PersonalRequeueInfo createPersonalRequeueInfo(int id, ResultSet rs) throws SQLException {
        PersonalRequeueInfo pi = new PersonalRequeueInfo();
        pi.setQuestionId(id);
        pi.setBody(UTFCodec.decode(rs.getString("body")));
        pi.setComment(UTFCodec.decode(rs.getString("comments")));
        pi.setCustomerFirstname(UTFCodec.decode(rs.getString("vorname")));
        pi.setCustomerName(UTFCodec.decode(rs.getString("name")));
        pi.setSubject(UTFCodec.decode(rs.getString("email_subject")));
        pi.setRequeueDate(rs.getLong("wiedervorlagezeit"));
        return pi;
    }

    /**
     * teilprojektid may be negative, so the lookups and the cache key use its absolute value while
     * the SingleMode keeps the signed id. Holidays and working times from the two-minute caches
     * are set on a Subproject built from the cached info or, if none, from the id alone, and that
     * Subproject feeds the escalation time. SQL errors propagate; any other failure, including a
     * cache load failure, is logged and null is returned, which the caller adds unchanged.
     */
    private SingleMode getSingleModus(Connection con, ResultSet rs, int id, long currentTime, boolean viewfilter, boolean eflow,
            Map<Integer, SubprojectInfo> mp_subprojects, Map<Integer, ProjectInfo> mp_projects) throws SQLException {
        SingleMode sm = new SingleMode();
        try {
            ResultSetMetaData metaData = rs.getMetaData();
            int columnCount = metaData.getColumnCount();
            int subprojectId = rs.getInt("teilprojektid");
            SubprojectInfo subprojectInfo = getSubprojectInfo(Math.abs(subprojectId),mp_subprojects,con);
            Subproject subproject = subprojectInfo == null ? new Subproject(Math.abs(subprojectId)) : subprojectInfo.toSubproject();
            String cacheKey = UnitDirectory.getInstance().getUnitInfo().getMXUnitName() + '\t' + Math.abs(subprojectId);
            List<Date> holiday = HOLIDAY_CACHE.get(cacheKey);
            subproject.setHolidays(holiday);
            OperationalTime operationalTime = WORKTIME_CACHE.get(cacheKey);
            subproject.setEscalationWeekTimes(operationalTime);
            sm.setQuestionId(id);
            sm.setCustomerFirstname(UTFCodec.decode(rs.getString("vorname")));
            sm.setCustomerName(UTFCodec.decode(rs.getString("name")));
            sm.setEmailSubject(UTFCodec.decode(rs.getString("email_subject")));
            sm.setQuestionReservedFor(rs.getInt("reserviertfuer"));
            sm.setRequeueDate(rs.getLong("wiedervorlagezeit"));
            sm.setQuestionStatus(UTFCodec.decode(rs.getString("status")));
            sm.setSubprojectId(subprojectId);

            int projektId = getProjectIDFromSubproject(subprojectInfo);

            sm.setProjectId(projektId);

            // A result set with exactly 8 columns is the short form and stops after the basic
            // fields. Any other count reads every further column by name, so a template must
            // provide all of them or getString throws SQLException.
            if (columnCount == 8) {
                return sm;
            }

            sm.setEmailSender(UTFCodec.decode(rs.getString("email_sender")));
            sm.setEmailDate(rs.getLong("email_date"));
            sm.setQuestionLockedBy(rs.getInt("gesperrtvon"));
            sm.setQuestionLockedAt(new Date(rs.getLong("gesperrtam"))
                    .toString());
            sm.setEscalationLevel(rs.getInt("eskstufe"));
            sm.setEscalationStart(rs.getLong("eskalationstart"));
            sm.setPriority(rs.getInt("prioritaet"));
            sm.setRead(rs.getLong("bearbeitungszeit") != 0);
            sm.setFolderId(rs.getInt("ordnerid"));
            sm.setType(rs.getInt("email_typ"));
            sm.setLanguage(rs.getInt("sprache"));

            // The max age is Integer.MAX_VALUE when the subproject is unknown or uses rule-based
            // escalation. currentTime is taken once per query, so all rows are measured against
            // the same instant.
            sm.setEscalationTime(getMaxAge(con,Math.abs(subprojectId)),
                currentTime,sm.getQuestionReservedFor(),sm.getRequeueDate(),subproject);
            sm.setRuleBasedEscalation(isRuleBasedEscalation(subprojectInfo));
            sm.setWorkTime(isWorkingTime(subprojectInfo));
            sm.setUnsend(isUnsend(subprojectInfo));

            // The folder id is replaced by the value ServerFolder derives from the stored folder
            // id and the signed subproject id.
            int correctedQuestinFolderId = ServerFolder.correctQuestinFolderId(sm.getFolderId(), sm.getSubprojectId());
            sm.setFolderId(correctedQuestinFolderId);

            sm.setAttachment(rs.getInt("email_hasattach") == 1);
            sm.setSize(rs.getInt("email_groesse"));
            sm.setCaseId(rs.getInt("vorgangid"));
            sm.setFolderId(correctedQuestinFolderId);
            sm.setKeepOwner(rs.getInt("keepowner"));
            sm.setExtraColumnValue(1, rs.getString("email_extra1"));
            sm.setExtraColumnValue(2, rs.getString("email_extra2"));
            sm.setExtraColumnValue(3, rs.getString("email_extra3"));
            sm.setExtraColumnValue(4, rs.getString("email_extra4"));
            sm.setExtraColumnValue(5, rs.getString("email_extra5"));
            if(viewfilter){
                sm.setHeaders(rs.getString("email_headers"));
            }
            sm.setExtraColumnValue(6, rs.getString("email_extra6"));
            sm.setExtraColumnValue(7, rs.getString("email_extra7"));
            sm.setExtraColumnValue(8, rs.getString("email_extra8"));
            sm.setExtraColumnValue(9, rs.getString("email_extra9"));
            sm.setExtraColumnValue(10, rs.getString("email_extra10"));
            sm.setExtraColumnValue(11, rs.getString("email_extra11"));
            sm.setExtraColumnValue(12, rs.getString("email_extra12"));
            sm.setServicecenter(rs.getBoolean("servicecenter"));


            sm.setOriginal(rs.getBoolean("orgin"));
            // For eflow lists, the subject is prefixed with the email id; for example, id 42 with
            // subject Hi gives '42: Hi'.
            if(eflow){
                int emailId = rs.getInt("emailid");
                sm.setEmailSubject(Integer.toString(emailId) + ": "+ sm.getEmailSubject());
            }
            // answeredby and lastansweredtime are present only in some templates, so they are read
            // only when a column labelled answeredby is found by label.
            for (int i = 1; i < columnCount; i++) {
                if(metaData.getColumnLabel(i).toLowerCase().equalsIgnoreCase("answeredby")){
                    sm.setAnsweredBy(rs.getInt("answeredby"));
                    sm.setLastAnsweredTime(rs.getLong("lastansweredtime"));
                }
            }


            return sm;
        } catch (SQLException ex) {
            throw ex;
        } catch (Exception e) {
            Log.exception(e, true);
            return null;
        }
    }



	/**
	 * Invalidates the project and subproject data cached for the current unit only; the entries of
	 * other units stay.
	 */
	static void flushCacheInternal() {
		String unitName=UnitDirectory.getInstance().getUnitInfo().getMXUnitName();
		UnitProjectsAndSubprojectsCache.INSTANCE.invalidate(unitName);
	}


	/**
	 * Reads without a connection. Callers treat a null result as having no data and go on to their
	 * own fallbacks.
	 */
	private UnitProjectsAndSubprojects getCachedProjectsAndSubprojects() {
		String unitName=UnitDirectory.getInstance().getUnitInfo().getMXUnitName();
		return UnitProjectsAndSubprojectsCache.INSTANCE.get(unitName);
	}

	/**
	 * Unlike the read above, it passes the connection to the cache. getResultDirectly calls it
	 * before running the query and again afterwards to obtain the maps handed to getSingleModus.
	 */
	private UnitProjectsAndSubprojects getCurrentProjectsAndSubprojects(Connection con)
			throws SQLException {
		String unitName=UnitDirectory.getInstance().getUnitInfo().getMXUnitName();
		return UnitProjectsAndSubprojectsCache.INSTANCE.get(unitName, con);
	}




    /**
     * Returns Integer.MAX_VALUE when the subproject is missing from the cached data or its
     * rulebased_escalation flag is set, and otherwise its configured max age. An SQLException is
     * logged and yields 0. The flag comes from the per-unit 120 second cache, not from
     * SubprojectInfo.
     */
    private int getMaxAge(Connection con, int subprojectId) {
       int maxAlter = 0;

        try {
            SubprojectInfo tp = getSubprojectInfo(subprojectId);
            boolean isRuleBasedEscalation = getRuleBasedEscalation( con, subprojectId);
            if (tp == null || isRuleBasedEscalation ) {
              maxAlter = Integer.MAX_VALUE;
            } else {
                maxAlter = tp.getMaxAge();
            }
        } catch (SQLException e) {
            Log.exception(e);
        }
        return maxAlter;
    }

    /**
     * Puts con into threadLocalConnection for the loader, then reads the unit's cache, creating it
     * on first use. Guava runs the load on the thread that requests the key, which is why the
     * thread-local reaches the loader. ExecutionException is logged and gives false, and the
     * finally block removes the thread-local on every path.
     */
    private boolean getRuleBasedEscalation(Connection con, int subprojectId) throws SQLException {
      Log.debug("ServerSingleMode.getRuleBasedEscalation() called for subprojectId: "+subprojectId);
      threadLocalConnection.set(con);
      try{

        String unitName=UnitDirectory.getInstance().getUnitInfo().getMXUnitName();
        LoadingCache<Integer,Boolean> cache=ruleBasedEscalationCache.get(unitName);
        if(cache==null){
          cache=CacheBuilder.newBuilder().
            expireAfterWrite(120L, TimeUnit.SECONDS).build(new RuleBasedEscalationCacheLoader());
          ruleBasedEscalationCache.put(unitName, cache);
        }
        // Reads the map again after a possible put, so the cache in the map at this moment is the
        // one used.
        cache=ruleBasedEscalationCache.get(unitName);

        Boolean ruleBasedEscalation= cache.get(subprojectId);
        threadLocalConnection.remove();
        Log.debug("ServerSingleMode.getRuleBasedEscalation() will return: "+ruleBasedEscalation);
        return ruleBasedEscalation != null ? ruleBasedEscalation.booleanValue() : false;
      }catch(ExecutionException e){
        Log.exception(e);
        return false;
      }finally{
        threadLocalConnection.remove();
      }
    }


    private String getName(SubprojectInfo tp) {
        return (tp == null ? "" : tp.getName());
    }

    /**
     * These helpers treat a subproject missing from the cache as having the flag off.
     */
    private boolean isWorkingTime(SubprojectInfo tp) {
        return tp != null && tp.isWorkTime();
    }

    private boolean isUnsend(SubprojectInfo tp) {
        return tp != null && tp.isNotAllowedToComplete();
    }

    private boolean isRuleBasedEscalation(SubprojectInfo tp) {
      return tp != null && tp.isRuleBasedEscalation();
    }

    private SubprojectInfo getSubprojectInfo(Integer subprojectId) {
        return getSubprojectInfo(subprojectId, null);
    }

    /**
     * Looks in the given map first and falls back to the unit cache when the map is null or lacks
     * the id. It returns null when neither has the id.
     */
    private SubprojectInfo getSubprojectInfo(Integer subprojectId, Map<Integer, SubprojectInfo> mp) {
       SubprojectInfo tp=mp==null?null:mp.get(subprojectId);
       if(tp==null){
          UnitProjectsAndSubprojects cached=getCachedProjectsAndSubprojects();
          tp=cached==null?null:cached.getSubprojectMap().get(subprojectId);
        }
        return tp;
    }

    /**
     * When neither the map nor the cache knows the id, flushCache is called and the unit's data is
     * fetched again with the connection before giving up with null. An unknown id therefore costs
     * one reload per call.
     */
    private SubprojectInfo getSubprojectInfo(Integer subprojectId, Map<Integer, SubprojectInfo> mp, Connection con) throws SQLException {
        SubprojectInfo tp = getSubprojectInfo(subprojectId,mp);
        if (tp == null){
            flushCache();
            UnitProjectsAndSubprojects current=getCurrentProjectsAndSubprojects(con);
            tp=current==null?null:current.getSubprojectMap().get(subprojectId);
        }
        return tp;
    }

    /**
     * Unlike the subproject lookup, a non-null map is the only first source here, and the unit
     * cache is consulted only when mp is null. The same flush-and-fetch fallback then follows.
     */
    private ProjectInfo getProjectInfo(Integer projectId, Map<Integer, ProjectInfo> mp, Connection con) throws SQLException {
        ProjectInfo tp;
        if(mp==null){
          UnitProjectsAndSubprojects cached=getCachedProjectsAndSubprojects();
          tp=cached==null?null:cached.getProjectMap().get(projectId);
        }else{
          tp=mp.get(projectId);
        }
        if (tp == null) {
            flushCache();
            UnitProjectsAndSubprojects current=getCurrentProjectsAndSubprojects(con);
            tp=current==null?null:current.getProjectMap().get(projectId);
        }
        return tp;
    }

    /**
     * A subproject unknown to the cache gives project id 0.
     */
    private int getProjectIDFromSubproject(SubprojectInfo tp) {
        return (tp == null ? 0 : tp.getProjectId());
    }

    private String getProjectName(Integer projectId, Map<Integer, ProjectInfo> mp, Connection con) throws SQLException {
        ProjectInfo p = getProjectInfo(projectId, mp, con);
        if (p != null) {
            return p.getName();
        }
        Log.debug("SingleModus pro " + projectId+" not found ");
        return "";
    }

    /**
     * Polling entry for a session: it first runs the stored query synchronously through
     * loadSingleMode, then hands out the SingleModeResult under the sessionIds lock. Once
     * getResult is non-null, the entry is removed and marked completed, so a second poll with the
     * same id gets a new result flagged running. After an SQLException only setException is
     * called, and the entry stays until getResult is non-null or the cleaner drops it.
     */
    public SingleModeResult getSingleModeResult(Connection con,
        String sessionId){
        loadSingleMode(con, sessionId);
        SingleModeResult result=null;
        boolean b=false;
        String unitName=UnitDirectory.getInstance().getUnitInfo().getMXUnitName();
        synchronized (sessionIds) {
            HashMap<String,SessionState>session_hm=sessionIds.get(unitName);
            SessionState state = session_hm.get(sessionId);
            if(state!=null){
                result=session_hm.get(sessionId).getSingleModeResult();
                if(result!=null && result.getResult()!=null){
                    session_hm.remove(sessionId);
                    result.setRunning(false);
                    result.setCompleted(true);
                    b=true;
                }
            }
            if(!b){
                if(result==null){
                    result = new SingleModeResult();
                }
                result.setRunning(true);
                result.setCompleted(false);
            }
            Log.debug("number of sessionIds : " +  session_hm.size() + " mandant: "+unitName);
        }
        return result;
    }
    /**
     * Unpacks the 13 positional parameters stored by getSessionId in this order: status, sender,
     * owner, emaildate, limit, selection, owned, responsibilities, languages, type, document
     * types, viewfilter, selectedMode. A different order or type throws ClassCastException, and an
     * unknown session id returns without effect. The result list or the SQLException is stored on
     * the session's SingleModeResult.
     */
    private void loadSingleMode(Connection con,
        String sessionId) {
        SessionState state = null;
        int operatorId = 0;
        String unitName=UnitDirectory.getInstance().getUnitInfo().getMXUnitName();
        HashMap<String,SessionState>sessions_hm=sessionIds.get(unitName);
        synchronized (sessionIds) {
            state = sessions_hm.get(sessionId);
        }
        if(state==null){
        	return;
        }
        List<Object> parameter = state.getParameter();
        operatorId = state.getOperatorId();
        String questionStatus = (String) parameter.get(0);
        String sender =  (String)parameter.get(1);
        boolean owner =  (Boolean)parameter.get(2);
        Long emaildate = (Long)parameter.get(3);
        Integer limit = (Integer)parameter.get(4);
        List<Integer> subprojectIdList = (List<Integer>)parameter.get(5);
        List<Integer> ownersubprojectId = (List<Integer>)parameter.get(6);
        List<Integer> responsibility = (List<Integer>)parameter.get(7);
        List<Integer> languageIds = (List<Integer>)parameter.get(8);
        Integer type = (Integer)parameter.get(9);
        List<Integer> doctypenIDs = (List<Integer>)parameter.get(10);
        Boolean viewfilter = (Boolean)parameter.get(11);
        Integer selectedMode = (Integer)parameter.get(12);

        try{
            List<SingleMode> result = getResultDirectly(con, operatorId, questionStatus,
                    sender, owner, emaildate,limit, subprojectIdList, ownersubprojectId,
                    responsibility, languageIds, type,
                    doctypenIDs, viewfilter, selectedMode);
            state.getSingleModeResult().setResult(result);
        }catch(SQLException e){
            state.getSingleModeResult().setException(e);
        }

    }

    /**
     * Returns an empty list without running the query when no subprojects are selected, none are
     * assigned and owner is off. Otherwise it picks the template by questionStatus. A status
     * without its own template uses the general list with a status LIKE in mode 0, and the
     * all-operators outbox query in other modes. The finally block closes the statement, logs the
     * SQL and sends the monitoring entry even on early return or exception.
     */
    public List<SingleMode> getResultDirectly(Connection conPool, int operatorId, String questionStatus, String sender, boolean owner, Long emaildate,Integer limit,
            List<Integer> subprojectIdList, List<Integer> ownersubprojectId, List<Integer> responsibility, List<Integer> languageIds, Integer type,
            List<Integer> doctypenIDs, Boolean viewfilter, Integer selectedMode) throws SQLException{
		// Records the call arguments and the subset that shapes the query. emaildate is added as a
		// date parameter, and the wildcarded sender is added later once it has been computed.
		DatabaseMonitoringEntry dbMonitoringEntry=new DatabaseMonitoringEntry();
	    dbMonitoringEntry.setFunctionParameters(new Object[]{operatorId, questionStatus, sender, owner, emaildate, limit,
	        subprojectIdList, ownersubprojectId, responsibility, languageIds, type, doctypenIDs, viewfilter, selectedMode});
	    dbMonitoringEntry.setQueryParameters(new Object[]{operatorId, questionStatus, owner,
	        limit, subprojectIdList, ownersubprojectId, responsibility, languageIds, type, doctypenIDs,
	        viewfilter, selectedMode});
	    dbMonitoringEntry.addQueryDateParameter(emaildate);
        String sql="";
        PreparedStatement singleModusListe = null;
        ResultSet rs = null;
        // Named copy of the arguments for the IServerSystem rule hook in updateSingleModus. It
        // holds the values as passed in, so emaildate here keeps its value even after the mysend
        // branch clears the local.
        Map<String,Object> parameterMap = new HashMap<String,Object>();
        parameterMap.put("operatorId",operatorId);
        parameterMap.put("questionState",questionStatus);
        parameterMap.put("senderFilter",sender);
        parameterMap.put("owner",owner);
        parameterMap.put("emaildate",emaildate);
        parameterMap.put("limit",limit);
        parameterMap.put("subprojectIdList",subprojectIdList);
        parameterMap.put("ownersubprojectIdList",ownersubprojectId);
        parameterMap.put("listOfResponsibilities",responsibility);
        parameterMap.put("languageIdsList",languageIds);
        parameterMap.put("documentType",type);
        parameterMap.put("allowedDoctypenIdList",doctypenIDs);
        parameterMap.put("viewfilter",viewfilter);
        parameterMap.put("selectedMode",selectedMode);

        try {
            // A null selection or responsibility list throws NullPointerException here, so callers
            // pass empty lists rather than null.
            if (subprojectIdList.isEmpty() && responsibility.isEmpty() && !owner) {
                return Collections.emptyList();
            }

            // Fetches the unit's project data with the connection before the query; the maps for
            // row mapping are taken after execution.
            getCurrentProjectsAndSubprojects(conPool);
            sender = setWildCards(sender, true);
            dbMonitoringEntry.addQueryParameter(sender);
            // Most statuses follow the same two steps with their own template:
            // getPreparedStatementExt builds and prepares the statement, and setBindVars fills the
            // parameters. isReservedFor is true for user, userInfo and mysend, which bind the
            // operator id last.
            if(questionStatus.equals("wiedervorlageFrage")){
                sql = sqlStrings.get(srequeueQuestionList);
                singleModusListe = getPreparedStatementExt(conPool, sql,
                    sender, emaildate,subprojectIdList, owner, ownersubprojectId, responsibility,
                    languageIds, limit, type, doctypenIDs, selectedMode, viewfilter, questionStatus,operatorId);
                singleModusListe = setBindVars(singleModusListe,emaildate,selectedMode,operatorId,false, false);
            }
            else if (questionStatus.equals("ueberwacht")) {
                sql = sqlStrings.get(smonitoredList);

                singleModusListe = getPreparedStatementExt(conPool, sql,
                    sender, emaildate, subprojectIdList, owner, ownersubprojectId, responsibility,
                    languageIds, limit, type, doctypenIDs, selectedMode, viewfilter, questionStatus,operatorId);
                singleModusListe = setBindVars(singleModusListe,emaildate,selectedMode,operatorId,false, false);

            } else if (questionStatus.equals("ueberwachtFrage")) {
                sql = sqlStrings.get(smonitoredQuestionList);
                singleModusListe = getPreparedStatementExt(conPool, sql,
                    sender, emaildate, subprojectIdList, owner, ownersubprojectId, responsibility,
                    languageIds, limit, type, doctypenIDs, selectedMode, viewfilter, questionStatus,operatorId);
                singleModusListe = setBindVars(singleModusListe,emaildate,selectedMode,operatorId,false, false);
            } else if (questionStatus.equals("ungelesen")) {
                sql = sqlStrings.get(sunreadList);
                singleModusListe = getPreparedStatementExt(conPool, sql,
                sender, emaildate, subprojectIdList, owner, ownersubprojectId, responsibility,
                languageIds, limit, type, doctypenIDs, selectedMode, viewfilter, questionStatus,operatorId);

                singleModusListe = setBindVars(singleModusListe,emaildate,selectedMode,operatorId,false, false);
            } else if (questionStatus.equals("user")) {
                sql = sqlStrings.get(suserList);
                singleModusListe = getPreparedStatementExt(conPool, sql,
                    sender, emaildate, subprojectIdList, owner, ownersubprojectId, responsibility,
                    languageIds, limit, type, doctypenIDs, selectedMode, viewfilter, questionStatus,operatorId);
                singleModusListe = setBindVars(singleModusListe,emaildate,selectedMode,operatorId,true, false);

            } else if (questionStatus.equals("userInfo")) {
                sql = sqlStrings.get(sInfoUserList);
                singleModusListe = getPreparedStatementExt(conPool, sql,
                    sender, emaildate, subprojectIdList, owner, ownersubprojectId, responsibility,
                    languageIds, limit, type, doctypenIDs, selectedMode, viewfilter, questionStatus,operatorId);
                singleModusListe = setBindVars(singleModusListe,emaildate,selectedMode,operatorId,true, false);
            } else if (questionStatus.equals("erledigt")) {
                sql = sqlStrings.get(scompleteList);
                singleModusListe = getPreparedStatementExt(conPool, sql,
                    sender, emaildate, subprojectIdList, owner, ownersubprojectId, responsibility,
                    languageIds, limit, type, doctypenIDs, selectedMode, viewfilter, questionStatus,operatorId);
                singleModusListe = setBindVars(singleModusListe,emaildate,selectedMode,operatorId,false, false);
            }  else if (questionStatus.equals("eflow")) {
                sql = sqlStrings.get(seflowList);
                singleModusListe = getPreparedStatementExt(conPool, sql, sender,
                    emaildate, subprojectIdList, owner, ownersubprojectId, responsibility, languageIds,
                    limit, type, doctypenIDs, selectedMode, viewfilter, questionStatus,operatorId);
                singleModusListe = setBindVars(singleModusListe,emaildate,selectedMode,operatorId,false, false);

            }else if (questionStatus.equals("neu")) {
                sql = sqlStrings.get(snewList);
                singleModusListe = getPreparedStatementExt(conPool,
                    sql, sender, emaildate, subprojectIdList, owner, ownersubprojectId, responsibility,
                    languageIds, limit, type, doctypenIDs, selectedMode, viewfilter, questionStatus,operatorId);
                singleModusListe = setBindVars(singleModusListe,emaildate,selectedMode,operatorId,false, false);
                } else if (questionStatus.equals("mysend")) {
                	// The outbox time is inlined by answerSentTimeSettings and emaildate is
                	// cleared, so getPreparedStatementExt adds no email_date placeholder and
                	// setBindVars binds no date. The operator id is then bound as the reserved-for
                	// parameter.
                	sql = sqlStrings.get(smyList);
                	sql = answerSentTimeSettings(sql,emaildate);
                    emaildate = null;
                    singleModusListe = getPreparedStatementExt(conPool, sql, sender, emaildate, subprojectIdList,
                    	owner, ownersubprojectId, responsibility, languageIds, limit, type, doctypenIDs, selectedMode, viewfilter,
                    	questionStatus,operatorId);
                    singleModusListe = setBindVars(singleModusListe,emaildate,selectedMode,operatorId,true, false);

                } else if (questionStatus.equals("allevonmirgesendet")) {
               // The outbox text is restricted to the operator through an inlined abs(email_mid)
               // and prepared directly, so the ordering, limit and SQL_NO_CACHE steps of
               // getPreparedStatementExt are skipped. Passing null keeps setBindVars from binding
               // a date.
               sql = getPreparedStatementOutBox(conPool, sql,sender,
                   emaildate, subprojectIdList, owner, ownersubprojectId, responsibility, languageIds,
                   limit, type, doctypenIDs, selectedMode,operatorId,viewfilter,false);
                   singleModusListe = conPool.prepareStatement(sql);
                   singleModusListe = setBindVars(singleModusListe,null,selectedMode,operatorId,false, true);
               }else if (questionStatus.equals("validierungklassifizierung")) {
                 sql = sqlStrings.get(sValidationClassification);
				 singleModusListe = getPreparedStatementExt(conPool, sql,
                 sender, emaildate, subprojectIdList, owner, ownersubprojectId, responsibility,
                 languageIds, limit, type, doctypenIDs, selectedMode, viewfilter, questionStatus,operatorId);
                 singleModusListe = setBindVars(singleModusListe,emaildate,selectedMode,operatorId,false, false);
               }else if (questionStatus.equals("validierungextraktion")) {
                 sql = sqlStrings.get(sValidationExtraction);
                 singleModusListe = getPreparedStatementExt(conPool, sql,
                 sender, emaildate, subprojectIdList, owner, ownersubprojectId, responsibility,
                 languageIds, limit, type, doctypenIDs, selectedMode, viewfilter, questionStatus,operatorId);
                 singleModusListe = setBindVars(singleModusListe,emaildate,selectedMode,operatorId,false, false);
               }else if (questionStatus.equals("validierunghold")) {
                 sql = sqlStrings.get(sValidationHold);
                 singleModusListe = getPreparedStatementExt(conPool, sql,
                 sender, emaildate, subprojectIdList, owner, ownersubprojectId, responsibility,
                 languageIds, limit, type, doctypenIDs, selectedMode, viewfilter, questionStatus,operatorId);
                 singleModusListe = setBindVars(singleModusListe,emaildate,selectedMode,operatorId,false, false);

                }else if(questionStatus.equals("bearbeitet")){
                	// Binds four parameters by hand and bypasses every filter builder and the
                	// helper-table bind: emaildate, two type bounds and the operator id. Type 5
                	// gives 4 and 6; type -1 gives -1 and Integer.MAX_VALUE. A null emaildate or
                	// type throws NullPointerException on unboxing.
                	sql = sqlStrings.get(sProccessedList);
                	singleModusListe=conPool.prepareStatement(sql);
                	singleModusListe.setLong(1, emaildate);
                	singleModusListe.setInt(2, type!=-1?type-1:-1);
                	singleModusListe.setInt(3, type!=-1?type+1:Integer.MAX_VALUE);
                	singleModusListe.setInt(4, operatorId);
    			} else if (selectedMode == 0){
                sql = sqlStrings.get(ssingleModusListe);
                if(questionStatus.equals("bearbeitbar")){
                    questionStatus = "%";
                    sql = processSettings(sql);
                }else if(questionStatus.equals("inoperatorqueue")){
                    questionStatus = "%";
                    sql = processSettings(sql);
                    sql = addInqueueSetting(sql);
                }
                singleModusListe = getPreparedStatementExt(conPool, statusSettings(sql, questionStatus),
                sender, emaildate, subprojectIdList, owner, ownersubprojectId, responsibility,
                languageIds, limit, type, doctypenIDs, selectedMode, viewfilter, questionStatus,operatorId);
                singleModusListe = setBindVars(singleModusListe,emaildate,selectedMode,operatorId,false, false);
            } else {
           String sqll = getPreparedStatementOutBox(conPool, sql,sender,
                emaildate, subprojectIdList, owner, ownersubprojectId, responsibility, languageIds,
                limit, type, doctypenIDs, selectedMode,operatorId,viewfilter,true);
                singleModusListe = conPool.prepareStatement(sqll);
                singleModusListe = setBindVars(singleModusListe,emaildate,selectedMode,operatorId,false, true);
            }
            rs = singleModusListe.executeQuery();
            // Rows may repeat an id, so only the first row per id is mapped, and reading stops
            // once limit entries are collected. A null from getSingleModus still counts toward the
            // limit.
            List<SingleMode> ergebnis = new ArrayList<SingleMode>(limit);

            // The project maps are fetched once per query and passed down, so rows do not each go
            // back to the unit cache. When no data is returned, the lookups in getSingleModus fall
            // back to the cache themselves.
            UnitProjectsAndSubprojects current = getCurrentProjectsAndSubprojects(conPool);
            Map<Integer, SubprojectInfo> subprojectMap = current == null ? null : current.getSubprojectMap();
            Map<Integer, ProjectInfo> projectMap = current == null ? null : current.getProjectMap();

            Set<Integer> distinct = new HashSet<Integer>();
            long currentTime = System.currentTimeMillis();
            while (rs.next() && ergebnis.size() < limit) {
                int key = rs.getInt("id");
                if(distinct.add(key)) {
                    SingleMode sm = getSingleModus(conPool, rs, key, currentTime, viewfilter, questionStatus.equals("eflow"), subprojectMap, projectMap);
                    if (questionStatus.equals("ueberwachtFrage") && sm != null)
                        sm.setCustomerFirstname("");
                    ergebnis.add(sm);
                }
            }
            // Runs the rule hook after the list is complete, so rules see and may change the final
            // entries; it runs for an empty list as well.
            updateSingleModus(conPool,ergebnis, parameterMap);
            return ergebnis;
        } finally {
            DbUtils.closeQuietly(rs);
            DbUtils.closeQuietly(singleModusListe);
            showSql("SQL Singlemodus: " + sql, true);
            DatabaseMonitoringServiceClient.insertData(dbMonitoringEntry.summarize());
        }
    }




    /**
     * Follows the same flow as getResultDirectly but uses the loadPersonalRequeueInfo template,
     * with questionStatus fixed to 'userInfo', viewfilter off and the operator bound as
     * reserved-for. It has no rule hook, project lookups or monitoring entry. Rows are
     * deduplicated by id up to limit, and errors while closing are logged instead of thrown.
     */
    public List<PersonalRequeueInfo> loadPersonalRequeueInfo(Connection con, int operatorId, String sender, boolean owner, Long emaildate,Integer limit,
        List<Integer> subprojectIdList, List<Integer> ownersubprojectId, List<Integer> responsibility, List<Integer> languageIds, Integer type, List<Integer> doctypenIDs, Integer selectedMode) throws SQLException{
        String sql="";
        PreparedStatement perseonalrequeueList = null;
        ResultSet rs = null;
        String questionStatus = "userInfo";
        try {
            if (subprojectIdList.isEmpty() && responsibility.isEmpty() && !owner) {
                return Collections.emptyList();
            }

            sender = setWildCards(sender, true);
            sql = sqlStrings.get(sloadPersonalRequeueInfoList);
            perseonalrequeueList = getPreparedStatementExt(con, sql, sender, emaildate, subprojectIdList, owner, ownersubprojectId, responsibility, languageIds,
                    limit, type, doctypenIDs, selectedMode, false, questionStatus,operatorId);
            perseonalrequeueList = setBindVars(perseonalrequeueList,emaildate,selectedMode,operatorId,true, false);


            rs = perseonalrequeueList.executeQuery();
            List<PersonalRequeueInfo> ergebnis = new ArrayList<PersonalRequeueInfo>(limit);
            Set<Integer> distinct = new HashSet<Integer>();
            while (rs.next() && ergebnis.size() < limit) {
                int key = rs.getInt("id");
                if(distinct.add(key)) {
                    ergebnis.add(createPersonalRequeueInfo(key, rs));
                }
            }
            return ergebnis;
        } finally {

            try{
                if (rs!=null){
                    rs.close();
                }
                if (perseonalrequeueList != null) {
                    perseonalrequeueList.close();
                }
            }catch (Exception e) {
                Log.exception(e);
            }
            showSql("SQL Singlemodus: " + sql, true);
        }

    }

    /**
     * Binds in the order the builders leave placeholders in the text. The helper-table operator id
     * comes first when singlemodus.helpertable=1, then email_date when selectedMode is 0 and
     * emaildate is positive, then the operator id for reserved-for templates. For example, helper
     * table on, mode 0, emaildate 5000 and reserved-for give operatorId at 1, 5000 at 2 and
     * operatorId at 3. The conditions mirror subprojectsIds and emaildateSettings, so a change on
     * one side needs the same change on the other.
     */
    private PreparedStatement setBindVars(PreparedStatement singleModusListe, Long emaildate,Integer selectedMode, int operatorId, boolean isReservedFor, boolean isOutBox) throws SQLException{
        int psIndex = 1;
        boolean smEnabled="1".equals(Global.getProperty("singlemodus.helpertable", "0"));

        if (smEnabled){
            singleModusListe.setInt(psIndex++, operatorId);
        }

        boolean emailPredicate=emaildate != null && emaildate > 0;

        if ( selectedMode == 0 && emailPredicate ){
            singleModusListe.setLong(psIndex, emaildate);
            psIndex++;
        }

        if (isReservedFor) {
            singleModusListe.setInt(psIndex, operatorId);
        }
        return singleModusListe;
    }


    /**
     * Reads teilprojekt.rulebased_escalation for one id on the connection that the loading thread
     * put into threadLocalConnection, so it works only inside getRuleBasedEscalation. An id with
     * no row loads false. The connection is borrowed, and only the statement and result set are
     * closed here.
     */
    private static class RuleBasedEscalationCacheLoader extends CacheLoader<Integer, Boolean> {

      @Override
      public Boolean load(Integer subprojectIds) throws Exception {
        Log.debug("Rulebased-Escalation-Cache: loading for Subproject: "+subprojectIds);
        Connection con=threadLocalConnection.get();
        boolean result=false;
        PreparedStatement ruleBasedSQL = null;
        ResultSet rs = null;
        try {
          ruleBasedSQL = con.prepareStatement("select rulebased_escalation from teilprojekt where id= ?");
          ruleBasedSQL.setInt(1, subprojectIds);
          rs = ruleBasedSQL.executeQuery();
          if(rs.next()){
            result=rs.getBoolean("rulebased_escalation");
          }
        } finally {
          DbUtils.closeQuietly(rs);
          DbUtils.closeQuietly(ruleBasedSQL);
        }
        return result;
      }

    }

    /**
     * Daemon thread, started from its own constructor, that wakes every 60 seconds and removes
     * sessions older than ten minutes (600000 ms) under the sessionIds lock. For example, a
     * session stamped at t is dropped at the first sweep after t + 600000. It sweeps the unit that
     * UnitDirectory reports on this thread, swallows interrupts and keeps looping, and as a daemon
     * it does not keep the JVM alive.
     */
    class SessionCleaner extends Thread implements Runnable{

        public SessionCleaner(){
            setDaemon(true);
            start();
        }

        @Override
        public void run(){
            while(true){
                try{
                    Thread.sleep(60000);
                }catch(InterruptedException ignore){}
                String unitName=UnitDirectory.getInstance().getUnitInfo().getMXUnitName();
                synchronized (sessionIds) {
                    HashMap<String,SessionState>sessions_hm=sessionIds.get(unitName);
                    if(sessions_hm!=null ){
                        Iterator<String> it = sessions_hm.keySet().iterator();
                        while( it.hasNext() ){
                            String sessionId = it.next();
                            if( sessions_hm.get(sessionId).getTimestamp() < System.currentTimeMillis() - 10 * 60 * 1000){
                                it.remove();
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * Holds one pending query: the result object handed out by polls, plus the operator and
     * positional parameters that loadSingleMode runs. The timestamp is set once in getSessionId
     * and never refreshed by polls, so a session ages out ten minutes after creation however often
     * it is polled.
     */
    class SessionState{
        private SingleModeResult smr = null;
        private int  operatorId;
        private List<Object> parameter= null;
        private long timestamp = 0;

        public void setSingleModeResult(SingleModeResult result){
            smr = result;
        }

        public SingleModeResult getSingleModeResult(){
            return smr;
        }

        public void setOperatorId(int operatorId){
            this.operatorId = operatorId;
        }

        public int getOperatorId(){
            return operatorId;
        }

        public void setParameter(List<Object> parameter){
            this.parameter = parameter;
        }

        public List<Object> getParameter(){
            return parameter;
        }

        public void setTimestamp(long timestamp){
            this.timestamp = timestamp;
        }

        public long getTimestamp(){
            return timestamp;
        }
    }

}
