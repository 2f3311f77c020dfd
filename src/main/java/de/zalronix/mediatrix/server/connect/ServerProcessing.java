/*
 * Picks the next question an operator should work on by splicing per-operator filters
 * (subprojects, languages, document types) into SQL templates loaded from properties and running
 * them over the given JDBC connection. getProcessing reads a positional parameter list, builds the
 * filter fragments and dispatches in one of three ways: a notification lookup when a notification
 * option is set, a prefetch through the operator's routing model, or getNextQuestion, which uses
 * the registered routing model or falls back to getNextQuestionDefaultClassic. The classic path
 * first counts the available questions, then tries the urgent, requeue, keep-owner and standard
 * queries in that order and returns the first hit. When opmodus.helpertable is "1", subproject
 * filtering joins the operator_selection table, which prepareOperatorSelection refills per
 * operator. When OP-mode lock is on, candidate ids are collected in batches and checkQuestionId
 * filters them.
 */
package de.zalronix.mediatrix.server.connect;

import de.zalronix.base.Global;
import de.zalronix.base.MXProperties;
import de.zalronix.base.MXString;
import de.zalronix.base.UnitDirectory;
import de.zalronix.mediatrix.api.API;
import de.zalronix.mediatrix.api.interfaces.routing.RoutingModel;
import de.zalronix.mediatrix.api.server.ISProcessing;
import de.zalronix.mediatrix.data.Operator;
import de.zalronix.mediatrix.data.Question;
import de.zalronix.mediatrix.modules.monitoring.db.DatabaseMonitoringServiceClient;
import de.zalronix.mediatrix.modules.tools.logger.Log;
import de.zalronix.mediatrix.modules.tools.logger.NTLog;
import de.zalronix.mediatrix.monitoring.db.data.DatabaseMonitoringEntry;
import de.zalronix.mediatrix.monitoring.db.data.WORKING_MODE;
import de.zalronix.mediatrix.server.routing.KeepOwnerRoutingModel;
import de.zalronix.mediatrix.server.routing.RoutingModelRegistry;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.dbutils.DbUtils;
import org.elasticsearch.common.netty.util.internal.ConcurrentHashMap;

/**
 * Implementation of the ISProcessing (server side).
 * 
 */
public class ServerProcessing extends ServerCommon implements ISProcessing {
	
	/**
	 * Holds, per CX unit name, the epoch millis after which releasePrefetched may run its update
	 * again; it is static, so every instance in the JVM shares the same throttle.
	 */
	private static ConcurrentMap<String, AtomicLong> releaseTimeCache = new ConcurrentHashMap<>();
	
	/**
	 * SQL templates read in the constructor; filter fragments are inserted into copies of them
	 * with insertStringFromWhere, so the placeholder order in each template must match the
	 * setInt/setLong calls in the method that uses it.
	 */
	private MXString semailDistributerRouting2_ko            = null;
	private MXString semailDistributerRouting1               = null;
	private MXString semailDistributerRouting2               = null;
	private MXString semailDistributer1                      = null;
	private MXString semailDistributer2                      = null;
	private MXString scount                                  = null;
	private MXString sloadNotification                       = null;
	private MXString surgentDistributer                      = null;
	private MXString sfindCustomer                           = null;
	private MXString scheckLock                              = null;
	private MXString sextraUrgentDistributer 				 = null;
	private MXString sextraEmailDistributer1 				 = null;
	private MXString sextraEmailDistributer2 				 = null;
	private MXString sextracount            				 = null;
	private MXString sreleasePrefetched     				 = null;

	
	/**
	 * Maps a unit-and-operator key to the subproject signature last written to operator_selection,
	 * so the helper table is only rewritten when that signature changes.
	 */
	private final Map<String, String> operatorSelectionMap = new HashMap<String, String>();

	public ServerProcessing() {
		MXProperties prop = MXProperties.loadForClass(ServerProcessing.class);
		semailDistributer1                 = prop.get("emailverteiler1");
		sextraEmailDistributer1            = prop.get("extraemailverteiler1");
		semailDistributer2                 = prop.get("emailverteiler2");
		sextraEmailDistributer2            = prop.get("extraemailverteiler2");
		semailDistributerRouting1          = prop.get("emailverteilerrouting1");
		semailDistributerRouting2_ko       = prop.get("emailverteilerrouting2_ko");
		semailDistributerRouting2          = prop.get("emailverteilerrouting2");
		sloadNotification                  = prop.get("loadbenachrichtigung");
		surgentDistributer                 = prop.get("dringlichverteiler");
		sextraUrgentDistributer 		   = prop.get("extradringlichverteiler");
		sfindCustomer                      = prop.get("findkunde");
		scheckLock                         = prop.get("checksperre");
		scount                             = prop.get("count");
		sextracount                        = prop.get("extracount");
		sreleasePrefetched                 = prop.get("releasePrefetched");
		
		initializeMaxQueue();
	}
	
	/**
	 * Reads maxopqueue on every call with a default of 100; a value that does not parse (e.g.
	 * "abc") is logged and 100 is returned instead.
	 */
	private int initializeMaxQueue(){
		int maxqueue = 100;
		try{
			maxqueue = Integer.parseInt(Global.getProperty("maxopqueue", "100"));
		} catch (Throwable e) {
			Log.message("maxopqueue couldn't be parsed:" + Global.getProperty("maxopqueue", "100"));
			Log.exceptionThrowable(e);
		}
		return maxqueue;
	}
	
	@SuppressWarnings("unused")
	private ServerProcessing(final boolean dummy) {
		// private Constructor - will never be called
	}

