package de.zalronix.mediatrix.server.connect;

import de.zalronix.base.Global;
import de.zalronix.base.MXProperties;
import de.zalronix.base.MXString;
import de.zalronix.base.SessionActiveChecker;
import de.zalronix.base.UnitDirectory;
import de.zalronix.base.tools.connect.ServerSequencer;
import de.zalronix.base.tools.encoder.UTFCodec;
import de.zalronix.mediatrix.api.API;
import de.zalronix.mediatrix.api.server.ISSession;
import de.zalronix.mediatrix.data.Operator;
import de.zalronix.mediatrix.data.Sessions;
import de.zalronix.mediatrix.data.base.MXSessionClosedException;
import de.zalronix.mediatrix.modules.tools.logger.Log;
import de.zalronix.mediatrix.server.cachemanager.CacheManager;

import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.EncodedKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.dbutils.DbUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Diese Klasse verwaltet das Session-Objekt. Diese koennen in der Klasse geoeffnet, geschlossen,
 * gesucht oder gecached werden.
 */
public class ServerSession implements ISSession {

	protected MXString sinsertSession;
	protected MXString supdateSession;
	protected MXString sselectSession;
	private final MXString sgetPublicSignatureKey;
	private long last_access_time = 12 * 60 * 1000;
	private long deadSessionCheck = 0;
	private static final int SLICE_SIZE = 250;
	private long checkTimes = System.currentTimeMillis();

	/**
	 * Konstruktor fuer ServerSession.
	 */
	public ServerSession() {
		try {
			setSessionAliveTime(Integer.parseInt(Global.getProperty("client.time.access", "12")));
		} catch (Exception e) {
			Log.exception(e);
		}
		MXProperties p = MXProperties.loadForClass(ServerSession.class);
		sinsertSession = p.get("insertSession");
		supdateSession = p.get("updateSession");
		sselectSession = p.get("selectSession");
		sgetPublicSignatureKey = p.get("getPublicSignatureKey");
	}

	/**
	 * This method sets the sesion alive time.
	 * @param time Time in minutes
	 */
	public void setSessionAliveTime(int time) {
		last_access_time = time * 60 * 1000;
		Log.debug("Session-alive-time set to:: " + time + " minutes");
	}

	/**
	 * Eintragen eines Logins beim Server.
	 *
	 * @param con -
	 *            Aktuelle Connection
	 * @param operator -
	 * 		Der Operator, welcher sich einloggen will.
	 * @param clientIpAddress -
	 * 		Die IP-Adresse des sich einloggenden Clients.
	 * @param publicSignatureKey -
	 * 		Der oeffentliche Signaturschluessel des Clients.
	 * @return -
	 *         boolscher Rueckgabewert.
	 * @throws SQLException -
	 */
	@Override
	public boolean openSession(Connection con, Operator operator, String clientIpAddress, PublicKey publicSignatureKey)
			throws SQLException {
		PreparedStatement insertSession = null;
		int sessionId;

		try {
			Map<Object, Object> sessionCache = CacheManager.getCache("sessions");
			for (Object object : sessionCache.values()) {
				if (object instanceof Sessions) {
					Sessions session = (Sessions) object;
					if (session.getOperatorId() == operator.getId()) {
						sessionId = session.getId();
						PreparedStatement pst = con
								.prepareStatement("SELECT CASE WHEN (endtime > 0)THEN 1 ELSE 0 END logged_out FROM sessions WHERE id=?");
						pst.setInt(1, sessionId);
						ResultSet resultSet = pst.executeQuery();
						if (resultSet.next()) {
							boolean loggedOut = resultSet.getBoolean("logged_out");
							DbUtils.close(resultSet);
							DbUtils.close(pst);
							if (!loggedOut) {
								// There is already a valid session for this operator.
								return false;
							} else {
								// Old session has been logged out correctly. So we just remove this session from Cache.
								sessionCache.remove(sessionId);
							}
						}
						DbUtils.close(resultSet);
						DbUtils.close(pst);
					}
				}
			}
			sessionId = ServerSequencer.GetId("sessions");
			operator.setSessionId(Integer.toString(sessionId));
			final String sessionIdStr = operator.getSessionId();

			Sessions session = new Sessions();
			session.setId(sessionId);
			session.setSessionid(sessionIdStr);
			session.setOperatorId(operator.getId());
			session.setStarttime(System.currentTimeMillis());
			session.setRemoteAddr(clientIpAddress);
			sessionCache.put(sessionId, session);

			int mitarbeiterid = operator.getId();
			insertSession = con.prepareStatement(sinsertSession.toString());
			insertSession.setInt(1, sessionId);
			insertSession.setString(2, UTFCodec.encode(sessionIdStr));
			insertSession.setInt(3, mitarbeiterid);
			insertSession.setLong(4, session.getStarttime());
			insertSession.setString(5, clientIpAddress);
			insertSession.setString(6, publicSignatureKey.getFormat());
			insertSession.setBytes(7, publicSignatureKey.getEncoded());
			insertSession.executeUpdate();
			Global.loginAddress(operator.getLogin(), clientIpAddress);
		} catch (Exception ex) {
			Log.exception(ex, true);
			return false;
		} finally {
			DbUtils.closeQuietly(insertSession);
		}
		return true;
	}

