package de.zalronix.mediatrix.server.routing;

import de.zalronix.base.Global;
import de.zalronix.base.UnitDirectory;
import de.zalronix.base.UnitInfo;
import de.zalronix.base.dbpooling.DBConnectionPoolFactory;
import de.zalronix.mediatrix.api.API;
import de.zalronix.mediatrix.api.interfaces.routing.RoutingModel;
import de.zalronix.mediatrix.data.Operator;
import de.zalronix.mediatrix.data.Question;
import de.zalronix.mediatrix.modules.tools.logger.Log;
import de.zalronix.mediatrix.server.connect.NoQuestionsWaitingException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLTransactionRollbackException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * Routing Module für das Einholen von Freigaben
 */
public abstract class AbstractValidationRoutingModel implements RoutingModel {

	private static final long serialVersionUID = -1016913145166818835L;
	
	/**
	 * Maps question id to the time in milliseconds when it was found not ready. Every search skips
	 * ids in this map, and only the cleaner thread removes them. It is shared by all subclasses
	 * and accessed from routing threads and the cleaner, hence the concurrent map.
	 */
	protected final static Map<Integer, Long> uncompletedQuestions =
		  new ConcurrentHashMap<Integer, Long>();
	
	// Konfiguration, wann ein Datensatz wieder freigegeben wird.
	private final static long CLEAN_TIME = 
		Global.getLongProperty("prefetchCleantime", 1L);
	
	static {
		// Runs once per class load, so one cleaner thread serves all subclasses. CLEAN_TIME is in
		// seconds because run() multiplies it by 1000, and it defaults to 1.
		ClearUncompletedQuestions cuq = new ClearUncompletedQuestions();
		cuq.start();
	}
	
	// routing id should be a unique identifier of the routing model
	public abstract int getRoutingId();

	@Override
	public abstract String getName();