	/**
	 * Parameter layout by index: 0 subproject ids, 1 languages, 2 role, 3 notification option, 4
	 * notification customer id, 5 notification question date (Long), 6 document types, 7 routing
	 * model id. A wrong type at index 7 throws out of the method; wrong types at indexes 0 to 6
	 * are caught below, logged, and the method returns null.
	 */
	public Question getProcessing(final Connection con, final int id, final List<Object> parameter, final boolean prefetch) throws SQLException {
		
		// Created before any work, so the outer finally records a monitoring entry for every call,
		// including early returns and exceptions.
		DatabaseMonitoringEntry dbMonitoringEntry = new DatabaseMonitoringEntry();
		try {
			dbMonitoringEntry.setWorkingMode(WORKING_MODE.OPERATOR);
			dbMonitoringEntry.setFunctionParameters(new Object[] { id, parameter, prefetch });
			
			Question frage = null;
			Operator op = (Operator) API.getServerAPI().getOperatorAPI().load(con, id);

			// An unknown operator id ends the call with null before any question query runs.
			if (op == null) return null;
			
			// Overrides the operator's routing model with the one from the request, so
			// getRoutingModel later resolves the model the caller asked for.
			op.setRoutingModel((Integer)parameter.get(7));

			// create result set holder
			PreparedStatement st = null;
			ResultSet rs = null;
			try {
				@SuppressWarnings("unchecked")
				List<Integer> subprojects = (List<Integer>)parameter.get(0);
				@SuppressWarnings("unchecked")
				List<Integer> listOfLanguages = (List<Integer>)parameter.get(1);
				String role = ((String)parameter.get(2)).trim();
				int notificationOption = (Integer)parameter.get(3);
				int notificationCustomerId = (Integer)parameter.get(4);
				long notificationQuestionDate = (Long)parameter.get(5);
				@SuppressWarnings("unchecked")
				List<Integer> doctypes = (List<Integer>) parameter.get(6);			
				
				// An operator with no subprojects cannot match any question, so no query is run.
				if (subprojects.isEmpty()) {
					Log.debug("RT:> No responsibilities.");
					return null;
				}
				
				String subprojectIds = Connect.listToString(subprojects);
				if (subprojectIds.length() == 0){
					subprojectIds = "0";
				}
				
				// Helper-table mode replaces the inline IN list with a join on operator_selection
				// in every query built below.
				boolean opModusTable = Global.getProperty("opmodus.helpertable", "0").equals("1");
				
				String subprojectsSql = null;
				
				if ( opModusTable ) {		
					// The table must be refreshed before the subquery from opModusTableStatement
					// reads this operator's rows from it.
					prepareOperatorSelection(con, subprojects, id);						
					subprojectsSql = " frage.teilprojektid IN (" + opModusTableStatement(id) + ") ";
				} else {				
					// build responsibilities expression
					subprojectsSql = SqlInBuilder.makeSQLInFromList("frage.teilprojektid", TransformList.numbersToStrings(subprojects), true);
				} 
				
				// Each fragment ends in "AND " so it chains with the condition that follows it
				// once inserted into a template.
				subprojectsSql = subprojectsSql + "AND ";
				
				// build language condition
				String sprachenString = null;
				// An empty language list leaves sprachenString null, and the later methods then
				// skip the language filter entirely.
				if (!listOfLanguages.isEmpty()) {
					sprachenString = " frage.sprache IN (" + Connect.listToString(listOfLanguages) + ") AND ";
				} // end if

				String doctypeString = null;
				if (!doctypes.isEmpty()) {
					doctypeString = SqlInBuilder.makeSQLInFromList("email_typ", TransformList.numbersToStrings(doctypes), true) + "AND ";
				}
				
				// A non-zero notification option takes priority over normal selection, but only
				// outside prefetch mode; prefetch ignores it here and passes it on.
				if (!prefetch) {
					if (notificationOption != 0) {
						dbMonitoringEntry.setQueryParameters(new Object[] { id, listOfLanguages, doctypes, notificationOption, notificationCustomerId, notificationQuestionDate, subprojectsSql, sprachenString, doctypeString });
						return getNotificationQuestion(con, id, listOfLanguages, doctypes, notificationOption, notificationCustomerId, notificationQuestionDate, subprojectsSql, sprachenString, doctypeString);
					}
					else {
						dbMonitoringEntry.setQueryParameters(new Object[] { id, op, subprojectsSql, listOfLanguages, doctypes, notificationOption, notificationCustomerId, notificationQuestionDate, role, false });
						return getNextQuestion(con, id, op, subprojectsSql, listOfLanguages, doctypes, notificationOption,
								notificationCustomerId, notificationQuestionDate, role, false);
					}
				} else {
					dbMonitoringEntry.setQueryParameters(new Object[] { id, op, subprojectsSql, listOfLanguages, doctypes, notificationOption, notificationCustomerId, notificationQuestionDate, role });
					return prefetchQuestion(con, id, op, subprojectsSql, listOfLanguages, doctypes, notificationOption,
							notificationCustomerId, notificationQuestionDate, role);
				}
			}
			catch (SQLException ex) {
				// SQLExceptions are rethrown unchanged so callers see database failures; any other
				// exception is only logged and null is returned.
				throw ex;
			}
			catch (Exception ex) {
				Log.exception(ex);
			}
			finally {
				if (rs != null) rs.close();
				if (st != null) st.close();
			}
			return frage;
		} finally {
			DatabaseMonitoringServiceClient.insertData(dbMonitoringEntry.summarize());
		}
	}