	/**
	 * Ausloggen aus dem Server.
	 *
	 * @param con -
	 *            Aktuelle Connection
	 * @param operator -
	 * 		Der Operator, welcher sich ausloggen will.
	 * @return -
	 *         boolscher Rückgabewert.
	 * @throws SQLException -
	 */
	@Override
	public boolean closeSession(Connection con, Operator operator) throws SQLException {
		PreparedStatement updateSession = null;
		try {
			long time = System.currentTimeMillis();
			String sessionid = operator.getSessionId();
			int mitarbeiterid = operator.getId();
			updateSession = con.prepareStatement(supdateSession.toString());
			updateSession.setLong(1, time);
			updateSession.setLong(2, time);
			updateSession.setString(3, UTFCodec.encode(sessionid));
			updateSession.setInt(4, mitarbeiterid);
			updateSession.executeUpdate();
			updateSession.close();
			Global.logoutAddress(operator.getLogin());

			CacheManager.getCache("sessions").remove(Integer.valueOf(sessionid));
		} catch (SQLException ex) {
			throw ex;
		} catch (Exception ex) {
			Log.exception(ex, true);
			return false;
		} finally {
			DbUtils.closeQuietly(updateSession);
		}
		return true;
	}

	/**
	 * Extracts a {@link Sessions} instance from an {@link ResultSet}. The resultset must include columns: id, sessionid, mitarbeiterid,
	 * starttime, endtime, lasthit and remoteaddr.
	 *
	 * This does not close the resultset!
	 *
	 * @param rs
	 * 		to extract from
	 * @return instance of session
	 * @throws SQLException
	 */
	private Sessions createSessionsFromResultSet(ResultSet rs) throws SQLException {
		Sessions session = new Sessions();
		session.setId(rs.getInt("id"));
		session.setSessionid(rs.getString("sessionid"));
		session.setOperatorId(rs.getInt("mitarbeiterid"));
		session.setStarttime(rs.getLong("starttime"));
		session.setEndtime(rs.getLong("endtime"));
		session.setLasthit(rs.getLong("lasthit"));
		session.setRemoteAddr(rs.getString("remoteaddr"));
		return session;
	}

	@Override
	public Sessions findSession(Connection con, String sessionid) throws SQLException {
		if (StringUtils.isBlank(sessionid)) {
			return null;
		}

		PreparedStatement selectSession = null;
		ResultSet rs = null;
		try {
			selectSession = con.prepareStatement(sselectSession.toString());
			selectSession.setString(1, UTFCodec.encode(sessionid));
			rs = selectSession.executeQuery();

			if (!rs.next()) {
				return null;
			}

			return createSessionsFromResultSet(rs);
		} catch (SQLException ex) {
			throw ex;
		} catch (Exception ex) {
			Log.exception(ex, true);
			return null;
		} finally {
			DbUtils.closeQuietly(rs);
			DbUtils.closeQuietly(selectSession);
		}
	}