	/**
	 * Sucht die nächste Frage für den Agenten.
	 * 
	 * Es wird eine Frage im globalen Status "manuelle Nachbearbeitung" gesucht.
	 * Zuerst fällige Wiedervorlagen, dann vom Agenten gesperrte oder für ihn
	 * im Prefetch vorgemerkte Fragen, zuletzt alle übrigen freien Fragen.
	 * 
	 * @param con (offene DB-Verbindung)
	 * @param zustaendig (Sql für das Einschränken auf die Zuordnung)
	 * @param sprachen (wird nicht für die Bewertung der Fragen verwertet)
	 * @param doctypen (wird nicht für die Bewertung der Fragen verwertet)
	 * @param benachrichtigungOption (wird nicht für die Bewertung der Fragen verwertet)
	 * @param benachrichtigungKundenid (wird nicht für die Bewertung der Fragen 
	 * 		verwertet)
	 * @param benachrichtigungFragedate (wird nicht für die Bewertung der Fragen 
	 * 		verwertet)
	 * @param rolle (wird nicht für die Bewertung der Fragen verwertet)
	 */
	@SuppressWarnings("unused")
	protected Question getNextQuestionInternal(
			Connection con,
			int id,
			Operator miar,
			String zustaendig,
			List<Integer> sprachen,
			List<Integer> doctypen,
			int benachrichtigungOption,
			int benachrichtigungKundenid,
			long benachrichtigungFragedate,
			String rolle,
			String validationRequeueType,
			String validationType
	) throws SQLException, NoQuestionsWaitingException {
		
		// ohne gültige Zuordnungsregel wird NICHTS geroutet
		if (zustaendig.length() == 0)
			return null;
		
		// Zuerst eine fällige Wiedervorlage, wenn vorhanden
		String sqlstring = "SELECT id FROM frage where globalerstatus= ? and status= ? and " + zustaendig + " " +
				"wiedervorlagezeit <= ? AND " +
				"reserviertfuer IN (0,?) and " +
				"(gesperrtvon = 0  or gesperrtvon = ?) and (prefetchedby = 0 OR prefetchedby = ?) AND geloeschtam=0 ORDER BY reserviertfuer asc, wiedervorlagezeit desc";
		// zustaendig is inserted between "status= ? and" and "wiedervorlagezeit", so it must be a
		// condition that ends with its own trailing AND. With a positive agent id, ascending
		// reserviertfuer lists unreserved rows (0) before this agent's reservations, and within
		// each group the latest due wiedervorlagezeit comes first.
		PreparedStatement st = con.prepareStatement(sqlstring);
		st.setString(1, "manuelle Nachbearbeitung");
		st.setString(2, validationRequeueType);
		// Only requeued questions that are due now or earlier qualify.
		st.setLong(3, System.currentTimeMillis()); //Nimm alle, bei denen Wiedervorlagezeit < Jetzt ist
		st.setInt(4, miar.getId()); // eigne reservierte
		st.setInt(5, miar.getId()); // gesperrte
		st.setInt(6, miar.getId()); // prefetch
		ResultSet rs = st.executeQuery();

		int frageId = 0;
		// Stops at the first id not in uncompletedQuestions. Skipped ids are logged as loaded too.
		while(rs.next() && (frageId == 0)) {
			int frageIdTmp = rs.getInt("id");
			Log.loginfo("GetNextQuestion: Loaded requeued question: " + 
					frageIdTmp + " for agent:  " + 
					miar.getId() + ", " + miar.getLogin());
			if (!uncompletedQuestions.containsKey(frageIdTmp)) {
				frageId = frageIdTmp;	
			}
		}
		rs.close();
		st.close();


		if (frageId > 0)  {
			Question load = API.getServerAPI().getQuestionAPI().load(con, frageId, false);
			// A question that fails a check is parked in the map and null is returned. This call
			// does not try the next stage, and later calls skip the id until the cleaner removes
			// it.
			if (!checkFlowEngineSaved(load) || !checkDocumentSuspended(load)) {
				Log.loginfo("GetNextQuestion: FlowEngine could not be found: " + 
						load.getId() + " for agent:  " + 
						miar.getId() + ", " + miar.getLogin());					
				// Keeps the first timestamp, because the cleaner measures CLEAN_TIME from it.
				if (!uncompletedQuestions.containsKey(load.getId())) {						  
				  uncompletedQuestions.put(load.getId(), System.currentTimeMillis());
				}
				load = null;
			}
			return load;
		}
		else {
			// Second stage takes questions with validationType that are free or locked or
			// prefetched by this agent, ordered by highest priority first and then lowest id. The
			// agent id is concatenated as an int literal.
			st = con.prepareStatement(
					"SELECT id FROM frage where " +
					"globalerstatus='manuelle Nachbearbeitung' and " +
					zustaendig + " " +
					"status=? and " +
					"(gesperrtvon = 0  or gesperrtvon = " + miar.getId() + ") and (prefetchedby = 0 OR prefetchedby = " + miar.getId() + ") AND geloeschtam=0 ORDER BY prioritaet DESC, " +
					"ID"
					);
			st.setString(1, validationType);
			rs = st.executeQuery();
			while(rs.next() && (frageId == 0)) {
				int frageIdTmp = rs.getInt("id");
				Log.loginfo("GetNextQuestion: Loaded prefetched question: " + 
						frageIdTmp + " for agent:  " + 
						miar.getId() + ", " + miar.getLogin());
				if (!uncompletedQuestions.containsKey(frageIdTmp)) {
					frageId = frageIdTmp;	
				}
			}
			rs.close();
			st.close();

			if (frageId > 0) {
				Question load = API.getServerAPI().getQuestionAPI().load(con, frageId, false);
				API.getServerAPI().getContexAPI();
				st.close();
				if (!checkFlowEngineSaved(load) || !checkDocumentSuspended(load)) {
					Log.loginfo("GetNextQuestion: FlowEngine could not be found: " + 
							load.getId() + " for agent:  " + 
							miar.getId() + ", " + miar.getLogin());
					if (!uncompletedQuestions.containsKey(load.getId())) {							  
					  uncompletedQuestions.put(load.getId(), System.currentTimeMillis());
					}
					load = null;
				}
				return load;
			}
			
			// Third stage drops the prefetchedby condition, so questions prefetched by other
			// agents can be picked too. Among equal priorities, the most recently prefetched
			// question comes first.
			st = con.prepareStatement(
					"SELECT id FROM frage where " +
					"globalerstatus='manuelle Nachbearbeitung' and " +
					zustaendig + " " +
					"status=? and " +
					"(gesperrtvon = 0  or gesperrtvon = " + miar.getId() + ") AND geloeschtam=0 ORDER BY prioritaet DESC," +
					"prefetchedat desc"
					);
			st.setString(1, validationType);
			rs = st.executeQuery();
			
			while(rs.next() && (frageId == 0)) {
				int frageIdTmp = rs.getInt("id");
				Log.loginfo("GetNextQuestion: Loaded question: " + 
						frageIdTmp + " for agent:  " + 
						miar.getId() + ", " + miar.getLogin());
				if (!uncompletedQuestions.containsKey(frageIdTmp)) {
					frageId = frageIdTmp;	
				}
			}
			rs.close(); // Resultset schliessen weil wir die neue Frage schon identifiziert haben.
			st.close();
			
			if (frageId > 0) {
				Question frage = API.getServerAPI().getQuestionAPI().load(con, frageId, false);

				if (!checkFlowEngineSaved(frage) || !checkDocumentSuspended(frage)) {
				  Log.loginfo("GetNextQuestion: FlowEngine could not be found: " + 
				  			frage.getId() + " for agent:  " + 
				  			miar.getId() + ", " + miar.getLogin());
				  if (!uncompletedQuestions.containsKey(frage.getId())) {					  
					  uncompletedQuestions.put(frage.getId(), System.currentTimeMillis());
				  }
				  frage = null;
				}
				
				return frage;
			}            
		}
		
		// null means no stage found a usable question.
		return null;
	}
	