	/**
	 * Stale prefetch reservations are released first, subject to a throttle, and the routing model
	 * then chooses. With no registered model the result is null; getNextQuestion instead falls
	 * back to the classic algorithm.
	 */
	private Question prefetchQuestion(final Connection con, final int id, Operator op, String subprojectsSql, List<Integer> sprachen, List<Integer> doctypen, int notificationOption, int notificationCustomerId,
			long notificationQuestionDate, String role) throws SQLException {
		
		releasePrefetched(con);		
		
		RoutingModel rm = getRoutingModel(con, op);

		Log.debug("RM%> Selected RoutingModel: " + (rm != null ? rm.getName() : "---"));
		if (rm == null) return null;
		
		try {
			Question frage = rm.prefetchQuestion(con, id, op, subprojectsSql, sprachen, doctypen, notificationOption, notificationCustomerId, notificationQuestionDate, role);			
			Log.message("Selected: " + (frage != null ? frage.getId() : "not found"));
			return frage;
		} catch (NoQuestionsWaitingException e) {
			return null;
		}	
	}


	/**
	 * Example with the defaults: checktime 15 and releasetime 45. The first call for a unit stores
	 * 0, and since 0 is in the past the update runs with cutoff now minus 2,700,000 ms. The next
	 * run is then due 900,000 ms later.
	 */
	private void releasePrefetched(final Connection con) throws SQLException {
		// Do not perform the release every time
		String cxUnitName = UnitDirectory.getInstance().getUnitInfo().getCXUnitName();
		
		AtomicLong releaseTime = releaseTimeCache.get(cxUnitName);
		if (releaseTime == null){
			// If another thread created the entry at the same moment, this call returns without
			// releasing and leaves the first run to that thread.
			if (releaseTimeCache.putIfAbsent(cxUnitName, new AtomicLong(0)) != null){
				return;
			}
		}
		
		AtomicLong cachedReleaseTime = releaseTimeCache.get(cxUnitName);
		
		long configuredReleaseTime = Global.getLongProperty("prefetch.reservered_releasetime", 45);
		long checkTime = Global.getLongProperty("prefetch.reservered_checktime", 15);
		
		long nextRelease = cachedReleaseTime.get();
		if (nextRelease < System.currentTimeMillis()){
			// compareAndSet lets only one thread per unit win each interval; threads that lose, or
			// that see a future timestamp, skip the update.
			if (cachedReleaseTime.compareAndSet(nextRelease, System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(checkTime))){
				PreparedStatement st = con.prepareStatement(sreleasePrefetched.toString());
				try {
					// The bound value is now minus configuredReleaseTime minutes, the cutoff the
					// releasePrefetched statement compares against.
					st.setLong(1, System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(configuredReleaseTime));
					st.executeUpdate();
				} finally {
					DbUtils.closeQuietly(st);
				}
			}
		}
	}

	/**
	 * Same selection with no extra SQL condition.
	 */
	@Override
	public Question getNextQuestionDefaultClassic(final Connection con, final int id, final Operator op, final String subprojectIds, final List<Integer> sprachen, final List<Integer> doctypen, final int notificationOption,
			final int notificationCustomerId, final long notificationQuestionDate, String rolle, boolean prefetchMode) {				
		return getNextQuestionDefaultClassic(con, id, op, subprojectIds, sprachen, doctypen, notificationOption, notificationCustomerId, notificationQuestionDate, rolle, "",
				prefetchMode);
	}	