	@Override
	public void deadSessionsTimeStamp(Connection con) throws SQLException {
		// bestimme den Zeitpunkt, bei dem die offenen Sessions geloescht werden
		long lastTime = System.currentTimeMillis() - last_access_time;
		boolean somethingToDo = true;
		// Suche zu schließende sessions in Slices
		while (somethingToDo) {
			PreparedStatement findDeadSessions = con
					.prepareStatement("SELECT id, mitarbeiterid FROM sessions WHERE (endtime=0 or endtime IS NULL) AND ((lasthit IS NULL AND starttime < ? ) OR ( lasthit IS NOT NULL AND lasthit < ? ))");
			findDeadSessions.setLong(1, lastTime);
			findDeadSessions.setLong(2, lastTime);
			ResultSet rs = findDeadSessions.executeQuery();

			List<Integer> sessionsIDs = new ArrayList<Integer>(); // erstellen der einzelnen Listen
			List<Integer> mitarbeiterIDs = new ArrayList<Integer>();
			while (rs.next()) {
				if (sessionsIDs.size() < SLICE_SIZE) {
					Integer sessionId = Integer.valueOf(rs.getInt("id"));
					Integer operatorId = Integer.valueOf(rs.getInt("mitarbeiterid"));
					sessionsIDs.add(sessionId);
					mitarbeiterIDs.add(operatorId);
					String unitName = UnitDirectory.getInstance().getUnitInfo().getMXUnitName();
					SessionActiveChecker.getInstance().addUnlockOrder(unitName, operatorId);
				} else {
					break;
				}
			}
			rs.close();
			findDeadSessions.close();
			long lastCheck = deadSessionCheck;
			deadSessionsTimeStamp(con, sessionsIDs, mitarbeiterIDs, false);
			// Each time we fill up our column set, there are probably more then the scanned sessions and we need to call this method again
			somethingToDo = deadSessionCheck != lastCheck && sessionsIDs.size() >= SLICE_SIZE;
			if (somethingToDo) {
				deadSessionCheck = 0;
			}
		}
	}

	@Override
	public void deadSessionsTimeStampOnStartUpServer(Connection con) throws SQLException {
		boolean somethingToDo = true;
		// Beim Serverstart werden alle offenen Sessions in Slices geschlossen
		while (somethingToDo) {
			PreparedStatement findDeadSessions = con
					.prepareStatement("SELECT id, mitarbeiterid FROM sessions WHERE (endtime=0 or endtime IS NULL)");
			ResultSet rs = findDeadSessions.executeQuery();

			List<Integer> sessionsIDs = new ArrayList<Integer>();
			List<Integer> mitarbeiterIDs = new ArrayList<Integer>();
			while (rs.next()) {
				if (sessionsIDs.size() < SLICE_SIZE) {
					sessionsIDs.add(Integer.valueOf(rs.getInt("id")));
					mitarbeiterIDs.add(Integer.valueOf(rs.getInt("mitarbeiterid")));
				} else {
					break;
				}
			}
			rs.close();
			findDeadSessions.close();
			deadSessionsTimeStamp(con, sessionsIDs, mitarbeiterIDs, true);
			somethingToDo = sessionsIDs.size() >= SLICE_SIZE ? true : false;
		}
	}

	/**
	 * Closes the given sessions and cleans up the data belonging to them and to the given operators.
	 */
	@Override
	public void deadSessionsTimeStamp(Connection con, List<Integer> sesionsIDs, List<Integer> operatorIds, boolean startup)
			throws SQLException {
		updateTables(con, sesionsIDs, operatorIds, startup);
	}