	/**
	 * Sucht nach einer weiteren Frage für den Prefetch und markiert sie als
	 * vom Agenten vorgemerkt.
	 */
	@SuppressWarnings("unused")
	protected Question prefetchQuestionInternal(
			Connection con,
			int id,
			Operator miar,
			String zustaendig,
			List<Integer> sprachen,
			List<Integer> doctypen,
			int benachrichtigungOption,
			int benachrichtigungKundenid,
			long benachrichtigungFragedate,
			String rolle,
			String validationRequeueType,
			String validationType
	) throws SQLException, NoQuestionsWaitingException {
		
		// ohne gültige Zuordnungsregel wird NICHTS geroutet
		if (zustaendig.length() == 0)
			return null;
		
		// Zuerst eine fällige Wiedervorlage, wenn vorhanden
		String sqlstring = "SELECT id FROM frage where globalerstatus= ? and status= ? and " + zustaendig + " " +
				"wiedervorlagezeit <= ? AND " +
				"reserviertfuer IN (0, ?) and " +
				"gesperrtvon = 0 and prefetchedby = 0 AND geloeschtam=0 ORDER BY reserviertfuer asc, wiedervorlagezeit desc";
		// Unlike getNextQuestionInternal, prefetch only considers questions that nobody has locked
		// or prefetched.
		PreparedStatement st = con.prepareStatement(sqlstring);
		st.setString(1, "manuelle Nachbearbeitung");
		st.setString(2, validationRequeueType);
		st.setLong(3, System.currentTimeMillis()); //Nimm alle, bei denen Wiedervorlagezeit < Jetzt  ist
		st.setInt(4, miar.getId()); // eigne reservierte
		ResultSet rs = st.executeQuery();

		int frageId = 0;
		while(rs.next() && (frageId == 0)) {
			int frageIdTmp = rs.getInt("id");
			Log.loginfo("Prefetch: Loaded requeued question: " + 
					frageIdTmp + " for agent:  " + 
					miar.getId() + ", " + miar.getLogin());
			if (!uncompletedQuestions.containsKey(frageIdTmp)) {
				frageId = frageIdTmp;	
			}
		}
		rs.close();
		st.close();

		if (frageId > 0)  {
			Question load = API.getServerAPI().getQuestionAPI().load(con, frageId, false);
			// Only the age check runs here. checkDocumentSuspended always returns true, so the
			// outcome matches the other stage.
			if (!checkFlowEngineSaved(load)) {
				Log.loginfo("Prefetch: FlowEngine could not be found: " + 
						load.getId() + " for agent:  " + 
						miar.getId() + ", " + miar.getLogin());
				if (!uncompletedQuestions.containsKey(load.getId())) {						  
		    	  uncompletedQuestions.put(load.getId(), System.currentTimeMillis());
				}
				load = null;
			}
			// markAsPrefetched passes a null question straight through as null.
			return markAsPrefetched(con, load, miar.getId());
		}
		else {
			st = con.prepareStatement(
					"SELECT id FROM frage where " +
					"globalerstatus='manuelle Nachbearbeitung' and " +
					zustaendig + " " +
					"status=? and " +
					"gesperrtvon = 0 and prefetchedby = 0 AND geloeschtam=0 ORDER BY prioritaet DESC," +
					" ID"
					);
			st.setString(1, validationType);
			rs = st.executeQuery();
			while(rs.next() && (frageId == 0)) {
				int frageIdTmp = rs.getInt("id");
				Log.loginfo("Prefetch: Loaded question: " + 
						frageIdTmp + " for agent:  " + 
						miar.getId() + ", " + miar.getLogin());
				if (!uncompletedQuestions.containsKey(frageIdTmp)) {					  
					frageId = frageIdTmp;	
				}
			}
			rs.close();
			st.close();

			if (frageId > 0) {
				Question load = API.getServerAPI().getQuestionAPI().load(con, frageId, false);
				if (!checkFlowEngineSaved(load) || !checkDocumentSuspended(load)) {
					Log.loginfo("Prefetch: FlowEngine could not be found: " + 
							load.getId() + " for agent:  " + 
							miar.getId() + ", " + miar.getLogin());					  
					if (!uncompletedQuestions.containsKey(load.getId())) {						  
					  uncompletedQuestions.put(load.getId(), System.currentTimeMillis());
					}
					load = null;
				}
				return markAsPrefetched(con, load, miar.getId());
			}            
		}
		
		return null;
	}
	