	/**
	 * Never throws: every exception, SQLException included, is logged and turned into null.
	 * Fragments for languages and document types are rebuilt here from the raw lists, while
	 * subprojectIds arrives as ready SQL from the caller.
	 */
	@Override
	public Question getNextQuestionDefaultClassic(final Connection con, final int id, final Operator op, final String subprojectIds, final List<Integer> sprachen, final List<Integer> doctypen, final int notificationOption,
			final int notificationCustomerId, final long notificationQuestionDate, String rolle, String addSQL, boolean prefetchMode) {
	

		Question ergebnis = null;
		PreparedStatement st = null;
		ResultSet rs = null;

		try {
			// build languages condition
			String sprachenString = null;
			// Wenn eine Sprachenauswahl an den Server uebergeben wurde, setze
			// die Status in "sprachenString"
			if (sprachen.isEmpty() == false) {
				sprachenString = SqlInBuilder.makeSQLInFromList("frage.sprache", TransformList.numbersToStrings(sprachen), true) + "AND ";
			} // end if
			String doctypeString = null;
			if (!doctypen.isEmpty()) {
				doctypeString = SqlInBuilder.makeSQLInFromList("email_typ", TransformList.numbersToStrings(doctypen), true) + "AND ";
			} // end if
			
			// A notification request bypasses the queue count and all finder methods.
			if (notificationOption != 0) {
				return getNotificationQuestion(con, id, sprachen, doctypen, notificationOption, notificationCustomerId, notificationQuestionDate, subprojectIds, sprachenString, doctypeString);
			}

			// implement algorithm- first count of available questions
			int queueCount = getCount(con, id, subprojectIds, sprachenString, doctypeString);
			
			// The count doubles as an early exit and as the queue size stored on whichever
			// question is returned via setOperatorQueue.
			if ( queueCount == 0 ){
				return null;
			}			

			Log.debug("Lade Frage fuer dringlich");
			// The order of these finders is the priority order; each later query runs only when
			// every earlier one found nothing.
			Question topPrio = findTopPriorityQuestion(con, id, op, sprachen, doctypen, subprojectIds, sprachenString, doctypeString, queueCount, prefetchMode);			
			
			if (topPrio != null){
				return topPrio;
			}
			
			Log.debug("Lade Frage fuer Requeue");
			Question requeue = findRequeuedQuestion(con, id, op, sprachen, doctypen, rolle, subprojectIds, sprachenString, doctypeString, queueCount, prefetchMode);
			
			if (requeue != null){
				return requeue;
			}
			
			Log.debug("Lade Frage fuer KO");
			Question keep = findKeepOwnerQuestion(con, id, op, sprachen, doctypen, rolle, subprojectIds, sprachenString, doctypeString, queueCount);
			
			if (keep != null){
				return keep;
			}
			
			Log.debug("Lade Frage fuer standard");
			
			String sql = null;
			// Routing operators use the routing templates (the _ko variant for the keep-owner
			// model); other operators use the document-type template when types are given,
			// otherwise the plain one.
			if (op.isRouting()) {
				if (op.getRoutingModel() == KeepOwnerRoutingModel.ID) {
					sql = semailDistributerRouting2_ko.toString();
				}
				else {
					sql = semailDistributerRouting2.toString();
				}
			} else if (!doctypen.isEmpty()) {
				sql = sextraEmailDistributer2.toString();
			} else {
				sql = semailDistributer2.toString();
			}
			// With prefetch and a GROUP BY after position 0, the filter goes before GROUP BY.
			// Otherwise the else branch puts it before every ORDER BY, and this also happens when
			// prefetchMode is false.
			if (prefetchMode && sql.indexOf("GROUP BY ") > 0){
				sql = sql.replace("GROUP BY", " AND prefetchedby = 0 GROUP BY");
			} else {
				sql = sql.replace("ORDER BY", " AND prefetchedby = 0 ORDER BY");
			} 

			// In helper-table mode the template's "FROM frage" becomes a join with
			// operator_selection, and a join condition bound to this operator's id replaces the
			// subproject IN list.
			if ("1".equals(Global.getProperty("opmodus.helpertable", "0"))) {
				sql = sql.replaceAll("FROM frage", "FROM  operator_selection, frage");
				sql = insertStringFromWhere(sql, " frage.teilprojektid = operator_selection.tpid AND operator_selection.mid = " + op.getId() + " AND ");				
			} else {
				sql = insertStringFromWhere(sql, subprojectIds);
			}
			
			if (sprachenString != null) sql = insertStringFromWhere(sql, sprachenString);
			if (!doctypen.isEmpty()) sql = insertStringFromWhere(sql, doctypeString);

			if (addSQL != null && addSQL.trim().length() > 0) {
				sql = insertStringFromWhere(sql, addSQL);
				Log.debug("SQL:> " + sql);
			}

			// Without the lock a single row is enough because it is taken as is; with the lock up
			// to 100 candidates are fetched, since some may be rejected by checkQuestionId.
			if (!Global.isOPModeLock()) {
				st = con.prepareStatement(limitSettings(sql));
			} else {

				st = con.prepareStatement(limitSettings(sql, 100));
			}

			// Routing templates expect the current time at placeholders 1 to 4 and the operator id
			// at 5 to 7; the keep-owner template also gets the current time in seconds at 8.
			// Non-routing templates take the operator id twice.
			if (op.isRouting()) {
				long acttime = System.currentTimeMillis();
				st.setLong(1, acttime);
				st.setLong(2, acttime);
				st.setLong(3, acttime);
				st.setLong(4, acttime);
				st.setInt(5, id);
				st.setInt(6, id);
				st.setInt(7, id);

				if (op.getRoutingModel() == KeepOwnerRoutingModel.ID) {
					Log.debug("KO:> " + sql);

					st.setInt(7, id);
					st.setLong(8, System.currentTimeMillis() / 1000);
				}
			}
			else {
				st.setInt(1, id);
				st.setInt(2, id);
			}

			Log.debug("Load for Operator: " + id);
			Log.debug("Routing-Model-Index: " + op.isRouting());
			Log.debug("The statement: " + sql);

			rs = st.executeQuery();

			// Without the lock the first row's id is loaded directly; with it, up to 100 ids are
			// collected and the first one that checkQuestionId accepts is loaded.
			if (!Global.isOPModeLock()) {
				if (rs.next()) {
					int frageid = rs.getInt(1);
					Log.debug("The result is without opmodelock: " + frageid);
					rs.close();
					st.close();

					ergebnis = API.getServerAPI().getQuestionAPI().load(con, frageid, false);
				}
				else {
					rs.close();
					st.close();

					return null;
				}
			}
			else {
				List<Integer> foundFragen = new ArrayList<Integer>();
				while (rs.next() && foundFragen.size() < 100) {
					int frageid = new Integer(rs.getInt(1));					
					Log.debug("The result is with opmodelock: " + frageid);
					foundFragen.add(frageid);	
				}
				rs.close();
				st.close();
				
				int frageId = checkQuestionId(con, foundFragen, op.getId());

				Log.debug("The check result is with opmodelock: " + frageId);
				// No acceptable candidate means no question; a warning is logged only when event
				// logging is enabled and a full batch of 100 was rejected.
				if (frageId == 0) {
					if (Global.getProperty("windowseventlog", "0").equals("1") && foundFragen.size() >= 100) {
						String msg = "opmodelock:(B) No assigned E-Mail found in 100 checked cases";
						Log.logwarn("opmodelock:(B) No assigned E-Mail found in 100 checked cases");
						NTLog.logWarn(4100, 5, "opmodelock:(B) No assigned E-Mail found in 100 checked cases");
					}

					return null;
				}

				ergebnis = API.getServerAPI().getQuestionAPI().load(con, frageId, false);
			}
			ergebnis.setOperatorQueue(queueCount);
		}
		catch (Exception e) {
			Log.exception(e);
			ergebnis = null;
		}
		finally {
			DbUtils.closeQuietly(rs);
			DbUtils.closeQuietly(st);
		}
		return ergebnis;
	}
	