	private void updateTables(Connection con, List<Integer> sessionsIDs, List<Integer> operatorIds, boolean startup)
			throws SQLException {

		// With more than one session the cleanup runs at most once a minute, except on startup.
		if (sessionsIDs.size() > 1
				&& (System.currentTimeMillis() - deadSessionCheck) < 1000 * 60
				&& !startup) {
			return;
		}
		deadSessionCheck = System.currentTimeMillis(); // Setze neuen Zeitpunkt und manage die Sessions...
		Log.debug("updateTables MitarbeiterIds: " + operatorIds);

		if (!sessionsIDs.isEmpty()) {
			Map<Object, Object> cache = CacheManager.getCache("sessions");
			for (Integer sessionId : sessionsIDs) {
				cache.remove(sessionId);
			}
			String sqlSessionIdIn = SqlInBuilder.makeSQLInFromList("sessionid", sessionsIDs, true);
			Log.message("deadSessions: " + sqlSessionIdIn);
			updateMitarbeiterPauseTable(con, sqlSessionIdIn);
			updateTeilprojektReportTable(con);
			updateQuestionTable(con);
			Log.debug("Started update sessions for " + sqlSessionIdIn);


			if (Global.getProperty("deadsessions.single", "0").equals("1")) {
				PreparedStatement updateDeadSessionsJsc = con
						.prepareStatement("UPDATE sessions SET endtime = ?, key_format='-', key_data=NULL WHERE ID = ? AND (endtime = 0 OR endtime IS NULL)");
				Iterator<Integer> it = sessionsIDs.iterator();
				Integer sid;
				while (it.hasNext()) {
					sid = it.next();
					Log.debug("Kill session " + sid);
					updateDeadSessionsJsc.setLong(1, System.currentTimeMillis());
					updateDeadSessionsJsc.setInt(2, sid.intValue());
					updateDeadSessionsJsc.executeUpdate();
				}
				updateDeadSessionsJsc.close();
			} else {
				PreparedStatement updateDeadSessions = con
						.prepareStatement("UPDATE sessions SET endtime=?, key_format='-', key_data=NULL WHERE"
								+ SqlInBuilder.makeSQLInFromList("id", sessionsIDs, true));
				long time = System.currentTimeMillis();
				updateDeadSessions.setLong(1, time);
				updateDeadSessions.executeUpdate();
				updateDeadSessions.close();
			}

			PreparedStatement updateDeadSessionsPause = con
					.prepareStatement("UPDATE mitarbeiterpause SET stopdatum=0 WHERE stopdatum<>0 and" + sqlSessionIdIn);
			updateDeadSessionsPause.executeUpdate();
			updateDeadSessionsPause.close();
		}

		if (!operatorIds.isEmpty()) {
			String sqlstring = "DELETE FROM verfuegbar_seit WHERE" + SqlInBuilder.makeSQLInFromList("mid", operatorIds, true);
			PreparedStatement st = con.prepareStatement(sqlstring);
			st.execute();
			st.close();
		}


		if (Global.getProperty("checktimes", "0").equals("1")) {
			if (System.currentTimeMillis() - checkTimes > (3600 * 1000)) {
				checkTimes = System.currentTimeMillis();
				Statement checkst = null;
				try {
					checkst = con.createStatement();
					int result = checkst
							.executeUpdate("update frage set liegezeit = 60000 where liegezeit < 0 OR liegezeit > 864000000");
					Log.message("Number of questions(idleperiod):" + result);
					result = checkst
							.executeUpdate("update frage set bearbeitungszeit = 60000 where bearbeitungszeit < 0 OR bearbeitungszeit > 864000000");
					Log.message("Number of questions(edittime):" + result);
					result = checkst
							.executeUpdate("update frage set wartezeit = 60000 where wartezeit < 0 OR wartezeit > 864000000");
					Log.message("Clean Update done.");
				} catch (Exception ex) {
					Log.exception(ex);
				} finally {
					DbUtils.closeQuietly(checkst);
				}
			}
		}

		// Im Falle des Servereinstiegs muessen einige Zustaendigkeiten angepasst werden. Das Feld Prozent wird auf -1 gesetzt,
		// wenn die Zustaendigkeit direkt ueber das jeweilig zugeordnete Profil uebertragen wurde. Nach dem Servereinstieg muss
		// dieser Wert wieder korrekt eingetragen werden!
		// Alle Einträge in der Tabelle zustaendigkeitt werden geloescht.
		if (startup == true) {
			PreparedStatement updst = null;
			Statement mitarbst = null;
			ResultSet rs = null;
			try {
				mitarbst = con.createStatement();
				rs = mitarbst
						.executeQuery("select distinct mitarbeiter_profil.mitarbeiterid, zust.teilprojektid, zust.prozent from zustaendigkeit,mitarbeiter_profil, zustaendigkeit zust where  "
								+ "zust.mitarbeiterid = mitarbeiter_profil.profilid and mitarbeiter_profil.mitarbeiterid = zustaendigkeit.mitarbeiterid "
								+ "and zustaendigkeit.prozent = -1");
				while (rs.next()) {
					int mitid = rs.getInt(1);
					int teilprojektid = rs.getInt(2);
					int prozent = rs.getInt(3);
					String sqlUpdst = "update zustaendigkeit set prozent = ? where mitarbeiterid = ? and teilprojektid = ?";
					updst = con.prepareStatement(sqlUpdst);
					updst.setInt(1, prozent);
					updst.setInt(2, mitid);
					updst.setInt(3, teilprojektid);
					updst.executeUpdate();
					updst.close();
				}
			} catch (Exception e) {
				Log.exception(e);
			} finally {
				if (rs != null) {
					rs.close();
				}
				if (updst != null) {
					updst.close();
				}
				if (mitarbst != null) {
					mitarbst.close();
				}
			}
			Statement st = null;
			try {
				st = con.createStatement();
				st.executeUpdate("delete from zustaendigkeitt");
				st.close();
			} catch (SQLException e) {
				throw e;
			} finally {
				if (st != null) {
					st.close();
				}
			}

		}

	}