	/**
	 * Markiert eine Mail, als im Prefetch bearbeitet
	 * 
	 * @return die Frage, wenn genau ein Datensatz markiert wurde, sonst null
	 */
	private Question markAsPrefetched(Connection con, Question frage, int mitarbeiterId) throws SQLException {
		if (frage == null)
			return null;
		PreparedStatement st = null;
		try {
			// The update repeats the "free" conditions and acts as a compare-and-set. If another
			// agent prefetched or locked the question after the select, zero rows change and null
			// is returned.
			st = con.prepareStatement("UPDATE frage SET prefetchedby = ? WHERE id = ? AND (gesperrtvon = 0 OR gesperrtvon = ?) AND geloeschtam = 0 and prefetchedby = 0");
			st.setInt(1, mitarbeiterId);
			st.setInt(2, frage.getId());
			st.setInt(3, mitarbeiterId);

			// A SQLTransactionRollbackException is treated like losing the race, so null is
			// returned instead of an error.
			int numOfLines = st.executeUpdate();            
			return ((numOfLines == 1) ? frage : null);
		} catch (SQLTransactionRollbackException e) {
			// Konnte nicht gesperrt werden:
			return null;
		} finally {
			if (st != null)
				st.close();
		}
	}    
	
	/**
	 * Prüft, ob eine Frage bereits gespeichert wurde (ist). Eine Frage gilt als
	 * gespeichert, wenn ihr E-Mail-Datum mindestens 3 Minuten zurückliegt.
	 */
	private static boolean checkFlowEngineSaved(final Question frage) {
		// For example, with an email date of 1,000,000 ms, the question becomes eligible once the
		// current time reaches 1,180,000 ms.
		return (frage.getEmailDate() + TimeUnit.MINUTES.toMillis(3) <=
			    System.currentTimeMillis());		         	
	}