	/**
	 * The key combines the MX unit name and the operator id. When the stored signature differs,
	 * the operator's rows are deleted and one row per subproject is batch-inserted. The signature
	 * is recorded only after executeBatch succeeds, so a failed refresh is retried on the next
	 * call. Errors are logged and not rethrown, so selection goes on with whatever rows the table
	 * holds.
	 */
	private void prepareOperatorSelection(Connection con, List<Integer> subprojects, int operatorId){
				
		String key = "operator_selection_" + UnitDirectory.getInstance().getUnitInfo().getMXUnitName() + "_" + operatorId;
		String hashCode = getOperatorSelectionHashCode(subprojects);

		if ( !checkSelectionModeKey( operatorSelectionMap, key, hashCode )){
		
			PreparedStatement ps = null;	
			
			try {			
				long start = System.currentTimeMillis();
				
				ps = con.prepareStatement("DELETE FROM operator_selection WHERE mid = ?");
				ps.setInt(1, operatorId);
				ps.executeUpdate();
				
				ps.close();
				
				ps = con.prepareStatement("INSERT INTO operator_selection(mid, tpid) VALUES (?, ?)");
			
				for (Integer subproject : subprojects) {			
					ps.setInt(1, operatorId);
					ps.setInt(2, subproject);
					
					ps.addBatch();
					
				}			
						
				long ms = System.currentTimeMillis() - start;
				
				Log.debug( "HELPER:> OP-Mode" +				           
						   " Inserted " + subprojects.size() + " elements" +
				           " in " + ms + "ms to helper table"); 
			
				ps.executeBatch();
				setSelectionModeKey( operatorSelectionMap, key, hashCode );
			} catch (Exception e) {
				Log.exception(e);
			} finally {			
				
				try {
					DbUtils.close(ps);
				} catch (SQLException e) {
					Log.exception(e);
				}
				
			}
	
		} 
	}
	
	/**
	 * Returns the listToString form of the ids, which prepareOperatorSelection stores and compares
	 * through checkSelectionModeKey.
	 */
	private String getOperatorSelectionHashCode(List<Integer> subprojects){ 
		String parameters = Connect.listToString(subprojects);
				
		String hashCode = generateHashCode(parameters, "MD5");
		if ( hashCode == null ){
			hashCode = parameters;
		} 
		
		return parameters;
	}
	
	/**
	 * Looks for a question whose date lies in a window ending just before the notification
	 * question's date and belongs to the notification customer. It returns the first match,
	 * limited to one row, or null.
	 */
	private Question getNotificationQuestion(Connection con, final int id, List<Integer> sprachen, List<Integer> doctypen, int notificationOption, int notificationCustomerId, long notificationQuestionDate,
			String subprojectIds, String languagesStr, String doctypesStr) throws SQLException {
		String sqlbenachr = sloadNotification.toString();

		if ("1".equals(Global.getProperty("opmodus.helpertable", "0"))) {
			sqlbenachr = sqlbenachr.replaceAll("FROM frage", "FROM operator_selection, frage ");
			sqlbenachr = insertStringFromWhere(sqlbenachr, " frage.teilprojektid = operator_selection.tpid AND operator_selection.mid = " + id + " AND ");
		} else {
			sqlbenachr = insertStringFromWhere(sqlbenachr, subprojectIds);
		}

		if (!sprachen.isEmpty())
			sqlbenachr = insertStringFromWhere(sqlbenachr, languagesStr);
		if (!doctypen.isEmpty())
			sqlbenachr = insertStringFromWhere(sqlbenachr, doctypesStr);

		PreparedStatement st = con.prepareStatement(limitSettings(sqlbenachr));

		st.setInt(1, id);
		st.setInt(2, id);
		// The window starts notificationOption days (86,400,000 ms each) before the date and ends
		// 10 ms before it; e.g. option 3 and date D give D minus 259,200,000 up to D minus 10.
		st.setLong(3, (notificationQuestionDate - (86400000L * notificationOption)));
		st.setLong(4, notificationQuestionDate - 10);
		st.setInt(5, notificationCustomerId);

		ResultSet rs = st.executeQuery();

		if (rs.next()) {
			int frageid = rs.getInt(1);
			rs.close();
			st.close();

			return API.getServerAPI().getQuestionAPI().load(con, frageid, false);
		}
		else {
			rs.close();
			st.close();

			return null;
		}
	}
	
	public  Question findKeepOwnerQuestion(Connection con, final int id, Operator op, List<Integer> sprachen, List<Integer> doctypen, String rolle, String subprojectIds, String languagesStr, String doctypesStr, int queueCount)
	{
		return null;
	}
	