	private void updateMitarbeiterPauseTable(Connection con, String sqlSessionIdIn) throws SQLException {
		List<Integer> sessionsIDsFound = new ArrayList<Integer>();
		List<Integer> teilprojektIDs = new ArrayList<Integer>();
		List<Long> controltimes = new ArrayList<Long>(); // the actual controltime for each found user

		// Now we access all users and all project with the controltime
		ResultSet rs = null;
		PreparedStatement selectMitControlTime = null;
		try {
			selectMitControlTime = con
					.prepareStatement("select sessionid, controltime, teilprojektid from mitarbeiterpause WHERE" + sqlSessionIdIn
							+ " AND controltime > 0");
			rs = selectMitControlTime.executeQuery();
			while (rs.next()) {
				sessionsIDsFound.add(Integer.valueOf(rs.getInt(1)));
				controltimes.add(Long.valueOf(rs.getLong(2)));
				teilprojektIDs.add(Integer.valueOf(rs.getInt(3)));
			}
		} catch (SQLException ex) {
			Log.exception(ex, true);
		} finally {
			if (rs != null) {
				rs.close();
			}
			if (selectMitControlTime != null) {
				selectMitControlTime.close();
			}
		}

		// All controltimes are now added to the actual bearbeitungszeit
		try {
			// OK. Now we work trough the mitarbeiterpause and adds the actual controltimes of all sessions
			// and clean the controltime.
			PreparedStatement mitarbeiterpauseUpdate = con
					.prepareStatement("update mitarbeiterpause set bearbeitungsdauer = bearbeitungsdauer + ?, controltime = controltime - ? where sessionid = ? and teilprojektid = ? and controltime >= ?");
			for (int i = 0; i < sessionsIDsFound.size(); i++) {
				long controltime = controltimes.get(i).longValue();
				mitarbeiterpauseUpdate.setLong(1, controltime);
				mitarbeiterpauseUpdate.setLong(2, controltime);
				mitarbeiterpauseUpdate.setInt(3, sessionsIDsFound.get(i).intValue());
				mitarbeiterpauseUpdate.setInt(4, teilprojektIDs.get(i).intValue());
				mitarbeiterpauseUpdate.setLong(5, controltime);
				mitarbeiterpauseUpdate.executeUpdate();
			}
			mitarbeiterpauseUpdate.close();
		} catch (Exception ex) {
			Log.exception(ex, true);
		}
	}