    /**
     * Es findet keine Prüfung statt; die Dokumente jeder Frage dürfen geladen werden.
     * 
     * @return immer true
     */
    private boolean checkDocumentSuspended(final Question frage) {
    	return true;
    }
	
	private static class ClearUncompletedQuestions extends Thread {

		public ClearUncompletedQuestions() {
			super("ClearUncompletedQuestions");
			// Daemon status means this endless loop does not keep the JVM alive.
			setDaemon(true);
			setPriority(Thread.MIN_PRIORITY);
			
			UnitDirectory unitDirectory = UnitDirectory.getInstance();
			UnitInfo currentUnitInfo = unitDirectory.getUnitInfo();
			UnitInfo unitInfo = unitDirectory.getUnitInfo();
			unitInfo.setUnitNameIgnoreException(currentUnitInfo.getMXUnitName());
			unitInfo.setHttpRequest(currentUnitInfo.getHttpRequest());		
		}

		@Override
		public void run() {
			// The sleep time is in seconds. It is 0 after a removal so the next entry is checked
			// at once, and CLEAN_TIME otherwise. With the default of 1, at most one unexpired
			// entry is checked per second.
			long sleeptime = CLEAN_TIME;
			
		  while (true) {
		  	Connection con = null;
		  	try {
		  		Thread.sleep(sleeptime * 1000);
		  		
		  		// Pro Durchlauf wird nur ein Eintrag geprüft.
		  		if (!uncompletedQuestions.isEmpty()) {		
		  			// Takes the first entry in the map's iteration order. If nothing is removed,
		  			// the same entry can be chosen again on the next pass.
		  			final Map.Entry<Integer, Long> entry = uncompletedQuestions.entrySet().iterator().next();
		  			Log.loginfo(
		  					"UncompletedQueue: checking Question: " + entry.getKey() + " -> " + entry.getValue());		  			
		  			
		  			con = DBConnectionPoolFactory.getPool().getCon();
		  			con.setAutoCommit(false);
		  			
		  			final Question frage = 
		  				API.getServerAPI().getQuestionAPI().load(con, entry.getKey(), false);
		  			
		  			// While the question is still in manual processing, the entry is dropped only
		  			// once it is older than CLEAN_TIME. With CLEAN_TIME 1, that means older than
		  			// 1000 ms.
		  			if (frage != null && frage.getGlobalStatus()
		  					.equals("manuelle Nachbearbeitung")) {
		  				// Eintrag erst nach Ablauf der CLEAN_TIME entfernen
		  				if (entry.getValue() < 
		  						System.currentTimeMillis() - CLEAN_TIME * 1000) {
		  					uncompletedQuestions.remove(entry.getKey());
					  			sleeptime = 0;
		  				} else {
		  					sleeptime = CLEAN_TIME;
		  				}		  					
		  			} else {
		  				// A question that is gone or has left manual processing is removed at
		  				// once, regardless of age.
		  				if (frage == null)
		  					Log.loginfo("UncompletedQueue: Question: " + entry.getKey() + "is null");
		  				uncompletedQuestions.remove(entry.getKey());
		  				sleeptime = 0;
		  			}		  			
		  		} else {
		  			sleeptime = CLEAN_TIME;
		  		}
		  	} catch (Exception e) {		    		
		  		// Every exception, including an interrupt during sleep, is logged and the loop
		  		// continues, so the thread never ends.
		  		Log.logerror(e);
		  	} finally {
		  		if (con != null)		  			
		  			DBConnectionPoolFactory.getPool().releaseCon(con);
		  	}
		  }
		}
	}
	
}