	/**
	 * Picks the document-type variant of the urgent template when types are given and applies the
	 * same filters as the other finders. SQLExceptions propagate to the caller, which in the
	 * classic path turns them into null.
	 */
	@Override
	public  Question findTopPriorityQuestion(Connection con, final int id, Operator op, List<Integer> sprachen, List<Integer> doctypen, String subprojectIds, String languagesStr, String doctypesStr, int queueCount, boolean prefetchMode) throws SQLException
	{
		// Re-read on each call, so the candidate limit follows the current maxopqueue property.
		int maxqueue = initializeMaxQueue();
		
		String sqldringl;
		if (!doctypen.isEmpty()) {
			sqldringl = sextraUrgentDistributer.toString();
		}
		else
			sqldringl = surgentDistributer.toString();

		// Unlike the standard query, the prefetch filter is added here only in prefetch mode.
		if (prefetchMode){
			sqldringl = sqldringl.replace("ORDER BY", " AND prefetchedby = 0 ORDER BY");
		} 
			
		if ("1".equals(Global.getProperty("opmodus.helpertable", "0"))) {
			sqldringl = sqldringl.replaceAll("FROM frage", "FROM operator_selection, frage");
			sqldringl = insertStringFromWhere(sqldringl, " frage.teilprojektid = operator_selection.tpid AND operator_selection.mid = " + id + " AND ");
		} else {
			sqldringl = insertStringFromWhere(sqldringl, subprojectIds);
		}
		if (!sprachen.isEmpty())
			sqldringl = insertStringFromWhere(sqldringl, languagesStr);
		if (!doctypen.isEmpty())
			sqldringl = insertStringFromWhere(sqldringl, doctypesStr);

		PreparedStatement st;
		if (!Global.isOPModeLock())
			st = con.prepareStatement(limitSettings(sqldringl));
		else
			st = con.prepareStatement(limitSettings(sqldringl, maxqueue));
		// The urgent templates take the operator id at both placeholders.
		st.setInt(1, id);
		st.setInt(2, id);
		ResultSet rs = st.executeQuery();
		if (!Global.isOPModeLock())
		{
			if (rs.next())
			{
				int frageid = rs.getInt(1);
				rs.close();
				st.close();

				Question ergebnis = API.getServerAPI().getQuestionAPI().load(con, frageid, false);
				ergebnis.setOperatorQueue(queueCount);
				return ergebnis;
			}
			else
			{
				rs.close();
				st.close();
			}
		}
		else
		{
			List<Integer> foundFragen = new ArrayList<Integer>();
			// Under the lock up to maxqueue ids are gathered, and the first one accepted by
			// checkQuestionId wins.
			while (rs.next() && foundFragen.size() < maxqueue)
			{
				foundFragen.add(new Integer(rs.getInt(1)));
			}
			rs.close();
			st.close();

			int frageId = checkQuestionId(con, foundFragen, op.getId());

			if (frageId != 0)
			{
				Question ergebnis = API.getServerAPI().getQuestionAPI().load(con, frageId, false);
				ergebnis.setOperatorQueue(queueCount);
				return ergebnis;
			}
		}
		
		return null;
		
	}
	
	/**
	 * Picks the routing, document-type or plain requeue template. It returns the first selectable
	 * row and can hold back questions this operator touched recently when TPVorlageVerzoegerung is
	 * positive.
	 */
	@Override
	public  Question findRequeuedQuestion(Connection con, final int id, Operator op, List<Integer> sprachen, List<Integer> doctypen, String rolle, String subprojectIds, String languagesStr, String doctypesStr, int queueCount, boolean prefetchMode) throws SQLException
	{
		String sql;
		if (op.isRouting()) {
			sql = semailDistributerRouting1.toString();
		}
		else if (!doctypen.isEmpty()) {
			sql = sextraEmailDistributer1.toString();
		} else {
			sql = semailDistributer1.toString();
		}
		
		if (prefetchMode){
			sql = sql.replace("ORDER BY", " AND prefetchedby = 0 ORDER BY");
		}				
		
		if ("1".equals(Global.getProperty("opmodus.helpertable", "0"))) {
			sql = sql.replaceAll("FROM frage", "FROM operator_selection, frage");
			sql = insertStringFromWhere(sql, " frage.teilprojektid = operator_selection.tpid AND operator_selection.mid = " + id + " AND ");
		} else {
			sql = insertStringFromWhere(sql, subprojectIds);
		}
		
		if (!sprachen.isEmpty())
			sql = insertStringFromWhere(sql, languagesStr);
		if (!doctypen.isEmpty())
			sql = insertStringFromWhere(sql, doctypesStr);

		Log.debug("SQL: " + sql);

		PreparedStatement st;

		if (!Global.isOPModeLock())
			st = con.prepareStatement(limitSettings(sql));
		else
			st = con.prepareStatement(limitSettings(sql, initializeMaxQueue()));

		// Routing templates take the current time at 1 to 4, the operator id at 5 and 6, the
		// current time at 7 and the operator id as a long at 8; non-routing ones take the operator
		// id twice and then the current time.
		if (op.isRouting())
		{
			long acttime = System.currentTimeMillis();
			st.setLong(1, acttime);
			st.setLong(2, acttime);
			st.setLong(3, acttime);
			st.setLong(4, acttime);
			st.setInt(5, id);
			st.setInt(6, id);
			st.setLong(7, acttime);
			st.setLong(8, id);
		}
		else {
			st.setInt(1, id);
			st.setInt(2, id);
			st.setLong(3, System.currentTimeMillis());
		}

		ResultSet rs = st.executeQuery();

		// The first row is taken directly only when the lock is off and no delay is configured; in
		// every other case the candidates are scanned.
		if (!Global.isOPModeLock() && Global.getTPVorlageVerzoegerung() == 0)
		{
			if (rs.next())
			{
				int frageid = rs.getInt(1);
				rs.close();
				st.close();

				Question ergebnis = API.getServerAPI().getQuestionAPI().load(con, frageid, false);
				ergebnis.setOperatorQueue(queueCount);
				return ergebnis;
			}
			else
			{
				rs.close();
				st.close();
			}
		}
		else
		{
			// check if there is a selectable one in the result			
			int cnt = 0;

			List<Integer> foundFragen = new ArrayList<Integer>();
			// Scans up to maxopqueue rows; cnt counts every row read, including skipped ones, and
			// feeds the warning below.
			while (rs.next() && foundFragen.size() < initializeMaxQueue()) {
				int fid = rs.getInt(1);
				if (Global.getTPVorlageVerzoegerung() > 0) //dann checken wir hier weiter
				{
					// Counts log entries with aktion = 2 by this operator on this question within
					// the last TPVorlageVerzoegerung minutes; e.g. 5 minutes gives a lower bound
					// of now minus 300,000 ms.
					String qry = "SELECT COUNT(*) "
							+ "FROM mitarbeiterlog ml WHERE "
							+ "    ml.frageid =  " + fid + " AND "
							+ "ml.zeit >  "
							+ (System.currentTimeMillis() - 60000 * Global.getTPVorlageVerzoegerung()) + " AND ml.aktion = 2 "
							+ " AND ml.mitarbeiterid = " + op.getId();
					PreparedStatement px = null;
					ResultSet rx = null;
					int cntx = 0;
					try {
						px = con.prepareStatement(qry);
						Log.debug(qry);
						rx = px.executeQuery();
						if (rx.next())
						{
							cntx = rx.getInt(1); // das sind die berarbeitungen, unser Operator des letzten Intervalls
							if (cntx == 0)
							{
								// A question with no recent entry that passes checkQuestionId is
								// returned at once, without finishing the scan. With the lock off,
								// the check returns the id unchanged.
								if (checkQuestionId(con, fid, op.getId()) == fid)
								{
									rx.close();
									px.close();

									rs.close();
									st.close();

									Question ergebnis = API.getServerAPI().getQuestionAPI().load(con, fid, false);
									ergebnis.setOperatorQueue(queueCount);
									return ergebnis;
								}
							}
						}
						rx.close();
						px.close();
					} catch (SQLException e) {
						DbUtils.closeQuietly(rs);
						DbUtils.closeQuietly(st);
						throw e;
					} finally {
						DbUtils.closeQuietly(rx);
						DbUtils.closeQuietly(px);
					}

					// Questions with a recent entry by this operator are left out; the rest are
					// kept and checked again after the scan.
					if (cntx == 0)
						foundFragen.add(new Integer(fid));
				}
				else
				{
					foundFragen.add(new Integer(fid));
				}

				cnt++;
			}
			rs.close();
			st.close();

			int frageId = checkQuestionId(con, foundFragen, op.getId());

			if (frageId != 0)
			{
				Question ergebnis = API.getServerAPI().getQuestionAPI().load(con, frageId, false);
				ergebnis.setOperatorQueue(queueCount);
				return ergebnis;
			}

			// Warns only when a full batch of maxopqueue rows was read without a match and event
			// logging is enabled.
			if (cnt >= initializeMaxQueue() && Global.getProperty("windowseventlog", "0").equals("1"))
			{
				String msg = "opmodelock:(A) No assigned E-Mail found in " + initializeMaxQueue() + " checked cases";
				Log.logwarn(msg);
				NTLog.logWarn(4100, 5, msg);
			}
		}
		
		return null;
	}
	