	private void updateTeilprojektReportTable(Connection con) throws SQLException {
		List<Integer> v_reportteilprojektIDs = new ArrayList<Integer>();
		List<Long> v_startdatum = new ArrayList<Long>();
		List<Integer> v_typs = new ArrayList<Integer>();
		List<Long> v_reportcontroltimes = new ArrayList<Long>();

		ResultSet report_rs = null;
		PreparedStatement report_selectMitControlTime = null;
		try {
			report_selectMitControlTime = con
					.prepareStatement("select teilprojektid, startdatum, typ, controltime from teilprojektreport WHERE bearbeitungszeit < 0 AND controltime > 0");
			report_rs = report_selectMitControlTime.executeQuery();
			while (report_rs.next()) {
				v_reportteilprojektIDs.add(Integer.valueOf(report_rs.getInt(1)));
				v_startdatum.add(Long.valueOf(report_rs.getLong(2)));
				v_typs.add(Integer.valueOf(report_rs.getInt(3)));
				v_reportcontroltimes.add(Long.valueOf(report_rs.getLong(4)));
			}
		} catch (SQLException ex) {
			Log.exception(ex, true);
		} finally {
			if (report_rs != null) {
				report_rs.close();
			}
			if (report_selectMitControlTime != null) {
				report_selectMitControlTime.close();
			}
		}

		// All controltimes are now added to the actual bearbeitungszeit
		try {
			// OK. Now we work trough the teilprojektreport and add the actual controltimes
			// and clean the controltime.
			PreparedStatement mitarbeiterpauseUpdate = con
					.prepareStatement("update teilprojektreport set bearbeitungszeit = bearbeitungszeit + ?, controltime = controltime - ? where teilprojektid = ? and startdatum = ? and typ = ? and controltime >= ?");
			for (int i = 0; i < v_reportteilprojektIDs.size(); i++) {
				long controltime = v_reportcontroltimes.get(i).longValue();
				mitarbeiterpauseUpdate.setLong(1, controltime);
				mitarbeiterpauseUpdate.setLong(2, controltime);
				mitarbeiterpauseUpdate.setInt(3, v_reportteilprojektIDs.get(i).intValue());
				mitarbeiterpauseUpdate.setLong(4, v_startdatum.get(i).longValue());
				mitarbeiterpauseUpdate.setInt(5, v_typs.get(i).intValue());
				mitarbeiterpauseUpdate.setLong(6, controltime);
				mitarbeiterpauseUpdate.executeUpdate();
			}
			mitarbeiterpauseUpdate.close();
		} catch (Exception ex) {
			Log.exception(ex, true);
		}
	}