	/**
	 * Delegates to the registered routing model when there is one; otherwise the classic algorithm
	 * runs, which catches its own exceptions. The routing model call receives no prefetch flag.
	 */
	private Question getNextQuestion(final Connection con, final int id, final Operator op, final String subprojectIds, final List<Integer> sprachen, final List<Integer> doctypen, final int notificationOption,
			final int notificationCustomerId, final long notificationQuestionDate, String rolle, boolean prefetchMode) throws SQLException {
		
		RoutingModel rm = getRoutingModel(con, op);
		
		Log.debug("RM%> Selected RoutingModel: " + (rm != null ? rm.getName() : "---"));
		if (rm == null){
			return getNextQuestionDefaultClassic(con, id, op, subprojectIds, sprachen, doctypen, notificationOption, notificationCustomerId, notificationQuestionDate, rolle, prefetchMode);
		}
		
		try {
			Question frage = rm.getNextQuestion(con, id, op, subprojectIds, sprachen, doctypen, notificationOption, notificationCustomerId, notificationQuestionDate, rolle);	
			
			Log.debug("Selected: " + (frage != null ? frage.getSubject() : "not found"));
			return frage;
		} catch (NoQuestionsWaitingException e) {
			return null;
		}		
		
	}
	
	/**
	 * Resolves the model by the operator's routing model id, which getProcessing sets from
	 * parameter index 7; null when no model is registered under it.
	 */
	private RoutingModel getRoutingModel(Connection con, Operator op) {
		return RoutingModelRegistry.getInstance().getRegisteredModel(op.getRoutingModel());	
	}

	/**
	 * Checks the given question ids in order and returns the first one that is selectable
	 * for the operator. If none of them is selectable, 0 is returned.
	 * 
	 * @param con a connection
	 * @param foundFragen the question ids to check
	 * @param operatorId the operator id
	 * @return returns 0, if no question id is selectable
	 * @throws SQLException
	 */
	@Override
	public int checkQuestionId(Connection con, List<Integer> foundFragen, int operatorId) throws SQLException{
		
		// fid == 0 in the loop condition stops at the first accepted id; an empty list returns 0.
		int fid = 0;
		
		for (Iterator<Integer> iter = foundFragen.iterator(); iter.hasNext() && fid == 0; ) {
			final Integer frageId = iter.next();
			fid = checkQuestionId( con, frageId, operatorId );
		}
		
		return fid;

	} // end method checkQuestionId(Connection, List, int)
	
	
	/** 
	 * tries to get the question id.
	 * returns 0, if the question is already in use
	 * 
	 * @param con a connection
	 * @param frageId the question id to check
	 * @param operatorId the operator id
	 * @return the question id
	 * @throws SQLException
	 */
	private int checkQuestionId(Connection con, Integer frageId, int operatorId) throws SQLException{
		// With the lock off the id is accepted without any query. With it on, a question is
		// accepted when sfindCustomer marks it as service (second column = 1), or when the
		// scheckLock query finds no row for customer, operator and question.
		int fid = 0;
		
		if (Global.isOPModeLock()){
			Log.debug("Checking question id: " + frageId);
			Integer foundFrage = frageId;
			
			PreparedStatement st = null;
			ResultSet rs = null;
			
			int kundenid = 0;
			boolean service = false;
			
			try {
				st = con.prepareStatement(sfindCustomer.toString());
				st.setInt(1, foundFrage.intValue());
				rs = st.executeQuery();
				
				// If sfindCustomer finds no row, kundenid stays 0 and the lock check below still
				// runs with customer id 0.
				if (rs.next()){
					kundenid = rs.getInt(1);
					service = (rs.getInt(2) == 1 ? true : false);
					
					if (service){
						rs.close();
						st.close();
						fid = foundFrage.intValue();
					}
				}
				
				rs.close();
				st.close();
				
				Log.debug("Checking customer id: " + kundenid);			
				
				if (fid == 0){
					st = con.prepareStatement(scheckLock.toString());
					st.setInt(1, kundenid);
					st.setInt(2, operatorId);
					st.setInt(3, foundFrage.intValue());
					
					rs = st.executeQuery();
					
					// Any returned row means the question is not selectable for this operator; the
					// row is only logged and fid stays 0.
					if (rs.next()){
						Log.debug("Checking lock: frage.id: " + rs.getInt(1) + " gesperrtam: " + rs.getLong(2) + " gesperrtvon: " + rs.getInt(3) + " geloeschtam: " + rs.getLong(4));	
					} else {
						rs.close();
						st.close();
						fid = foundFrage;
					}
					rs.close();
					st.close();
				}
			} catch (SQLException ex) {
				throw ex;
			} finally {
				if (rs != null){
					rs.close();
				}
				
				if (st != null){
					st.close();
				}
			}
		} else {
			fid = frageId;
		}
		Log.debug("Checking result: " + fid);		
		
		return fid;
	}
	

	/**
	 * returns the number of available operator-questions
	 * 
	 * @param con a connection
	 * @param id the operator id
	 * @param subprojectIds the subproject condition
	 * @param languagesStr the language condition, may be null
	 * @param doctypesStr the document type condition, may be null
	 * @return returns the total count
	 * @throws SQLException
	 */
	@Override
	public int getCount(Connection con, int id, String subprojectIds, String languagesStr, String doctypesStr) throws SQLException{
		
		// The extra count template is used exactly when a document type fragment is present,
		// mirroring the template choice in the finders. Both templates take the operator id twice,
		// and a query with no row yields 0.
		int count = 0;		
		
		// use the extended count statement when document types are given
		
		String sql = null;
		if (doctypesStr != null) {
			sql = sextracount.toString();
		} else {
			sql = scount.toString();
		}

		if ("1".equals(Global.getProperty("opmodus.helpertable", "0"))) {
			sql = sql.replaceAll("FROM frage", "FROM operator_selection, frage");
			sql = insertStringFromWhere(sql, " frage.teilprojektid = operator_selection.tpid AND operator_selection.mid = " + id + " AND ");
		} else {
			sql = insertStringFromWhere(sql, subprojectIds);
		}			
			
		if (languagesStr != null) sql = insertStringFromWhere(sql, languagesStr);
		if (doctypesStr != null) sql = insertStringFromWhere(sql, doctypesStr);

		PreparedStatement st = null;
		ResultSet rs = null;
		try {
			st = con.prepareStatement(sql);
			st.setInt(1, id);
			st.setInt(2, id);
			
			rs = st.executeQuery();
			if (rs.next()) count = rs.getInt(1);
		} catch (SQLException ex) {
			throw ex;
		} finally {
			if (rs != null) rs.close();
			if (st != null) st.close();
		}
		return count;
	}
	
	/**
	 * @param con a database connection
	 * @param id the operator-id
	 * @param parameter a sorted list with the filter criteria
	 * @return returns a question id, 0 if none was found
	 * @throws SQLException
	 */
	public int getQuestionIdForProcessing(final Connection con, final int id, final List<Object> parameter) throws SQLException {
		// Uses only the non-prefetch path; the question object is reduced to its id, and 0 means
		// none was found.
		Question frage = getProcessing(con, id, parameter, false);
		
		if (frage != null){
			return frage.getId();
		}
		
		return 0;
	}	
	

	/**
	 * Limits the statement to a single row through MXProperties.limitSettings.
	 */
	private static String limitSettings(String sql){
		return MXProperties.limitSettings(sql, 1);
	}
	
	private static String limitSettings(String sql, int amount){
		return MXProperties.limitSettings(sql, amount);
	}	

	/**
	 * Replaces all of the operator's zustaendigkeitt rows: a delete, then one insert per
	 * subproject, each with its own prepared statement. No commit or rollback happens here, so
	 * whether a failure midway leaves a partial set depends on the connection's commit mode.
	 * Failures surface as SQLException; otherwise the result is true.
	 */
	public boolean storeResponsibilities(final Connection con, final int id, List<Integer> subprojects) throws SQLException {
		
		PreparedStatement ps = null;

		try {
			ps = con.prepareStatement("delete from zustaendigkeitt where mitarbeiterid = ?");
			ps.setInt(1, id);
			ps.executeUpdate();
			ps.close();
	
			for (Integer tproID : subprojects) {
				ps = con.prepareStatement("insert into zustaendigkeitt (mitarbeiterid, teilprojektid) values (?,?)");
				ps.setInt(1, id);
				ps.setInt(2, tproID.intValue());
				ps.executeUpdate();
				ps.close();
			}
		} catch (SQLException e) {
			throw e;
		} finally {
			if ( ps != null) { ps.close(); }
		}
		
		return true;		
	}		

	/**
	 * Subquery used by getProcessing in helper-table mode, with the operator id concatenated into
	 * the text; it reads the rows prepareOperatorSelection wrote for that operator.
	 */
	private String opModusTableStatement(int operatorId) {			
		return "select tpid from operator_selection where mid = " + operatorId;		
	}

}