	private void updateQuestionTable(Connection con) throws SQLException {
		// Now we accessing all question which contain an actual controltime
		Vector<Integer> v_frageIDs = new Vector<Integer>();
		Vector<Long> v_fragecontroltimes = new Vector<Long>();

		// First we get all ids and there selected data
		ResultSet frage_rs = null;
		PreparedStatement frage_selectMitControlTime = null;
		try {
			frage_selectMitControlTime = con
					.prepareStatement("select id, controltime from frage WHERE bearbeitungszeit < 0 AND controltime > 0 and gesperrtam = 0");
			frage_rs = frage_selectMitControlTime.executeQuery();
			while (frage_rs.next()) {
				v_frageIDs.add(Integer.valueOf(frage_rs.getInt(1)));
				v_fragecontroltimes.add(Long.valueOf(frage_rs.getLong(2)));
			}
		} catch (SQLException ex) {
			Log.exception(ex, true);
		} finally {
			if (frage_rs != null) {
				frage_rs.close();
			}
			if (frage_selectMitControlTime != null) {
				frage_selectMitControlTime.close();
			}
		}

		try {
			// OK. Now we work trough the frage and add the actual controltimes
			PreparedStatement mitarbeiterpauseUpdate = con
					.prepareStatement("update frage set bearbeitungszeit = bearbeitungszeit + ?, controltime = controltime - ? where id = ? and controltime >= ?");
			for (int i = 0; i < v_frageIDs.size(); i++) {
				long controltime = v_fragecontroltimes.get(i).longValue();
				mitarbeiterpauseUpdate.setLong(1, controltime);
				mitarbeiterpauseUpdate.setLong(2, controltime);
				mitarbeiterpauseUpdate.setInt(3, v_frageIDs.get(i).intValue());
				mitarbeiterpauseUpdate.setLong(4, controltime);
				mitarbeiterpauseUpdate.executeUpdate();
			}
			mitarbeiterpauseUpdate.close();
		} catch (Exception ex) {
			Log.exception(ex, true);
		}
		v_fragecontroltimes.clear();
		v_frageIDs.clear();
	}

	@Override
	public List<Sessions> getAllOpenSessions(Connection con) throws SQLException {
		List<Sessions> result = new ArrayList<Sessions>();
		PreparedStatement findSessions = null;
		ResultSet rs = null;
		try {
			findSessions = con.prepareStatement("SELECT * FROM sessions WHERE (endtime=0 or endtime IS NULL)");
			rs = findSessions.executeQuery();

			while (rs.next()) {
				Sessions session = createSessionsFromResultSet(rs);
				result.add(session);
			}
		} finally {
			DbUtils.closeQuietly(rs);
			DbUtils.closeQuietly(findSessions);
		}
		return result;
	}

	@Override
	public Sessions getSessionFromOperator(Connection con, int operatorId) throws SQLException {
		PreparedStatement findSessions = null;
		ResultSet rs = null;
		try {
			findSessions = con
					.prepareStatement("SELECT id,sessionid,starttime,endtime,lasthit,mitarbeiterid,remoteaddr FROM sessions WHERE (endtime=0 or endtime IS NULL) AND mitarbeiterid= ?");
			findSessions.setInt(1, operatorId);
			rs = findSessions.executeQuery();

			if (rs.next()) {
				return createSessionsFromResultSet(rs);
			}
		} finally {
			DbUtils.close(rs);
			DbUtils.close(findSessions);
		}
		return null;
	}

	/**
	 * Prueft die uebergebene Session gegen die momentan angemeldeten Sessions
	 * und deren IP-Adresse.
	 *
	 * @param con - Aktuelle Connection
	 * @param incomingSession - die zu pruefende Session
	 * @return - boolscher Rückgabewert.
	 * @throws MXSessionClosedException wenn die Session nicht (mehr) bekannt ist
	 */
	public boolean validateSession(Connection con, Sessions incomingSession) throws MXSessionClosedException {
		if (incomingSession != null && !StringUtils.isBlank(incomingSession.getSessionid())) {
			// 0. validate Session input
			int sessionId = 0;

			try {
				sessionId = Integer.parseInt(incomingSession.getSessionid());
			} catch (final Exception e) {
				Log.exception(e);
				return false;
			}

			// 1. validate Session input
			if (!CacheManager.getCache("sessions").containsKey(sessionId)) {
				Log.debug("validateSession: session " + sessionId + " not found in cluster. Reread values from values");

				try {
					Sessions possibleValidSession = API.getServerAPI().getSessionAPI()
							.getSessionFromOperator(con, incomingSession.getOperatorId());

					if (possibleValidSession != null) {
						// found in values
						if (StringUtils.equals(incomingSession.getRemoteAddr(), possibleValidSession.getRemoteAddr())) {
							// Update cache
							CacheManager.getCache("sessions").put(possibleValidSession.getId(), possibleValidSession);
						}
					}
				} catch (Exception e) {
					// Any error in the last statements dont change the valid Session (maybe the lost of connection)
					Log.exception(e);
				}
			}

			// Lookup cache values
			final Object objFromCache = CacheManager.getCache("sessions").get(sessionId);

			if (objFromCache == null) {
				SimpleDateFormat formatter = new SimpleDateFormat("EEE d. MMM  yyyy, HH:mm:ss ");
				Date curTime = new Date();
				Log.message("### MULTIPLE LOGIN WARNING ###\n" + formatter.format(curTime) + ": Session " + sessionId
						+ " is trying to execute queries.");
				Log.message("Session appears to be invalid! Inquiry refused!");
				Log.loginfo("Inquiry by invalid Session " + sessionId + " refused to prevent multiple login.");
				throw new MXSessionClosedException();
			} else {
				final Sessions sessionToValidate = (Sessions) objFromCache;
				if (StringUtils.equals(sessionToValidate.getRemoteAddr(), incomingSession.getRemoteAddr())) {
					return true;
				} else {
					Log.message("validateSession: request is from ip " + incomingSession.getRemoteAddr() + " but "
							+ sessionToValidate.getRemoteAddr() + " was expected!");
				}
			}
		} else {
			Log.debug("validateSession: no given session-id");
		}
		return false;
	}

	/**
	 * Validates the given session id and remote address against the cached sessions.
	 * Requests from an unknown session are logged to the login info log.
	 *
	 * @param con
	 * 		Data base connection.
	 * @param remoteAddr
	 * 		The IP of the request; must match the IP of the session.
	 * @param sessionId
	 * 		The token of the session.
	 * @return true if the session is valid otherwise false.
	 */
	@Override
	public boolean validateSession(Connection con, String remoteAddr, final String sessionId) throws MXSessionClosedException {
		Sessions incoming = new Sessions();
		incoming.setSessionid(sessionId);
		incoming.setRemoteAddr(remoteAddr);
		try {
			if (!StringUtils.isBlank(sessionId)
					&& !CacheManager.getCache("sessions").containsKey(Integer.valueOf(sessionId))) {
				Sessions stored = findSession(con, sessionId);
				if (stored != null) {
					incoming.setOperatorId(stored.getOperatorId());
				}
			}
		} catch (Exception e) {
			Log.exception(e);
		}
		return validateSession(con, incoming);
	}

	/**
	 * Retrieve the public key used for inter-unit connections from the SESSIONS table.
	 *
	 * @param con
	 * 		Data base connection.
	 * @param identifier
	 * 		Session identifier
	 * @return The public key from session data or <code>null</code> of no match was found.
	 */
	public PublicKey getPublicSignatureKey(Connection con, final String identifier) throws SQLException {

		PreparedStatement st = con.prepareStatement(sgetPublicSignatureKey.toString());
		ResultSet rs = null;

		try {
			st.setString(1, identifier);
			rs = st.executeQuery();

			if (!rs.next()) {
				return null;
			}

			final String format = rs.getString("key_format");
			final byte[] buffer = rs.getBytes("key_data");
			final EncodedKeySpec privKeySpec;

			if (format.equals("X.509")) {
				privKeySpec = new X509EncodedKeySpec(buffer);
			} else if (format.equals("PKCS#8")) {
				privKeySpec = new PKCS8EncodedKeySpec(buffer);
			} else {
				throw new IllegalArgumentException("Unknown Key encoding: " + format);
			}

			final KeyFactory keyFactory = KeyFactory.getInstance("DSA");
			return keyFactory.generatePublic(privKeySpec);
		} catch (NoSuchAlgorithmException e) {
			Log.logfatal(e);
			throw new SecurityException("Signature algorithm not found");
		} catch (InvalidKeySpecException e) {
			Log.logfatal(e);
			throw new SecurityException("Key in sessions table corrupted");
		} finally {
			DbUtils.closeQuietly(rs);
			DbUtils.closeQuietly(st);
		}
	}
}
