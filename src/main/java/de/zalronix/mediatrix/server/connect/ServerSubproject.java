/*
 * Reads and writes subprojects through a JDBC Connection supplied by the caller, and computes
 * statistics about them; no method here commits or rolls back. The constructor reads the SQL texts
 * once into instance fields, and each method prepares its own statement on the given connection.
 * Bulk loaders read main rows into a LinkedHashMap keyed by id, then fill each child list with one
 * query over all ids. Single loads run one query per child table, then the auto-reply
 * configuration. store writes the main row before its child tables and flushes caches; the cached
 * load checks a static per-unit cache against the row's changedat.
 */
package de.zalronix.mediatrix.server.connect;

import de.zalronix.base.MXProperties;
import de.zalronix.base.MXString;
import de.zalronix.base.UnitDirectory;
import de.zalronix.base.tools.connect.ServerSequencer;
import de.zalronix.base.tools.encoder.UTFCodec;
import de.zalronix.check.SyncFactory;
import de.zalronix.mediatrix.api.API;
import de.zalronix.mediatrix.api.factories.ViewFilterFactory;
import de.zalronix.mediatrix.api.interfaces.IInfo;
import de.zalronix.mediatrix.api.interfaces.IViewFilter;
import de.zalronix.mediatrix.api.server.ISSubproject;
import de.zalronix.mediatrix.data.AutoReplyConfiguration;
import de.zalronix.mediatrix.data.CheckList;
import de.zalronix.mediatrix.data.EmailReportData;
import de.zalronix.mediatrix.data.Emaillist;
import de.zalronix.mediatrix.data.ExTagViewList;
import de.zalronix.mediatrix.data.Folder;
import de.zalronix.mediatrix.data.OperationalTime;
import de.zalronix.mediatrix.data.Operator;
import de.zalronix.mediatrix.data.OperatorShort;
import de.zalronix.mediatrix.data.Project;
import de.zalronix.mediatrix.data.ProjectDayRecord;
import de.zalronix.mediatrix.data.ProjectStatistic;
import de.zalronix.mediatrix.data.Question;
import de.zalronix.mediatrix.data.Subproject;
import de.zalronix.mediatrix.data.SubprojectInfo;
import de.zalronix.mediatrix.data.Time;
import de.zalronix.mediatrix.modules.tools.logger.Log;
import de.zalronix.mediatrix.server.connect.cache.DataCache;
import de.zalronix.mediatrix.server.connect.cache.UnitCache;
import de.zalronix.mediatrix.server.util.ServerObjectsControlRules;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import org.apache.commons.dbutils.DbUtils;

/**
 * Server-side load and store of subprojects, their child data (holidays, working times,
 * checklists, ExTagView entries, view filters, auto-reply settings) and per-subproject statistics.
 * Most SQL texts come from the properties loaded for this class, and parameters are bound by
 * position, so every index must match the text under its key.
 */
public class ServerSubproject extends ServerCommon implements ISSubproject {
	/**
	 * Each field holds one SQL text that init reads under a property key. Field names and keys
	 * often differ, for example sselectOperator comes from the key selectMitarbeiter, so find a
	 * statement by the key used in init and not by the field name.
	 */
	private MXString sloadSubproject;
	private MXString sloadSubprojectList;
	private MXString sinsertSubprojectt;
	private MXString supdateSubproject;
	private MXString sselectOperator;
	private MXString sselectEscalationPersons;
	private MXString sselectEscalationPersons2;
	private MXString sdeleteEscalationPersons;
	private MXString sdeleteEscalationPersons2;
	private MXString sinsertEscalationPersons;
	private MXString sinsertEscalationPersons2;
	private MXString sselectSession;
	private MXString sselectIncoming;
	private MXString sselectOutgoing;
	private MXString sselectQueueLength;
	private MXString sselectIncomingInTimeRange;
	private MXString sselectOutgoingInTimeRange;
	private MXString sselectOperatorCount;
	private MXString sselectOnlineOperators;
	private MXString sselectAverageAge;
	private MXString sselectOldestMail;
	private MXString sselectEscalatedMailsCount;
	private MXString sselectEmaillists;
	private MXString sselectAverageAgeCount;
	private MXString sdeleteCases;
	private MXString sdeleteAnswers;
	private MXString sselectQuestions;
	private MXString sSubprojectList;
	private MXString ssubprojectListForUser;
	private MXString shasQuestions;
	private MXString smoveQuestions;
	private MXString slockQuestions;
	private MXString sdeleteAutoMail;
	private MXString sdeleteQuestions;
	private MXString shasSubprojectName;
	/**
	 * Bound only with the project id, and run by store before the subproject row is written
	 * whenever the subproject is flagged as default receiver.
	 */
	private MXString supdateTeilprojektSetDefaultReceiver;
	/**
	 * Bound with the project id. An empty result makes store flag the subproject as default
	 * receiver before writing it.
	 */
	private MXString sisFirstSubproject;
	private MXString sdeleteFromResponsibility;
	private MXString sloadSubprojectName;
	private MXString sdeleteEscalationPersons3;
	private MXString sselectEscalationPersons3;
	private MXString sinsertEscalationPersons3;
	private MXString sloadSubprojectByName;
	private MXString sloadSubprojectInfo;
	private MXString sselectReponsibleIn;
	private MXString sinsertAutoReplyConfiguration;
	private MXString supdateAutoReplyConfiguration;
	private MXString sloadAutoReplyConfiguration;
	private MXString sinsertAutoReplySendTime;
	private MXString supdateAutoReplySendTime;
	private MXString sloadAutoReplySendTime;
	private MXString sdeleteAutoReplySendTime;
	/**
	 * Bound with the password text first and the subproject id second; an empty password is sent
	 * as SQL NULL.
	 */
	private MXString sstorePassword;
	private MXString sselectMoveFragen;
	/**
	 * Bound with the fixed string 'operatorrecht' first and the operator id second.
	 */
	private MXString sgetOperatorSubprojectIds;
	/**
	 * Bound in the opposite order to sgetOperatorSubprojectIds: operator id first, then the fixed
	 * string 'operatorrecht'.
	 */
	private MXString sgetOperatorSubprojectInfos;
	/**
	 * Shared by all instances and holds one DataCache per unit name, so subprojects of different
	 * units never mix. It is filled by the cached load and cleared per unit by flushCacheInternal.
	 */
	private static final UnitCache<Subproject> subProCache = new UnitCache<Subproject>();

	/**
	 * init is the only setup step, so every instance reads the properties again. Nothing else has
	 * to be called before the other methods are used.
	 */
	public ServerSubproject() {
		init();
	}

	/**
	 * init the statements
	 */
	private void init() {
		// A failure here is only logged. The statement fields then stay null, and the first method
		// that calls toString on one throws a NullPointerException.
		try {
			// The properties are tied to this class, so the keys below are looked up in the set
			// that belongs to ServerSubproject.
			MXProperties p = MXProperties.loadForClass(ServerSubproject.class);

			// The order of these assignments does not matter; each field is filled only from its
			// own key, and nothing reads the fields until a method runs.
			this.sloadSubproject = p.get("loadTeilprojekt");
            this.sloadSubprojectList = p.get("loadSubprojectList");
			this.sloadSubprojectName = p.get("loadTeilprojektName");
			this.sinsertSubprojectt = p.get("insertTeilprojekt");
			this.supdateSubproject = p.get("updateTeilprojekt");
			this.sselectOperator = p.get("selectMitarbeiter");
			this.sselectEmaillists = p.get("selectEmaillisten");
			this.sselectEscalationPersons = p.get("selectEskalationspersonen");
			this.sselectEscalationPersons2 = p.get("selectEskalationspersonen2");
			this.sselectEscalationPersons3 = p.get("selectEskalationspersonen3");
			this.sdeleteEscalationPersons = p.get("deleteEskalationspersonen");
			this.sdeleteEscalationPersons2 = p.get("deleteEskalationspersonen2");
			this.sdeleteEscalationPersons3 = p.get("deleteEskalationspersonen3");
			this.sinsertEscalationPersons = p.get("insertEskalationspersonen");
			this.sinsertEscalationPersons2 = p.get("insertEskalationspersonen2");
			this.sinsertEscalationPersons3 = p.get("insertEskalationspersonen3");
			this.sselectSession = p.get("selectSession");
			this.sselectIncoming = p.get("selectEingehende");
			this.sselectOutgoing = p.get("selectAusgehende");
			this.slockQuestions = p.get("sperreFragen");
			this.sselectIncomingInTimeRange = p.get("selectEingehendeInZeitraum");
			this.sselectOutgoingInTimeRange = p.get("selectAusgehendeInZeitraum");
			this.sselectAverageAge = p.get("selectDurchschnittAlter");
			this.sselectAverageAgeCount = p.get("selectDurchschnittAlterAnzahl");
			this.sselectOldestMail = p.get("selectAeltesteMail");
			this.sselectEscalatedMailsCount = p.get("selectAnzahlEskalierteMails");
			this.sselectQueueLength = p.get("selectQueueLength");
			this.sselectOperatorCount = p.get("selectAnzahlMitarbeiter");
			this.sselectOnlineOperators = p.get("selectAngemeldeteMitarbeiter");
			this.sSubprojectList = p.get("teilprojektliste");
			this.ssubprojectListForUser = p.get("teilprojektlistefuerUser");
			this.shasQuestions = p.get("hasFragen");
			this.smoveQuestions = p.get("moveFragen");
			this.sdeleteAutoMail = p.get("deleteAutoMail");
			this.sdeleteQuestions = p.get("deleteFragen");
			this.sselectQuestions = p.get("selectFragen");
			this.sdeleteCases = p.get("deleteVorgaenge");
			this.sdeleteAnswers = p.get("deleteAntworten");
			this.shasSubprojectName = p.get("hasTeilprojektName");
			this.sdeleteFromResponsibility = p.get("deleteFromZustaendigkeit");
			this.supdateTeilprojektSetDefaultReceiver = p.get("updateTeilprojektSetStandardReceiver");
			this.sisFirstSubproject = p.get("isFirstTeilprojekt");
			this.sloadSubprojectByName = p.get("loadByName");
			this.sloadSubprojectInfo = p.get("loadSubprojectInfo");
			this.sselectReponsibleIn = p.get("selectReponsibleIn");
			this.sinsertAutoReplyConfiguration = p.get("insertAutoReplyConfiguration");
			this.supdateAutoReplyConfiguration = p.get("updateAutoReplyConfiguration");
			this.sloadAutoReplyConfiguration = p.get("loadAutoReplyConfiguration");
			this.sinsertAutoReplySendTime = p.get("insertAutoReplySendTime");
			this.supdateAutoReplySendTime = p.get("updateAutoReplySendTime");
			this.sloadAutoReplySendTime = p.get("loadAutoReplySendTime");
			this.sdeleteAutoReplySendTime = p.get("deleteAutoReplySendTime");
			this.sstorePassword = p.get("storePassword");
			this.sselectMoveFragen = p.get("selectMoveFragen");
			this.sgetOperatorSubprojectIds = p.get("getOperatorSubprojectIds");
			this.sgetOperatorSubprojectInfos = p.get("getOperatorSubprojectInfos");
		} catch (Exception ex) {
			Log.exception(ex, true);
		}
	}

	/**
	 * add person for reception complaints
	 *
	 * @param operator the person to add
	 */
	public boolean addOperator(Subproject subproject, Operator operator) {
		// A null operator or subproject returns false and changes nothing. Otherwise the operator
		// is handed to Subproject.addOperator; loadOperator calls this once for each result row.
		if (operator == null || subproject == null) {
			return false;
		}
		subproject.addOperator(operator);
		return true;
	}

	/**
	 * add person for notice of the first level of escalation
	 *
	 * @param operator the person to add
	 */
	public boolean addEscalationPersonLevel1(Subproject subproject, Operator operator) {
		// Same null rule as addOperator. loadEscalationPersonLevel1 calls this once per row after
		// it has reset the list.
		if (operator == null || subproject == null) {
			return false;
		}
		subproject.addEscalationPersonLevel1(operator);
		return true;
	}


	/**
	 * add person for notice for the second level of escalation
	 *
	 * @param operator the person to add
	 */
	public boolean addEscalationPersonLevel2(Subproject subproject, Operator operator) {
		// Same null rule as addOperator; loadEscalationPersonLevel2 calls this for each row.
		if (operator == null || subproject == null) {
			return false;
		}
		subproject.addEscalationPersonLevel2(operator);
		return true;
	}

	/**
	 * add person for notice for the third level of escalation
	 *
	 * @param operator the person to add
	 */
	public boolean addEscalationPersonLevel3(Subproject subproject, Operator operator) {
		// Same null rule as addOperator; loadEscalationPersonLevel3 calls this for each row.
		if (operator == null || subproject == null) {
			return false;
		}
		subproject.addEscalationPersonLevel3(operator);
		return true;
	}

	/**
	 * store the entity in the database
	 *
	 * @return true on success, false otherwise
	 */
	public boolean storeFull(Connection con, Subproject subproject) throws SQLException {
		// A new subproject is stored first so that it has an id. storeQuittances then gives new
		// quittance questions that id and keys the auto-reply row by it. Example: a new subproject
		// gets id 57 from the sequence, its quittances are stored with subproject id 57, and the
		// configuration row points to 57.
		if (subproject.getId() == 0) {
			store(con, subproject);
		}
		// store question data and assign default
		storeQuittances(con, subproject);
		// The second store always runs. For a subproject that was new it now takes the update
		// path, because the first store left a nonzero id and cleared any archive id. It then
		// writes the child tables and flushes the caches again.
		return store(con, subproject);
	}

	/**
	 * Needs the auto-reply configuration and both quittance questions to be non-null. Each
	 * question is stored before its id is copied into the configuration, so the configuration
	 * references whatever id the store left on it.
	 */
	private void storeQuittances(Connection con, Subproject subproject) throws SQLException {
		// The configuration object is changed in place, so the subproject ends up holding the
		// question ids and the configuration id written here.
		AutoReplyConfiguration configuration = subproject.getAutoReplyConfiguration();

		// store question data and assign default
		storeQuittance(con, subproject, subproject.getQuittance());
		configuration.setQuittanceMail(subproject.getQuittance().getId());

		storeQuittance(con, subproject, subproject.getAlternativeQuittance());
		configuration.setAlternativeQuittanceMail(subproject.getAlternativeQuittance().getId());

		// Keyed by the subproject id; storeFull makes that id nonzero before this point.
		storeAutoReplyConfiguration(con, subproject.getId(), configuration);
	}

	/**
	 * Configuration id 0 means insert under a new 'autoanswerconf' sequence id; otherwise the row
	 * is updated, keyed by the subproject id rather than the configuration id. The new id is set
	 * on the configuration before the send times are stored, because storeSendTimes keys them by
	 * it.
	 */
	private void storeAutoReplyConfiguration(Connection con, int subprojectId, AutoReplyConfiguration configuration) throws SQLException {
		// The update statement has six parameters and the insert has seven, because the insert
		// also writes the new id and the subproject id. The two index lists are not
		// interchangeable.
		PreparedStatement ps = null;
		try {
			if (configuration.getId() != 0) {
				ps = con.prepareStatement(this.supdateAutoReplyConfiguration.toString());
				ps.setInt(1, configuration.getQuittanceMail());
				ps.setInt(2, configuration.getAlternativeQuittanceMail());
				ps.setBoolean(3, configuration.isSendOffWorkingTime());
				ps.setBoolean(4, configuration.isQuittanceMailActive());
				ps.setBoolean(5, configuration.isIgnoreCC());
				ps.setInt(6, subprojectId);
			} else {
				// The id is drawn before the statement is prepared and is bound as parameter 1 of
				// the insert.
				int newId = ServerSequencer.GetId("autoanswerconf");
				ps = con.prepareStatement(this.sinsertAutoReplyConfiguration.toString());
				ps.setInt(1, newId);
				ps.setInt(2, subprojectId);
				ps.setInt(3, configuration.getQuittanceMail());
				ps.setInt(4, configuration.getAlternativeQuittanceMail());
				ps.setBoolean(5, configuration.isSendOffWorkingTime());
				ps.setBoolean(6, configuration.isQuittanceMailActive());
				ps.setBoolean(7, configuration.isIgnoreCC());
				configuration.setId(newId);
			}
			ps.executeUpdate();
		} finally {
			if (ps != null) ps.close();
		}
		// Runs after the statement has been closed, on both paths. By then the configuration
		// carries its final id, which is what the send-time rows are keyed by.
		storeSendTimes(con, configuration);
	}

	/**
	 * Stored times no longer in the list are deleted first, then every current entry is updated or
	 * inserted, so the table ends up matching the list.
	 */
	private void storeSendTimes(Connection con, AutoReplyConfiguration configuration) throws SQLException {
		// The deletion runs before the loop, so rows that belong to times removed by the user are
		// gone before the current entries are written with their ids.
		deleteOldSendTimes(con, configuration);
		for (Time time : configuration.getTimes()) {
			storeSendTime(con, configuration.getId(), time);
		}
	}

	/**
	 * The stored times are loaded into a throwaway configuration with the same id, so the caller's
	 * list is not touched. A stored time is deleted only if it has an id and the current list does
	 * not contain it by Time.equals.
	 */
	private void deleteOldSendTimes(Connection con, AutoReplyConfiguration configuration) throws SQLException {
		// Comparing by contains depends on Time.equals. If two times count as equal, the stored
		// one is kept and the current one is written over it by id.
		AutoReplyConfiguration oldConfiguration = new AutoReplyConfiguration();
		oldConfiguration.setId(configuration.getId());
		loadAutoReplySendTimes(con, oldConfiguration);
		for (Time time : oldConfiguration.getTimes()) {
			// Times with no id were never stored and are skipped. Any stored time that matches no
			// current entry is deleted.
			if (time.getId() > 0 && !configuration.getTimes().contains(time)) {
				deleteOldSendTime(con, time);
			}
		}
	}

	/**
	 * A Time with id 0 has no row, so nothing is prepared or run. Otherwise the row with that id
	 * is deleted by sdeleteAutoReplySendTime.
	 */
	private void deleteOldSendTime(Connection con, Time time) throws SQLException {
		PreparedStatement ps = null;
		try {
			if (time.getId() != 0) {
				ps = con.prepareStatement(this.sdeleteAutoReplySendTime.toString());
				ps.setInt(1, time.getId());
				ps.executeUpdate();
			}
		} finally {
			if (ps != null) ps.close();
		}
	}

	/**
	 * Id 0 inserts under a new 'autoanswersendtime' sequence id and writes it back to the Time, so
	 * a later store updates that row instead of inserting again.
	 */
	private void storeSendTime(Connection con, int configurationId, Time time) throws SQLException {
		// The update binds day, start and end before the id (4 parameters). The insert binds the
		// id, the configuration id, then day, start and end (5 parameters).
		PreparedStatement ps = null;
		try {
			if (time.getId() != 0) {
				ps = con.prepareStatement(this.supdateAutoReplySendTime.toString());
				ps.setInt(1, time.getDay());
				ps.setLong(2, time.getMinTime());
				ps.setLong(3, time.getMaxTime());
				ps.setInt(4, time.getId());
			} else {
				int newId = ServerSequencer.GetId("autoanswersendtime");
				ps = con.prepareStatement(this.sinsertAutoReplySendTime.toString());
				ps.setInt(1, newId);
				ps.setInt(2, configurationId);
				ps.setInt(3, time.getDay());
				ps.setLong(4, time.getMinTime());
				ps.setLong(5, time.getMaxTime());
				time.setId(newId);
			}
			ps.executeUpdate();
		} finally {
			if (ps != null) ps.close();
		}
	}

	/**
	 * Runs one query per subproject, and each may insert a configuration row when none exists, so
	 * a bulk load can write to the database.
	 */
	private void loadAutoReplyConfiguration(Connection con, LinkedHashMap<Integer, Subproject> sps) throws SQLException {
		for (Subproject s : sps.values()) {
			loadAutoReplyConfiguration(con, s);
		}
	}

	/**
	 * A null subproject is ignored. The configuration filled is the object the subproject already
	 * holds, so the caller sees the values on it.
	 */
	@Override
	public void loadAutoReplyConfiguration(Connection con, Subproject subproject) throws SQLException {
		if (subproject != null) {
			AutoReplyConfiguration configuration = subproject.getAutoReplyConfiguration();

			PreparedStatement ps = null;
			ResultSet rs = null;
			try {
				ps = con.prepareStatement(this.sloadAutoReplyConfiguration.toString());
				ps.setInt(1, subproject.getId());
				rs = ps.executeQuery();
				if (rs.next()) {
					configuration.setId(rs.getInt("id"));
					configuration.setQuittanceMail(rs.getInt("defaultid"));
					configuration.setAlternativeQuittanceMail(rs.getInt("alternativeid"));
					configuration.setQuittanceOffWorkingTime(rs.getBoolean("offthetime"));
					configuration.setQuittanceMailActive(rs.getBoolean("sendactive"));
					configuration.setIgnoreCC(rs.getBoolean("sendccignore"));
				} else {
					// When no row exists, the current in-memory values are inserted as a new
					// configuration. A load can therefore write to the database, and the
					// configuration gets the new id before the send times are read.
					storeAutoReplyConfiguration(con, subproject.getId(), configuration);
				}
			} finally {
				if (rs != null) {
					rs.close();
				}
				if (ps != null) {
					ps.close();
				}
			}
			// Runs after the configuration id is settled, either read from the row or newly
			// assigned, because the send-time query is bound by it.
			loadAutoReplySendTimes(con, configuration);
			// Cleared after both reads, so a freshly loaded configuration does not count as
			// changed.
			configuration.setChanged(false);
		}
	}

	/**
	 * Rows are appended with addTime; times already in the configuration are kept.
	 */
	private void loadAutoReplySendTimes(Connection con, AutoReplyConfiguration configuration) throws SQLException {
		// Bound by the configuration id; each row gives one Time with its id, weekday and start
		// and end values.
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = con.prepareStatement(this.sloadAutoReplySendTime.toString());
			ps.setInt(1, configuration.getId());
			rs = ps.executeQuery();
			while (rs.next()) {
				Time time = new Time();
				time.setId(rs.getInt("id"));
				time.setDay(rs.getInt("weekday"));
				time.setMinTime(rs.getLong("starttime"));
				time.setMaxTime(rs.getLong("endtime"));
				configuration.addTime(time);
			}
		} finally {
			if (rs != null) {
				rs.close();
			}
			if (ps != null) {
				ps.close();
			}
		}
	}

	/**
	 * Only a new question (id 0) gets this subproject's id before storing; an existing question
	 * keeps the subproject it has.
	 */
	private void storeQuittance(Connection con, Subproject subproject, Question question) throws SQLException {
		// Both branches store the question and its attachments the same way. Only a new question
		// is first assigned this subproject's id.
		if (question.getId() == 0) {
			question.setSubprojectId(subproject.getId());
			API.getServerAPI().getQuestionAPI().store(con, question);
			API.getServerAPI().getQuestionAPI().storeAttachments(con, question);
		} else {
			API.getServerAPI().getQuestionAPI().store(con, question);
			API.getServerAPI().getQuestionAPI().storeAttachments(con, question);
		}
	}

	/**
	 * The lock object comes from SyncFactory for the key "store" with this connection and
	 * subproject, so it is shared only with callers that pass the same pair.
	 */
	public boolean store(Connection con, Subproject subproject) throws SQLException {
		// Stores that get the same sync object from SyncFactory (name, connection and subproject)
		// are serialised.
		synchronized (SyncFactory.getSync().getSyncObject("store", new Object[]{con, subproject})) {
			try {
				// The pre-store hook runs inside the lock and before any statement below, so it
				// sees the subproject as the caller passed it.
				ServerObjectsControlRules.preTeilprojektStore(con, subproject);
				// The default-receiver update for the whole project runs before this row is
				// written, so the flag written for this subproject below comes after it.
				if (subproject.isDefaultReceiver()) {
					// Bound only by project id, so it acts on the whole project. The row written
					// below then carries this subproject's own flag.
					PreparedStatement updateTeilprojektSetStandardReceiver = con.prepareStatement(this.supdateTeilprojektSetDefaultReceiver.toString());
					try {
						updateTeilprojektSetStandardReceiver.setInt(1, subproject.getProjectId());
						updateTeilprojektSetStandardReceiver.executeUpdate();
					} finally {
						updateTeilprojektSetStandardReceiver.close();
					}
				} else {
					// When the isFirstTeilprojekt query finds no row for the project, this
					// subproject is made the default receiver before its row is written.
					PreparedStatement isFirstTeilprojekt = con.prepareStatement(this.sisFirstSubproject.toString());
					try {
						isFirstTeilprojekt.setInt(1, subproject.getProjectId());
						ResultSet rsISFirst = isFirstTeilprojekt.executeQuery();
						// The result set is closed explicitly here; only the statement is closed
						// in finally.
						if (!rsISFirst.next()) {
							subproject.setDefaultReceiver(true);
						}
						rsISFirst.close();
					} finally {
						isFirstTeilprojekt.close();
					}
				}
				// Exactly one of the two statements below is prepared, depending on the
				// update-or-insert test.
				PreparedStatement updateTeilprojekt;
				// Each setter increments paramCount, so the order of the calls is the parameter
				// order. Inserting or removing a call shifts every later index and must be matched
				// in the SQL text.
				int paramCount = 1;

				// Update only for an existing id with no archive id; an id of 0 or a positive
				// archive id takes the insert path.
				if (subproject.getId() != 0 && subproject.getArchiveId() <= 0) {
					updateTeilprojekt = con.prepareStatement(this.supdateSubproject.toString());
					try {
						updateTeilprojekt.setInt(paramCount++, subproject.getProjectId());
						updateTeilprojekt.setInt(paramCount++, subproject.getLockedBy());
						updateTeilprojekt.setLong(paramCount++, subproject.getLockedAt());
						// Text values are written through UTFCodec.encode. The loaders in this
						// class read name columns back through UTFCodec.decode.
						updateTeilprojekt.setString(paramCount++, UTFCodec.encode(subproject.getName()));
						updateTeilprojekt.setInt(paramCount++, subproject.getDefaultAdvertisingFlag() ? 1 : 0);
						updateTeilprojekt.setString(paramCount++, UTFCodec.encode(subproject.getEmailIn()));
						updateTeilprojekt.setString(paramCount++, UTFCodec.encode(subproject.getEmailOut()));
						updateTeilprojekt.setString(paramCount++, UTFCodec.encode(subproject.getExternalEmail()));
						updateTeilprojekt.setInt(paramCount++, subproject.isExternalReply() ? 1 : 0);
						updateTeilprojekt.setString(paramCount++, UTFCodec.encode(subproject.getDefaultCase()));
						updateTeilprojekt.setString(paramCount++, UTFCodec.encode(subproject.getDefaultCustomerName()));
						updateTeilprojekt.setInt(paramCount++, subproject.getDefaultSubproject() ? 1 : 0);
						updateTeilprojekt.setString(paramCount++, UTFCodec.encode(subproject.getPasswordIn()));
						updateTeilprojekt.setString(paramCount++, UTFCodec.encode(subproject.getReplyAddress()));
						// The service level is bound as a float, the only float column in this
						// statement.
						updateTeilprojekt.setFloat(paramCount++, subproject.getServiceLevel());
						updateTeilprojekt.setInt(paramCount++, subproject.getMaxAge());
						updateTeilprojekt.setInt(paramCount++, subproject.isDefaultReceiver() ? 1 : 0);
						updateTeilprojekt.setInt(paramCount++, subproject.isMonitored() ? 1 : 0);
						// When monitoring is off, 0 is stored instead of the configured duration.
						updateTeilprojekt.setLong(paramCount++, subproject.isMonitored() ? subproject.getMaxMonitoringDuration() : 0L);
						updateTeilprojekt.setInt(paramCount++, subproject.isTemplate() ? 1 : 0);
						updateTeilprojekt.setInt(paramCount++, subproject.getMaxAge2());
						updateTeilprojekt.setInt(paramCount++, subproject.isNotAllowedToComplete() ? 1 : 0);
						updateTeilprojekt.setInt(paramCount++, subproject.isConstraint() ? 1 : 0);
						updateTeilprojekt.setInt(paramCount++, subproject.isNotPtme() ? 1 : 0);
						updateTeilprojekt.setInt(paramCount++, subproject.isWorkTime() ? 1 : 0);
						updateTeilprojekt.setInt(paramCount++, subproject.isAutoNotice() ? 1 : 0);
						updateTeilprojekt.setString(paramCount++, UTFCodec.encode(subproject.getSenderName()));
						updateTeilprojekt.setInt(paramCount++, subproject.isSign() ? 1 : 0);
						updateTeilprojekt.setInt(paramCount++, subproject.getExternalAge());
						updateTeilprojekt.setInt(paramCount++, subproject.isWaitForReply() ? 1 : 0);
						updateTeilprojekt.setInt(paramCount++, subproject.isNoticeName() ? 1 : 0);
						updateTeilprojekt.setInt(paramCount++, subproject.isNoticeEmail() ? 1 : 0);
						updateTeilprojekt.setInt(paramCount++, subproject.isKeywordObligation() ? 1 : 0);
						updateTeilprojekt.setString(paramCount++, UTFCodec.encode(subproject.getBcc()));
						updateTeilprojekt.setString(paramCount++, subproject.getClassId());
						updateTeilprojekt.setString(paramCount++, subproject.getClassName());
						updateTeilprojekt.setInt(paramCount++, subproject.useReply() ? 1 : 0);
						updateTeilprojekt.setInt(paramCount++, subproject.isWithoutReplyWithSubproject() ? 1 : 0);
						updateTeilprojekt.setString(paramCount++, UTFCodec.encode(subproject.getSenderAnswerAddress()));
						updateTeilprojekt.setInt(paramCount++, subproject.useAbsenderAddress() ? 1 : 0);
						updateTeilprojekt.setInt(paramCount++, subproject.getPriority());
						updateTeilprojekt.setString(paramCount++, UTFCodec.encode(subproject.getURLConnector()));
						updateTeilprojekt.setInt(paramCount++, subproject.getLinks());
						updateTeilprojekt.setInt(paramCount++, subproject.getRelevance());
						updateTeilprojekt.setInt(paramCount++, subproject.getDefaultTextObject());
						updateTeilprojekt.setInt(paramCount++, subproject.isMXTagsResolve() ? 1 : 0);
						updateTeilprojekt.setInt(paramCount++, subproject.isAutomaticaction() ? 1 : 0);
						// The context viewer text is encoded with the extra argument 255, unlike
						// the other text columns.
						updateTeilprojekt.setString(paramCount++, UTFCodec.encode(subproject.getContexViewer(), 255));
	                    updateTeilprojekt.setInt(paramCount++, subproject.isSpam() ? 1 : 0);
	                    updateTeilprojekt.setInt(paramCount++, subproject.getMaxAge3());
						updateTeilprojekt.setInt(paramCount++, subproject.isCheckListActive() ? 1 : 0);
						updateTeilprojekt.setInt(paramCount++, subproject.getKeepOwnerTime());
						updateTeilprojekt.setInt(paramCount++, subproject.isReprocessingDeactivated() ? 1 : 0);
						updateTeilprojekt.setBoolean(paramCount++, subproject.isRuleBasedEscalation());
						updateTeilprojekt.setBoolean(paramCount++, subproject.isIgnoreCC_Ext());
						updateTeilprojekt.setInt(paramCount++,subproject.getExternalForwardType());
						updateTeilprojekt.setInt(paramCount++,subproject.getReplyToAddressValue());
						updateTeilprojekt.setInt(paramCount++, subproject.isUserOverride() ? 1 : 0);

						// Only the SQL text is logged, not the bound values.
						Log.debug(this.supdateSubproject.toString());
						// The subproject id is bound last, after all column values.
						updateTeilprojekt.setInt(paramCount++, subproject.getId());

						updateTeilprojekt.executeUpdate();
					} finally {
						updateTeilprojekt.close();
					}
				} else {
					// A sequence id is always drawn. With a positive archive id it is then
					// replaced by that id and the archive id cleared, so the row is reinserted
					// under its archived id and the next store takes the update path.
					int newId = ServerSequencer.GetId("teilprojekt");
					subproject.setId(newId);

					if (subproject.getArchiveId() > 0) {
						subproject.setId(subproject.getArchiveId());
						subproject.setArchiveId(0);
					}

					// Column order differs from the update statement, so indexes here must follow
					// the insert text, not the update text.
					PreparedStatement insertTeilprojekt = con.prepareStatement(this.sinsertSubprojectt.toString());
					try {
						// The insert starts with the id and project id, and places the name after
						// them.
						insertTeilprojekt.setInt(paramCount++, subproject.getId());
						insertTeilprojekt.setInt(paramCount++, subproject.getProjectId());
						// The name is trimmed here. The update path writes it as it is.
						insertTeilprojekt.setString(paramCount++, UTFCodec.encode(subproject.getName().trim()));
						insertTeilprojekt.setInt(paramCount++, subproject.getLockedBy());
						insertTeilprojekt.setLong(paramCount++, subproject.getLockedAt());
						insertTeilprojekt.setString(paramCount++, UTFCodec.encode(subproject.getEmailIn()));
						insertTeilprojekt.setString(paramCount++, UTFCodec.encode(subproject.getEmailOut()));
						insertTeilprojekt.setInt(paramCount++, subproject.getDefaultAdvertisingFlag() ? 1 : 0);
						insertTeilprojekt.setString(paramCount++, UTFCodec.encode(subproject.getDefaultCustomerName()));
						insertTeilprojekt.setString(paramCount++, UTFCodec.encode(subproject.getDefaultCase()));
						insertTeilprojekt.setInt(paramCount++, subproject.getDefaultSubproject() ? 1 : 0);
						insertTeilprojekt.setString(paramCount++, UTFCodec.encode(subproject.getExternalEmail()));
						insertTeilprojekt.setInt(paramCount++, subproject.isExternalReply() ? 1 : 0);
						// Only the insert writes the deleted-at value; the update statement has no
						// parameter for it.
						insertTeilprojekt.setLong(paramCount++, subproject.getDeletedAt());
						insertTeilprojekt.setString(paramCount++, UTFCodec.encode(subproject.getPasswordIn()));
						insertTeilprojekt.setString(paramCount++, UTFCodec.encode(subproject.getReplyAddress()));
						insertTeilprojekt.setFloat(paramCount++, subproject.getServiceLevel());
						insertTeilprojekt.setInt(paramCount++, subproject.getMaxAge());
						insertTeilprojekt.setInt(paramCount++, subproject.isDefaultReceiver() ? 1 : 0);
						insertTeilprojekt.setInt(paramCount++, subproject.isMonitored() ? 1 : 0);
						insertTeilprojekt.setLong(paramCount++, subproject.isMonitored() ? subproject.getMaxMonitoringDuration() : 0L);
						// Bound as a long here, while the update binds the same flag as an int.
						insertTeilprojekt.setLong(paramCount++, subproject.isTemplate() ? 1L : 0L);
						insertTeilprojekt.setInt(paramCount++, subproject.getMaxAge2());
						insertTeilprojekt.setInt(paramCount++, subproject.isNotAllowedToComplete() ? 1 : 0);
						insertTeilprojekt.setInt(paramCount++, subproject.isConstraint() ? 1 : 0);
						insertTeilprojekt.setInt(paramCount++, subproject.isNotPtme() ? 1 : 0);
						insertTeilprojekt.setInt(paramCount++, subproject.isWorkTime() ? 1 : 0);
						insertTeilprojekt.setInt(paramCount++, subproject.isAutoNotice() ? 1 : 0);
						insertTeilprojekt.setString(paramCount++, UTFCodec.encode(subproject.getSenderName()));
						insertTeilprojekt.setInt(paramCount++, subproject.isSign() ? 1 : 0);
						insertTeilprojekt.setInt(paramCount++, subproject.getExternalAge());
						insertTeilprojekt.setInt(paramCount++, subproject.isWaitForReply() ? 1 : 0);
						insertTeilprojekt.setInt(paramCount++, subproject.isNoticeName() ? 1 : 0);
						insertTeilprojekt.setInt(paramCount++, subproject.isNoticeEmail() ? 1 : 0);
						insertTeilprojekt.setInt(paramCount++, subproject.isKeywordObligation() ? 1 : 0);
						insertTeilprojekt.setString(paramCount++, UTFCodec.encode(subproject.getBcc()));
						insertTeilprojekt.setString(paramCount++, subproject.getClassId());
						insertTeilprojekt.setString(paramCount++, subproject.getClassName());
						insertTeilprojekt.setInt(paramCount++, subproject.useReply() ? 1 : 0);
						insertTeilprojekt.setInt(paramCount++, subproject.isWithoutReplyWithSubproject() ? 1 : 0);
						insertTeilprojekt.setString(paramCount++, UTFCodec.encode(subproject.getSenderAnswerAddress()));
						insertTeilprojekt.setInt(paramCount++, subproject.useAbsenderAddress() ? 1 : 0);
						insertTeilprojekt.setInt(paramCount++, subproject.getPriority());
						insertTeilprojekt.setString(paramCount++, UTFCodec.encode(subproject.getURLConnector()));
						insertTeilprojekt.setInt(paramCount++, subproject.getLinks());
						insertTeilprojekt.setInt(paramCount++, subproject.getRelevance());
						insertTeilprojekt.setInt(paramCount++, subproject.getDefaultTextObject());
						insertTeilprojekt.setInt(paramCount++, subproject.isMXTagsResolve() ? 1 : 0);
						insertTeilprojekt.setInt(paramCount++, subproject.isAutomaticaction() ? 1 : 0);
						insertTeilprojekt.setString(paramCount++, UTFCodec.encode(subproject.getContexViewer(), 255));
	                    insertTeilprojekt.setInt(paramCount++, subproject.isSpam() ? 1 : 0);
	                    insertTeilprojekt.setInt(paramCount++, subproject.getMaxAge3());
						insertTeilprojekt.setInt(paramCount++, subproject.isCheckListActive() ? 1 : 0);
						insertTeilprojekt.setInt(paramCount++, subproject.getKeepOwnerTime());
						insertTeilprojekt.setInt(paramCount++, subproject.isReprocessingDeactivated() ? 1 : 0);
						insertTeilprojekt.setBoolean(paramCount++, subproject.isRuleBasedEscalation());
						insertTeilprojekt.setBoolean(paramCount++, subproject.isIgnoreCC_Ext());
						insertTeilprojekt.setInt(paramCount++,subproject.getExternalForwardType());
						insertTeilprojekt.setInt(paramCount++,subproject.getReplyToAddressValue());
						insertTeilprojekt.setInt(paramCount++, subproject.isUserOverride() ? 1 : 0);

						insertTeilprojekt.executeUpdate();
					} finally {
						insertTeilprojekt.close();
					}
				}

				// Only a non-empty plain outgoing password is written, so an empty one leaves the
				// stored password as it is. The value stored is getPasswordOut, not the plain
				// value.
				if (!subproject.getPasswordOutPlain().isEmpty()) {
					// Runs after the row is written, so a new subproject already has its id.
					// storePassword binds it as the second parameter.
					storePassword(con, subproject.getId(), subproject.getPasswordOut());
				}

				// The child tables are keyed by subproject id, so they are written only after the
				// insert has assigned it.
				storeWorkingTime(con, subproject);
				// Holidays are written after working times and before checklist, ExTagView and
				// view filter entries. Each step takes its own SyncFactory lock inside this one.
				storeHolidays(con, subproject);
				storeCheckList(con, subproject);
				storeExTagViewList(con, subproject);
				storeViewFilterList(con, subproject);

				// Cleared before the post-store hook runs, so the hook sees the subproject as
				// unchanged.
				subproject.setChanged(false);
				// Runs only when every write above succeeded; any exception skips it.
				ServerObjectsControlRules.postTeilprojektStore(con, subproject);
			} catch (SQLException ex) {
				// SQLExceptions pass on to the caller unchanged.
				throw ex;
			} finally {
				// Project, single-mode and subproject caches are flushed even when the store
				// fails.
				API.getServerAPI().getProjectAPI().flushCache();
				API.getServerAPI().getSingleModeAPI().flushCache();
				API.getServerAPI().getSubprojectAPI().flushCache();
			}
			// Reached only when no exception occurred, so a false result never comes from this
			// method.
			return true;
		}
	}

	/**
	 * Reads both project-wide and subproject filters through the project API, using the
	 * subproject's project id and its own id.
	 */
	@Override
	public List<IViewFilter> getViewFilterList(Connection con, Subproject subproject) throws SQLException {
        return API.getServerAPI().getProjectAPI().getViewFilterListAll(con, subproject.getProjectId(), subproject.getId());
    }

	/**
	 * The old list is read from the database through the subproject API, then compared with the
	 * current list by the project API.
	 */
	public boolean storeViewFilterList(Connection con, Subproject subproject) throws SQLException {
		List<IViewFilter> aktListe = subproject.getViewFilterList();
		List<IViewFilter> altListe = API.getServerAPI().getSubprojectAPI().getViewFilterList(con, subproject);
		// The current list is passed twice, once as aktListe and once as
		// subproject.getViewFilterList(); the two are the same object.
		return API.getServerAPI().getProjectAPI().storeViewFilterListUpdate(con, aktListe, altListe, subproject.getViewFilterList(), subproject.getProjectId(), subproject.getId());
	}

	/**
	 * load subproject with id
	 *
	 * @param id id of the subproject
	 * @return subproject object
	 */
	@Override
	public Subproject load(Connection con, int id) throws SQLException {
		// Uncached: createSubproject maps the row, initialize loads child data with one query per
		// table, and then the auto-reply configuration is loaded. That last step can insert a row.
		// When no row is found, the result is null and a message is logged.
		Subproject subproject = null;
		PreparedStatement loadTeilprojekt = null;
		ResultSet rs = null;
		try {
			loadTeilprojekt = con.prepareStatement(this.sloadSubproject.toString());
			loadTeilprojekt.setInt(1, id);
			rs = loadTeilprojekt.executeQuery();
			if (rs.next()) {
				subproject = createSubproject(con, rs);
                initialize(con, subproject);
                loadAutoReplyConfiguration(con, subproject);
			} else {
				Log.message("No Subproject for Id: "+id);
			}
		} catch (SQLException ex) {
			throw ex;
		} finally {
			// DbUtils.close can throw an SQLException from closing the result set. The statement
			// is closed quietly, so a close failure there is not reported.
			DbUtils.close(rs);
			DbUtils.closeQuietly(loadTeilprojekt);
		}
		return subproject;
	}


	@Override
	public Subproject load(Connection con, int id, boolean cache) throws SQLException {
		// The unit name selects which per-unit cache is used, so the same id in different units
		// never shares an entry.
		String unitName = UnitDirectory.getInstance().getUnitInfo().getMXUnitName();
		Subproject subproject = null;

		// Both loaders are built before any cache call; they run only when a cache decides to
		// load.
		Callable<Long> changedAtCall = getChangedAtCall(con, id);
		Callable<Subproject> loadSubProCall = getLoadSubprojectCall(con, id);

		DataCache<Subproject> dataCache = subProCache.getDataCache(unitName);
		try {

			if (cache) {
				// The changed-at value for the id and the object are both fetched through get with
				// a loader.
				long changedAt = dataCache.getChangedAtCache().get(id, changedAtCall);
				subproject = dataCache.getObjectCache().get(id, loadSubProCall);
				// Example: if the object's changedAt is 1,000 and the changed-at value for the id
				// is 1,200, the copy is stale. cache is set to false and the id is invalidated
				// below.
				if (changedAt > subproject.getChangedAt()) {
					cache = false;
				}
			}

			// Reached when the caller asked for no cache or the staleness test failed.
			// Invalidating forces the next get to call the loader, which reloads from the
			// database.
			if (!cache) {
				dataCache.getObjectCache().invalidate(id);
			}

			// Runs on every path, so with a valid cached entry this returns the same object as the
			// get above.
			subproject = dataCache.getObjectCache().get(id, loadSubProCall);

		} catch (ExecutionException e) {
			// A loader failure is logged, not thrown. The method then returns what subproject held
			// before, which is null if the first get failed.
			Log.exception(e);
		}

		if (subproject == null) {
			// The exception is never thrown; it only supplies the caller's stack for the debug
			// log.
			StackTraceElement[] stackTrace = new RuntimeException("Oh no! Could load Subproject with id " + id + ". Check this please").getStackTrace();
			Log.debug("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
			Log.debug("! Oh no! Could load Subproject with id " + id + ". Check this please! !");
			for (StackTraceElement stackTraceElement : stackTrace) {
				Log.debug("! " + stackTraceElement + " !");
			}
			Log.debug("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
		}


		return subproject;
	}

	private Callable<Subproject> getLoadSubprojectCall(final Connection con, final int id) {
		return new Callable<Subproject>() {

			@Override
			public Subproject call() throws Exception {
				// Calls the uncached load with the captured connection, so that connection must
				// still be usable when the cache runs this loader.
				return load(con, id);
			}
		};
	}

	private Callable<Long> getChangedAtCall(final Connection con, final int id) {
		// The id is an int and is concatenated into the SQL text instead of being bound.
		Callable<Long> changedAtCall = new Callable<Long>() {

			@Override
			public Long call() throws Exception {
				// Returns 0 when the row does not exist.
				PreparedStatement stmt = con.prepareStatement("SELECT changedat FROM teilprojekt WHERE id=" + id);
				ResultSet rs = stmt.executeQuery();
				long value = 0;

				if (rs.next()) {
					value = rs.getLong("changedat");
				}

				// Both are closed quietly after reading. An exception from the query leaves them
				// to the driver.
				DbUtils.closeQuietly(rs);
				DbUtils.closeQuietly(stmt);

				return value;
			}
		};
		return changedAtCall;
	}


	/**
	 * Null or empty ids give an empty list without a query. Every '@' in the statement text is
	 * replaced by the IN clause. Rows are kept in query order in a LinkedHashMap, so a repeated id
	 * yields one subproject.
	 */
	public List<Subproject> load(Connection con, List<Integer> subprojectIds) throws SQLException {
		// The returned list follows the query's row order, and each id appears at most once.
		ArrayList<Subproject> result = new ArrayList<Subproject>();
		if (subprojectIds==null || subprojectIds.isEmpty())
			return result;
		// sqlIn is an IN condition on column id, built from the ids as strings. It replaces the
		// '@' in the list statement.
		String sqlIn = SqlInBuilder.makeSQLInFromList("id", TransformList.numbersToStrings(subprojectIds), true);

		// inList is the string that each child loader places inside its own IN (...).
		String inList = Connect.listToString( subprojectIds );
		//load all the subproject
		String sqlText = sloadSubprojectList.toString();
		// replaceAll reads "@" as a regular expression and sqlIn as a replacement string, where
		// '$' and '\' have special meaning. sqlIn built from numbers contains neither.
		sqlText = sqlText.replaceAll("@", sqlIn);
		PreparedStatement loadTeilprojekt = con.prepareStatement(sqlText);
		ResultSet rs = loadTeilprojekt.executeQuery();
		LinkedHashMap<Integer, Subproject> sps = new LinkedHashMap<Integer, Subproject>();
		while (rs.next()) {
			// A later row with the same id replaces the earlier object under that key but keeps
			// the key's first position.
			Subproject subproject = createSubproject(con, rs);
			sps.put(subproject.getId(), subproject);
		}
		rs.close();
		loadTeilprojekt.close();
		//load all the holidays
		loadHolidays(con, sps, inList);
		loadWorkTime(con, sps, inList);
		loadContex(con, sps, inList);
		loadCheckList(con, sps, inList);
		loadExTagView(con, sps, inList);
		loadViewFilter(con, sps, inList);
        // Unlike the other child lists, the auto-reply configuration is loaded with one query per
        // subproject.
        loadAutoReplyConfiguration(con, sps);
		result.addAll(sps.values());
		return result;
	}
	/**
	 * inList goes inside IN (...) as it is, so callers pass either a comma-separated id
	 * list or a whole SELECT of ids. Each subproject in sps is pre-seeded with an empty list, so
	 * every subproject gets one, and each row's subprojectid must be a key of sps.
	 */
	public static void loadViewFilter(Connection con, LinkedHashMap<Integer, Subproject> sps, String inList) throws SQLException {
		// filter maps filter id to filter, so definitions can be attached once both queries have
		// run. def collects the definition strings per filter id.
		LinkedHashMap<Integer, List<IViewFilter>> filtersBySubproject = new LinkedHashMap<Integer, List<IViewFilter>>();
		LinkedHashMap<Integer, List<String>> def = new LinkedHashMap<Integer, List<String>>();
		LinkedHashMap<Integer, IViewFilter> filter = new LinkedHashMap<Integer, IViewFilter>();
		for( Integer k: sps.keySet() ){
			filtersBySubproject.put(k, new ArrayList<IViewFilter>());
		}
		PreparedStatement ps = null;
		ResultSet rs = null;
		try{
			// Sorted by name, so each subproject's filters come out alphabetically. Only rows with
			// geloeschtam = 0 are read.
			ps = con.prepareStatement("SELECT id, projectid, subprojectid, name, fgroup  FROM viewfilter WHERE subprojectid IN ("+inList+") and geloeschtam = 0 ORDER BY name ");
			rs = ps.executeQuery();
			while(rs.next()){
				IViewFilter vf = ViewFilterFactory.getViewFilter();
				vf.setId( rs.getInt("id") );
				vf.setProjectId(rs.getInt("projectid"));
				vf.setSubprojectId( rs.getInt("subprojectid"));
				vf.setName(UTFCodec.decode(rs.getString("name")));
				vf.setGroup( UTFCodec.decode(rs.getString("fgroup")) );
				// Uses the subprojectid from the row, so the pre-seeded key must exist for every
				// row the query returns.
				filtersBySubproject.get( vf.getSubprojectId() ).add( vf );
				def.put( vf.getId(), new ArrayList<String>());
				filter.put(vf.getId(), vf);
			}
			rs.close();
			ps.close();
			// The second query reads definitions through a join on the filter, limited to the same
			// subprojects and to undeleted definition rows.
			ps = con.prepareStatement("SELECT vr.vfid, vr.definition FROM viewfilterref vr " +
					" INNER JOIN viewfilter vf ON vf.id = vfid" +
					" WHERE vf.subprojectid IN ("+inList+") and vr.geloeschtam = 0 ");
			rs = ps.executeQuery();
			while(rs.next()){
				int id = rs.getInt("vfid");
				String definition = rs.getString("definition");
				// Each definition row's vfid must belong to a filter read by the first query,
				// since def has entries only for those.
				def.get( id ).add(definition);
			}
			// A filter with no definition rows gets the empty list created for it in the first
			// loop.
			for( IViewFilter vf : filter.values() ){
				vf.setDefinitions( def.get( vf.getId() ) );
			}
		} finally {
			DbUtils.close(rs);
			DbUtils.close(ps);
		}
		for( Subproject s: sps.values() ){
			if( filtersBySubproject.containsKey(s.getId()) ){
				// Every key of sps was pre-seeded, so each subproject receives its own list, empty
				// when it has no filters.
				s.setViewFilterList(filtersBySubproject.get(s.getId()));
			} else {
				s.setViewFilterList(new Vector<IViewFilter>());
			}
		}
	}

	/**
	 * Same pre-seeded grouping as loadViewFilter, ordered by subproject id then id; each row's
	 * teilprojektid must be a key of sps.
	 */
	public static void loadExTagView(Connection con, LinkedHashMap<Integer, Subproject> sps, String inList) throws SQLException {
		LinkedHashMap<Integer, List<ExTagViewList>> viewListsBySubproject = new LinkedHashMap<Integer, List<ExTagViewList>>();
		for( Integer k: sps.keySet() ){
			viewListsBySubproject.put(k, new ArrayList<ExTagViewList>());
		}
		PreparedStatement ps = null;
		ResultSet rs = null;
		try{
			// Sorted by subproject id and then entry id, so each subproject's list is in id order,
			// not position order.
			ps = con.prepareStatement("SELECT teilprojektid, id, pos, bezeichnung, aktiviert  FROM extagviewlist WHERE teilprojektid " +
			"IN ("+inList+") and geloeschtam = 0 ORDER BY 1, 2");
			rs = ps.executeQuery();
			while(rs.next()){
				int tpid = rs.getInt("teilprojektid");
				ExTagViewList extagviewL = new ExTagViewList();
				extagviewL.setId(rs.getInt("id"));
				extagviewL.setPosition(rs.getInt("pos"));
				// The name is read without UTFCodec.decode, and storeExTagViewList writes it
				// without encode.
				extagviewL.setName(rs.getString("bezeichnung"));
				// 1 means active; any other stored value reads as inactive.
				extagviewL.setActive(rs.getInt("aktiviert") == 1 ? true : false);
				viewListsBySubproject.get(tpid).add(extagviewL);
			}
			rs.close();
			ps.close();
		}finally {
			if( rs != null ) rs.close();
			if( ps != null ) ps.close();
		}
		for( Subproject s: sps.values() ){
			// Each subproject gets the list pre-seeded for its id, empty when there are no rows.
			s.setExTagViewList(viewListsBySubproject.get(s.getId()));
		}
	}

	/**
	 * Ordered by subproject id then id. Null bezeichnung and gruppe become empty strings before
	 * decoding.
	 */
	public static void loadCheckList(Connection con, LinkedHashMap<Integer, Subproject> sps, String inList) throws SQLException {
		LinkedHashMap<Integer, List<CheckList>> checklistsBySubproject = new LinkedHashMap<Integer, List<CheckList>>();
		for( Integer k: sps.keySet() ){
			checklistsBySubproject.put(k, new ArrayList<CheckList>());
		}
		PreparedStatement ps = null;
		ResultSet rs = null;
		try{
			// Sorted by subproject id and then entry id. The single getCheckList sorts by pos
			// instead.
			ps = con.prepareStatement("SELECT id, teilprojektid, pos, bezeichnung, pflicht, aktiviert, anmerkung, gruppe " +
					" FROM checklist WHERE teilprojektid IN ("+inList+") and geloeschtam = 0 order by 2, 1");
			rs = ps.executeQuery();
			while(rs.next()){
				CheckList checkL = new CheckList();
				checkL.setId(rs.getInt("id"));
				checkL.setSubprojectId(rs.getInt("teilprojektid"));
				checkL.setPosition(rs.getInt("pos"));
				// A null name is turned into "" before decode, so decode never receives null here.
				checkL.setName(UTFCodec.decode(rs.getString("bezeichnung")==null?"":rs.getString("bezeichnung")));
				checkL.setOblig(rs.getInt("pflicht") == 1 ? true : false);
				checkL.setActive(rs.getInt("aktiviert") == 1 ? true : false);
				checkL.setCommentActive(rs.getInt("anmerkung") == 1 ? true : false);
				checkL.setGroup(UTFCodec.decode(rs.getString("gruppe") == null ? "" : rs.getString("gruppe")));
				// Grouped by the teilprojektid read from the row, which must be a key of sps.
				checklistsBySubproject.get(checkL.getSubprojectId()).add(checkL);
			}
			rs.close();
			ps.close();
		}finally {
			if( rs != null ) rs.close();
			if( ps != null ) ps.close();
		}
		for( Subproject s: sps.values() ){
			s.setChecklist(checklistsBySubproject.get(s.getId()));
		}
	}

	public static void loadContex( Connection con, LinkedHashMap<Integer, Subproject> sps, String inList ){
	}

	/**
	 * Each row goes into the OperationalTime of its subproject via putDay, in day order per
	 * subproject. The fetch size is only a driver hint.
	 */
	public static void loadWorkTime(Connection con, LinkedHashMap<Integer, Subproject> sps, String inList) throws SQLException{
		try {
				// Each subproject starts with an empty OperationalTime, so one with no rows still
				// gets an object.
				LinkedHashMap<Integer, OperationalTime> work = new LinkedHashMap<Integer, OperationalTime>();
				for( Integer k: sps.keySet() ){
					work.put(k, new OperationalTime() );
				}
				// replace binds tighter than +, so it acts only on the second literal. That is
				// where the '@' is.
				String sql = "select az.teilprojektid, az.tag, az.mintime, az.maxtime " +
						"  from arbeitzeiten az where az.teilprojektid IN (@) order by 1, 2 ".replace("@", inList);
				PreparedStatement st = null;
				ResultSet rs = null;
				try {
					st = con.prepareStatement(sql);
					// Column positions 1 to 4 below follow the SELECT order: subproject id, day,
					// min time, max time.
					st.setFetchSize(1000);
					rs = st.executeQuery();
					while (rs.next()) {
						OperationalTime.EscalationTime e = new OperationalTime.EscalationTime();
						e.setSubprojectId(rs.getInt(1));
						e.setDay(rs.getInt(2));
						e.setMinTime(rs.getLong(3));
						e.setMaxTime(rs.getLong(4));
						// Rows are sorted by subproject and day, so putDay receives each
						// subproject's days in ascending order.
						work.get(e.getSubprojectId()).putDay(e);
					}
				} finally {
					if (rs != null)
						rs.close();
					if (st != null)
						st.close();
				}

				for( Subproject s: sps.values() ){
					s.setEscalationWeekTimes( work.get(s.getId()) );
				}
		} catch (SQLException ex) {
				// SQLExceptions are rethrown as they are; this catch adds nothing else.
				throw ex;
		}
	}

	/**
	 * Timestamps are kept as stored, whereas the single-subproject loadHolidays truncates them to
	 * midnight.
	 */
	public static void loadHolidays(Connection con, LinkedHashMap<Integer, Subproject> sps, String inList) throws SQLException{
		// Each subproject gets its own list, so the lists of different subprojects never share an
		// object.
		LinkedHashMap<Integer, List<Date>> holiday = new LinkedHashMap<Integer, List<Date>>();
		for( Integer k: sps.keySet() ){
			holiday.put(k, new ArrayList<Date>());
		}
		PreparedStatement ps = null;
		ResultSet rs = null;
		try{
			ps = con.prepareStatement("SELECT teilprojektid, holiday FROM feiertage " +
				" WHERE teilprojektid IN ("+inList+") " +
				" ORDER BY holiday");
			// Sorted by holiday across all subprojects. Grouping by id keeps each subproject's
			// dates in ascending order.
			ps.setFetchSize(1000);
			rs = ps.executeQuery();
			while(rs.next()){
				int tp = rs.getInt(1);
				// The long column is epoch milliseconds, turned into a Date without truncation.
				holiday.get(tp).add( new Date( rs.getLong(2) ) );
			}
			rs.close();
			ps.close();
		} finally {
			DbUtils.close(rs);
			DbUtils.close(ps);
		}

		for( Subproject s: sps.values() ){
			s.setHolidays(holiday.get(s.getId()));
		}
	}

	/**
	 * Logs the milliseconds since txtimer and returns a fresh timestamp taken after the log call,
	 * so logging time is not counted in the next step.
	 */
	private long logTxTimer(String string,long txtimer){
		// Example: txtimer 1,000 and a current time of 1,045 log "took 45". The value returned is
		// read again after logging.
		long txend = System.currentTimeMillis();
		Log.debug("##> STEP: "+string+" took "+(txend-txtimer));
		txend = System.currentTimeMillis();
		return txend;
	}


	/**
	 * Null is ignored. Each child list is loaded separately, and the time of every step is logged
	 * at debug level.
	 */
	public void initialize(Connection con, Subproject subproject) throws SQLException{
		long tx;
		if( subproject != null ){
			// The first call only starts the timer, because it measures from a timestamp taken
			// right before it.
			tx = logTxTimer("init teilprojekt "+subproject.getId(), System.currentTimeMillis() );
			loadHolidays(con, subproject);
			tx = logTxTimer("load feiertage", tx );
			loadWorkTime(con, subproject);
			tx = logTxTimer("load arbeitszeiten", tx );
			loadContex(con, subproject);
			tx = logTxTimer("load contex", tx );
			// getCheckList sorts by pos and maps rows with createChecklist. The bulk loader sorts
			// by id and maps the columns itself.
			subproject.setChecklist( getCheckList(con, subproject) );
			tx = logTxTimer("load checklist", tx );
			subproject.setExTagViewList( getExTagViewList(con, subproject));
			tx = logTxTimer("load extagview", tx );
			// View filters come through getViewFilterList, so this list also holds project-wide
			// filters from the project API.
			subproject.setViewFilterList( getViewFilterList(con, subproject));
			tx = logTxTimer("load viewflter", tx );
		}
	}

	public void loadContex(Connection con, Subproject subproject) throws SQLException {
	}

	/**
	 * load subproject by name
	 *
	 * @param name name of the subproject
	 * @return subproject object
	 */
	@Override
	public Subproject load(Connection con, String name, String proname, boolean procheck, int projectid) throws SQLException {
		// The statement is bound with name first and project id second. With no row found,
		// subproject stays null, and the two calls below return without work.
		Subproject subproject = null;
		PreparedStatement loadTeilprojekt = con.prepareStatement(this.sloadSubprojectName.toString());
		loadTeilprojekt.setString(1, name);
		loadTeilprojekt.setInt(2, projectid);
		ResultSet rs = loadTeilprojekt.executeQuery();
		if (rs.next()) {
			subproject = createSubproject(con, rs);
		}
		rs.close();
		loadTeilprojekt.close();
		initialize(con, subproject);
		loadAutoReplyConfiguration(con, subproject);

		// The project is loaded by proname only when procheck is set. A subproject whose project
		// id differs from it gives null.
		if (procheck) {
			Project pro = API.getServerAPI().getProjectAPI().load(con, proname);
			if (subproject != null && pro.getId() != subproject.getProjectId()) {
				return null;
			}
		}
		return subproject;
	}

	/**
	 * Replaces the operator list with the rows of the statement.
	 */
	@Override
	public boolean loadOperator(Connection con, Subproject subproject) throws SQLException {
		// The list is reset first, so repeated calls do not pile up operators. Rows are mapped by
		// createOperator and added through addOperator.
		subproject.setOperator(new ArrayList<Operator>());
		PreparedStatement selectMitarbeiter = con.prepareStatement(this.sselectOperator.toString());
		selectMitarbeiter.setInt(1, subproject.getId());
		ResultSet rs = selectMitarbeiter.executeQuery();
		while (rs.next()) {
			Operator tempmitarbeiter = createOperator(con, rs);
			addOperator(subproject, tempmitarbeiter);
		}
		rs.close();
		selectMitarbeiter.close();
		return true;
	}

	@Override
	public Vector<OperatorShort> loadOperatorShort(Connection con, Subproject subproject) throws SQLException {
		// Uses the same statement as loadOperator, but returns a separate vector and leaves the
		// subproject unchanged.
		Vector<OperatorShort> mitarbeiterShort = new Vector<OperatorShort>();
		PreparedStatement selectMitarbeiter = con.prepareStatement(this.sselectOperator.toString());
		selectMitarbeiter.setInt(1, subproject.getId());
		ResultSet rs = selectMitarbeiter.executeQuery();
		while (rs.next()) {
			OperatorShort tempmitarbeiter = createOperatorShort(rs);
			mitarbeiterShort.add(tempmitarbeiter);
		}
		rs.close();
		selectMitarbeiter.close();
		return mitarbeiterShort;
	}

	/**
	 * create a new short operator object from a db query result
	 *
	 * @param rs the query result
	 * @return a new short operator object
	 */
	private OperatorShort createOperatorShort(ResultSet rs) {

		return new OperatorShort();
	}

	/**
	 * store all holidays of the subproject to the db
	 *
	 * @return true on success, false otherwise
	 *
	 */
	public boolean storeHolidays(Connection con, Subproject subproject) throws SQLException {
		// All rows of the subproject are deleted before the current dates are inserted, so the
		// table ends up holding exactly the in-memory list.
		synchronized( SyncFactory.getSync().getSyncObject("storeFeiertage", new Object []{con,subproject}) ) {
			try {
				PreparedStatement ps = con.prepareStatement("DELETE FROM feiertage WHERE teilprojektid = ?");
				ps.setInt(1, subproject.getId());
				ps.executeUpdate();
				ps.close();
				// One insert per date, each storing getTime() as epoch milliseconds. An empty list
				// leaves no rows.
				PreparedStatement bs = con.prepareStatement("INSERT INTO feiertage(teilprojektid, holiday) VALUES (?, ?)");
				for(Date ft : subproject.getHolidays()){
					bs.setInt(1, subproject.getId());
					bs.setLong(2, ft.getTime());
					bs.executeUpdate();
				}
				bs.close();
				return true;
			} catch (SQLException ex) {
				throw ex;
			} catch (Exception e) {
				// Any non-SQL exception is logged and the method returns false. SQLExceptions go
				// to the caller.
				Log.exception(e, true);
			}
			return false;
		}
	}

	/**
	 * A null subproject returns true without any query. Otherwise the list is replaced by what was
	 * read, once the query succeeds.
	 */
	@Override
	public boolean loadHolidays(Connection con, Subproject subproject) throws SQLException {
		List<Date> holidays = new ArrayList<Date>();
		if (subproject == null)
			return true;
		boolean ret = false;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = con.prepareStatement("SELECT holiday FROM feiertage WHERE teilprojektid = ? ORDER BY holiday");
			ps.setInt(1, subproject.getId());
			rs = ps.executeQuery();
			// One Calendar in the default time zone is reused for every row; each getTime call
			// makes a separate Date.
			Calendar cal = Calendar.getInstance();
			while (rs.next()) {
				// A value at 14:30 of some day becomes 00:00:00.000 of that day in the server's
				// default time zone.
				cal.setTimeInMillis( rs.getLong(1) );
				//to avoid current time
				cal.set(Calendar.HOUR_OF_DAY, 0);
				cal.set(Calendar.MINUTE, 0);
				cal.set(Calendar.SECOND, 0);
				cal.set(Calendar.MILLISECOND, 0);
				holidays.add( cal.getTime() );
			}
			rs.close();
			ps.close();
			ret = true;
		} finally {
			if (rs != null) {
				rs.close();
			}
			if (ps != null) {
				ps.close();
			}
		}
		subproject.setHolidays(holidays);
		return ret;
	}

	/**
	 * Id 0 has no row yet, so nothing is written and true is returned. Otherwise geloeschtam is
	 * set to the current time, and the loaders, which read only rows with geloeschtam = 0, no
	 * longer return the entry.
	 */
	public boolean deleteExTagView(Connection con, int id) throws SQLException {
		// Only the single row with this id is marked; nothing else in the table changes.
		if( id == 0 )  {
			Log.message("deleteExTagViewlist id == 0");
			return true;
		}
		PreparedStatement ps = null;
		try {
			ps = con.prepareStatement("update extagviewlist set geloeschtam = ? WHERE id = ?");
			ps.setLong(1, System.currentTimeMillis() );
			ps.setInt(2, id);
			ps.executeUpdate();
		} finally {
			if (ps != null) ps.close();
		}
		return true;
	}


	/**
	 * store all ExtagViews of the subproject to the db
	 *
	 * @return true on success, false otherwise
	 *
	 */
	public boolean storeExTagViewList(Connection con, Subproject subproject) throws SQLException {
		// Lock key "storeExTagViewList" with this connection and subproject, which store already
		// holds its own lock around.
		synchronized( SyncFactory.getSync().getSyncObject("storeExTagViewList", new Object []{con,subproject}) ) {
				PreparedStatement bs = null;
				try{
					List<ExTagViewList> aktListe = subproject.getExTagViewList();
					// The stored list is read through the subproject API. Entries whose id is not
					// in the current list are soft-deleted by deleteExTagView.
					List<ExTagViewList> altListe = API.getServerAPI().getSubprojectAPI().getExTagViewList(con,subproject);
					for( int i = 0; i < altListe.size(); i++ ){
						if( !isIdInList((IInfo) altListe.get(i), (List) aktListe) ){
							deleteExTagView( con, altListe.get(i).getId() );
							Log.message("delete ExTagViewlist");
						}
					}
					ExTagViewList extagviewL;
					for (Iterator it = subproject.getExTagViewList().iterator(); it.hasNext();) {
						extagviewL = (ExTagViewList) it.next();
						// The statement of the previous entry is closed before the next is
						// prepared; the finally closes the last one.
						if (bs != null) bs.close();
						if (extagviewL.getId() == 0) {
							// Entries with id 0 are inserted under a new extagviewlist sequence
							// id; all others are updated by their id.
							int newId = ServerSequencer.GetId("extagviewlist");
							bs = con.prepareStatement("INSERT INTO extagviewlist(id, teilprojektid, pos, bezeichnung, aktiviert) VALUES (?, ?, ?, ?, ?)");
							bs.setInt( 1, newId);
							bs.setInt(2, subproject.getId());
							bs.setInt(3, extagviewL.getPosition());
							// The name is written without UTFCodec.encode, matching the loaders,
							// which read it without decode.
							bs.setString(4, extagviewL.getName());
							bs.setInt(5, extagviewL.isActive()?1:0);
							bs.executeUpdate();
						} else {
							bs = con.prepareStatement("update extagviewlist set teilprojektid=?, pos=?, bezeichnung=?, aktiviert=? where id = ?");
							bs.setInt(1, subproject.getId());
							bs.setInt(2, extagviewL.getPosition());
							bs.setString(3, extagviewL.getName());
							bs.setInt(4, extagviewL.isActive()?1:0);
							bs.setInt( 5, extagviewL.getId() );
							bs.executeUpdate();
						}
					}
				} finally {
					if (bs != null) bs.close();
				}

		}
		return true;
	}

	@Override
	public List<ExTagViewList> getExTagViewList(Connection con, Subproject subproject) throws SQLException {
		// Returns an empty list for null, without a query. The query has no ORDER BY, so row order
		// is left to the database.
		List<ExTagViewList> list = new ArrayList<ExTagViewList>();
		if( subproject == null )
			return list;

		PreparedStatement ps = null;
		ResultSet rs = null;
		try{
			ps = con.prepareStatement("SELECT * FROM extagviewlist WHERE teilprojektid = ? and geloeschtam = 0");
			ps.setInt(1, subproject.getId());
			rs = ps.executeQuery();
			while(rs.next()){
				ExTagViewList extagviewL = new ExTagViewList();
				extagviewL.setId(rs.getInt("id"));
				extagviewL.setPosition( rs.getInt("pos") );
				extagviewL.setName( rs.getString("bezeichnung") );
				extagviewL.setActive(rs.getInt("aktiviert")==1? true : false);
				list.add(extagviewL);
			}
		} finally {
			if( rs != null ) rs.close();
			if( ps != null ) ps.close();
		}
		return list;
	}

	/**
	 * mark a checklist entry as deleted
	 *
	 * @deprecated use deleteCheckList
	 */
	@Deprecated
	public boolean delete(Connection con, int id) throws SQLException{
		// Same effect as deleteCheckList.
		return deleteCheckList(con,id);
	}

	/**
	 * Same rule as deleteExTagView: id 0 writes nothing; otherwise geloeschtam gets the current
	 * time.
	 */
	public boolean deleteCheckList(Connection con, int id) throws SQLException {
		// Only the checklist row with this id is marked.
		if( id == 0 ) {
			Log.message("deleteChecklist id == 0");
			return true;
		}
		PreparedStatement ps = null;
		try {
			ps = con.prepareStatement("update checklist set geloeschtam = ? WHERE id = ?");
			ps.setLong( 1, System.currentTimeMillis() );
			ps.setInt( 2, id );
			ps.executeUpdate();
		} finally {
			if (ps != null) ps.close();
		}
		return true;
	}

	/**
	 * store all checklist entries of the subproject to the db
	 *
	 * @return true on success, false otherwise
	 *
	 */
	public boolean storeCheckList(Connection con, Subproject subproject) throws SQLException {
		// Lock key "storeCheckList". Entries of the stored list whose id is missing from the
		// current one are soft-deleted first.
		synchronized( SyncFactory.getSync().getSyncObject("storeCheckList", new Object []{con,subproject}) ) {
				PreparedStatement ps = null;
				try{
					List<CheckList> aktListe = subproject.getCheckList();
					List<CheckList> altListe = API.getServerAPI().getSubprojectAPI().getCheckList(con,subproject);
					for( int i = 0; i < altListe.size(); i++ ){
						if( !isIdInList((IInfo) altListe.get(i), (List) aktListe) ){
							deleteCheckList( con, altListe.get(i).getId() );
							Log.message("delete Checklist");
						}
					}
					List<CheckList> list = subproject.getCheckList();

					// Each entry gets a fresh statement, and the previous one is closed. Id 0
					// inserts under a new checklist sequence id, and any other id updates that
					// row.
					for (CheckList checkL : list) {
						if (ps != null) ps.close();
						if (checkL.getId() == 0) {
							int newId = ServerSequencer.GetId("checklist");
							// The insert also writes clgrouping as a boolean. Names and groups are
							// encoded, and the loaders decode them.
							ps = con.prepareStatement("INSERT INTO checklist(id, teilprojektid, pos, bezeichnung, pflicht, aktiviert, anmerkung, gruppe, clgrouping) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)");
							ps.setInt( 1, newId);
							ps.setInt(2, subproject.getId());
							ps.setInt(3, checkL.getPosition());
							ps.setString(4, UTFCodec.encode(checkL.getName()));
							ps.setInt(5, checkL.isOblig()?1:0);
							ps.setInt(6, checkL.isActive()?1:0);
							ps.setInt(7, checkL.isCommentActive()?1:0);
							ps.setString(8, UTFCodec.encode(checkL.getGroup()));
							ps.setBoolean(9, checkL.isGrouping());
							ps.executeUpdate();
						} else {
							ps = con.prepareStatement("update checklist set teilprojektid=?, pos=?, bezeichnung=?, pflicht=?, aktiviert=?, anmerkung=?, gruppe = ?, clgrouping = ? where id = ?");
							ps.setInt(1, subproject.getId());
							ps.setInt(2, checkL.getPosition());
							ps.setString(3, UTFCodec.encode(checkL.getName()));
							ps.setInt(4, checkL.isOblig()?1:0);
							ps.setInt(5, checkL.isActive()?1:0);
							ps.setInt(6, checkL.isCommentActive()?1:0);
							ps.setString(7, UTFCodec.encode(checkL.getGroup()));
							ps.setBoolean(8, checkL.isGrouping());
							ps.setInt( 9, checkL.getId() );
							ps.executeUpdate();
						}
					}
				} finally {
					DbUtils.closeQuietly(ps);
				}

		}
		return true;
	}

	@Override
	public List<CheckList> getCheckList(Connection con,Subproject subproject) throws SQLException {
		// Only undeleted rows are read, sorted by pos.
		List<CheckList> list = new ArrayList<CheckList>();
		if( subproject == null )
			return list;

		PreparedStatement ps = null;
		ResultSet rs = null;
		try{
			ps = con.prepareStatement("SELECT * FROM checklist WHERE teilprojektid = ? and geloeschtam = 0 order by pos");
			ps.setInt(1, subproject.getId());
			rs = ps.executeQuery();
			while(rs.next()){
				CheckList checkL = createChecklist(con, rs);
				list.add(checkL);
			}
		} catch (SQLException e) {
			throw e;
		} finally {
			DbUtils.closeQuietly(rs);
			DbUtils.closeQuietly(ps);
		}
		return list;
	}



	/**
	 * Replaces the subproject's email lists with one object per row; createEmaillist maps each
	 * row.
	 */
	public boolean loadEmaillists(Connection con,Subproject subproject) throws SQLException {
		List<Emaillist> tempemaillisten = new ArrayList<Emaillist>();
		PreparedStatement st = null;
		ResultSet rs = null;
		try {
			st = con.prepareStatement(this.sselectEmaillists.toString() );
			st.setInt(1, subproject.getId());
			rs = st.executeQuery();
			while (rs.next()) {
				Emaillist templiste = createEmaillist(con, rs);
				tempemaillisten.add(templiste);
			}
		} finally {
			DbUtils.close(rs);
			DbUtils.close(st);
		}
		subproject.setEmailLists(tempemaillisten);
		return true;
	}

	/**
	 * locId 0 returns null. The service level is outgoing rows divided by incoming rows of the
	 * last 24 hours, capped at 1.0, and it is 0 when there are no incoming rows. For example, 30
	 * out and 40 in give 0.75, while 50 out and 40 in give 1.25, which is capped to 1.0. Without
	 * completeInfos only the service level is filled, and the online operators are set to an empty
	 * vector.
	 */
	public ProjectStatistic getStatistic(Connection con,int locId, int month, int year, boolean completeInfos) throws SQLException {
		// With completeInfos false only two queries run, outgoing and incoming. With true, queue
		// length, operator count, escalated mails, average age, online operators, oldest mail and
		// the month series are added.
		ProjectStatistic tempstatistik = null;
		if (locId != 0) {
			tempstatistik = new ProjectStatistic();
			if(completeInfos)
				tempstatistik.setQueueLength(getQueueLength(con, locId));
			int ausgehende = getOutgoingCount(con, locId);
			int eingehende = getIncomingCount(con, locId);
			// Zero incoming rows become 0 out of 1, so there is no division by zero and the level
			// is 0.
			if (eingehende == 0) {
				eingehende = 1;
				ausgehende = 0;
			}
			float floatsumme = (float) ausgehende / eingehende;
			if( floatsumme > 1.0 )
				floatsumme = 1.0f;
			tempstatistik.setServiceLevel(floatsumme);
			if(completeInfos)
				tempstatistik.setOperatorInProject(getOperatorCount(con, locId));
			if(completeInfos)
				tempstatistik.setNumOfEscalMail(getEscalatedMailsCount(con, locId));
			if(completeInfos)
				tempstatistik.setAvgMailAge(getAverageAge(con, locId));
			if(completeInfos)
				tempstatistik.setOnlineOperator(getOnlineOperator(con, locId));
			else
				tempstatistik.setOnlineOperator(new Vector<Operator>());
			if(completeInfos)
				tempstatistik.setOldestMail(getOldestMail(con, locId));
			// The productivity value is fixed at 1.0; no query feeds it.
			if(completeInfos)
				tempstatistik.setAvgProductivity(1.0f);
			if(completeInfos)
				tempstatistik.setTimeFlowData(getMonthInOut(con, locId, month, year));
		}
		return tempstatistik;
	}

	/**
	 * A locId of 0 gives null; any other id gives 31 day records from getMonthInOut.
	 */
	public List<ProjectDayRecord> getMonthStatistic(Connection con, int locId, int month, int year) throws SQLException {
		if (locId != 0) {
			return getMonthInOut(con, locId, month, year);
		}
		return null;
	}

	/**
	 * An id of 0 gives null; otherwise 24 hourly slots from getDayInOut.
	 */
	public ProjectDayRecord getDayStatistic(Connection con,int id, int year, int month, int day) throws SQLException {
		if (id != 0) {
			return getDayInOut(con, id, year, month, day);
		}
		return null;
	}

	/**
	 * month is 1-based as in the record and is decremented because Calendar months start at 0.
	 * Slot i counts from the calendar's start time + i * 3,600,000 ms up to one millisecond before
	 * the next hour, both bounds inclusive; for i = 2 that is 7,200,000 to 10,799,999 ms after the
	 * start. Parameters are 1 subproject id, 2 start, 3 end.
	 */
	private ProjectDayRecord getDayInOut(Connection con, int subprojectId, int year, int month, int day) throws SQLException {
		String selectIncoming = sselectIncomingInTimeRange.toString();
		String selectOutgoing = sselectOutgoingInTimeRange.toString();
		ProjectDayRecord result = new ProjectDayRecord(year, month, day);
		// The record above was built with the 1-based month, before the decrement.
		month--;
		GregorianCalendar cal = new GregorianCalendar();
		// The start is midnight of that date in the server's default time zone.
		cal.set(year, month, day, 0, 0, 0);
		cal.set(Calendar.MILLISECOND, 0);
		PreparedStatement selectEingehendeProStunde = null;
		int count;
		ResultSet rsin = null;
		try {
			selectEingehendeProStunde = con.prepareStatement(selectIncoming);
			selectEingehendeProStunde.setInt(1, subprojectId);
			for (int i = 0; i < 24; i++) {
				// The steps are fixed at 3,600,000 ms from that midnight, so on a day with a clock
				// change the slots do not line up with wall-clock hours. i * 3600000 stays within
				// int range, at most 82,800,000.
				selectEingehendeProStunde.setLong(2, cal.getTimeInMillis() + i * 3600000);
				selectEingehendeProStunde.setLong(3, cal.getTimeInMillis() + (i + 1) * 3600000 - 1);
				rsin = selectEingehendeProStunde.executeQuery();
				if (rsin.next()) {
					// The count is read from column c of the first row; no row counts as 0.
					count = rsin.getInt("c");
					result.setIncoming(i, count);
				} else {
					result.setIncoming(i, 0);
				}
				// Each result is closed before the next executeQuery on the same statement.
				rsin.close();
			}
		} finally {
			if (rsin != null) {
				rsin.close();
			}
			if (selectEingehendeProStunde != null) {
				selectEingehendeProStunde.close();
			}
		}
		PreparedStatement selectAusgehendeProStunde = null;
		ResultSet rsout = null;
		try {
			selectAusgehendeProStunde = con.prepareStatement(selectOutgoing);
			selectAusgehendeProStunde.setInt(1, subprojectId);
			for (int i = 0; i < 24; i++) {
				selectAusgehendeProStunde.setLong(2, cal.getTimeInMillis() + i * 3600000);
				selectAusgehendeProStunde.setLong(3, cal.getTimeInMillis() + (i + 1) * 3600000 - 1);
				rsout = selectAusgehendeProStunde.executeQuery();
				if (rsout.next()) {
					count = rsout.getInt("c");
					result.setOutgoing(i, count);
				} else {
					result.setOutgoing(i, 0);
				}
				rsout.close();
			}
		} finally {
			if (rsout != null) {
				rsout.close();
			}
			if (selectAusgehendeProStunde != null) {
				selectAusgehendeProStunde.close();
			}
		}
		return result;
	}

	/**
	 * Only the first day of the week is fixed to Monday; the minimal days of the first week follow
	 * the default locale. cal and calEnd mark 00:00:00.000 and 23:59:59.999 of one day and move
	 * forward together, and each day's count goes into slot 0 of its record.
	 */
	public List<ProjectDayRecord> getWeekStatistic(Connection con, int subprojectId, int year, int week) throws SQLException {
		String selectIncoming = sselectIncomingInTimeRange.toString();
		String selectOutgoing = sselectOutgoingInTimeRange.toString();
		Calendar cal = Calendar.getInstance();
		// Weeks start on Monday, so cal is the Monday of the given week at 00:00:00.000.
		cal.setFirstDayOfWeek( Calendar.MONDAY );
		cal.set( Calendar.YEAR, year);
		cal.set( Calendar.DAY_OF_WEEK, Calendar.MONDAY );
		cal.set( Calendar.WEEK_OF_YEAR, week );
		cal.set( Calendar.HOUR_OF_DAY, 0 );
		cal.set( Calendar.MINUTE, 0 );
		cal.set( Calendar.SECOND, 0 );
		cal.set( Calendar.MILLISECOND, 0 );
		Calendar calEnd = Calendar.getInstance();
		calEnd.setFirstDayOfWeek( Calendar.MONDAY );
		calEnd.set( Calendar.YEAR, year);
		calEnd.set( Calendar.WEEK_OF_YEAR, week );
		calEnd.set( Calendar.DAY_OF_WEEK, Calendar.MONDAY );
		calEnd.set( Calendar.HOUR_OF_DAY, 23 );
		calEnd.set( Calendar.MINUTE, 59 );
		calEnd.set( Calendar.SECOND, 59 );
		// calEnd is 23:59:59.999 of that Monday, so each query covers exactly one day inclusive.
		calEnd.set( Calendar.MILLISECOND, 999 );
		List<ProjectDayRecord> result = new ArrayList<ProjectDayRecord>();
		PreparedStatement selectEingehendeProStunde = null;
		int count;
		ResultSet rsin = null;
		try {
			selectEingehendeProStunde = con.prepareStatement(selectIncoming);
			selectEingehendeProStunde.setInt(1, subprojectId);
			for (int i = 0; i < 7; i++) {
				// Calendar months start at 0, so 1 is added for the record. The record's year is
				// the year argument.
				ProjectDayRecord projectDayRecord = new ProjectDayRecord(year, cal.get( Calendar.MONTH ) + 1, cal.get( Calendar.DATE ) );
				result.add(projectDayRecord);
				selectEingehendeProStunde.setLong(2, cal.getTimeInMillis());
				selectEingehendeProStunde.setLong(3, calEnd.getTimeInMillis());
				rsin = selectEingehendeProStunde.executeQuery();
				if (rsin.next()) {
					count = rsin.getInt("c");
					projectDayRecord.setIncoming( 0, count);
				} else {
					projectDayRecord.setIncoming( 0, 0);
				}
				rsin.close();
				// add with DAY_OF_YEAR moves into the next month or year as needed, keeping cal
				// and calEnd on the same day.
				cal.add( Calendar.DAY_OF_YEAR, 1 );
				calEnd.add( Calendar.DAY_OF_YEAR, 1 );
			}
			selectEingehendeProStunde.close();
			// Rewound by the seven days just walked, so the outgoing pass covers the same days and
			// fills the same records by index.
			cal.add( Calendar.DAY_OF_YEAR, -7 );
			calEnd.add( Calendar.DAY_OF_YEAR, -7 );
		} finally {
			if (rsin != null) {
				rsin.close();
			}
			if (selectEingehendeProStunde != null) {
				selectEingehendeProStunde.close();
			}
		}
		PreparedStatement selectAusgehendeProStunde = null;
		ResultSet rsout = null;
		try {
			selectAusgehendeProStunde = con.prepareStatement(selectOutgoing);
			selectAusgehendeProStunde.setInt(1, subprojectId);
			for (int i = 0; i < 7; i++) {
				// Outgoing counts go into the record created for the same index in the incoming
				// pass.
				ProjectDayRecord projectDayRecord = result.get(i);
				selectAusgehendeProStunde.setLong(2, cal.getTimeInMillis());
				selectAusgehendeProStunde.setLong(3, calEnd.getTimeInMillis());
				rsout = selectAusgehendeProStunde.executeQuery();
				if (rsout.next()) {
					count = rsout.getInt("c");
					projectDayRecord.setOutgoing( 0, count);
				} else {
					projectDayRecord.setOutgoing( 0, 0);
				}
				cal.add( Calendar.DAY_OF_YEAR, 1 );
				calEnd.add( Calendar.DAY_OF_YEAR, 1 );
			}
		} finally {
			if (rsout != null) {
				rsout.close();
			}
			if (selectAusgehendeProStunde != null) {
				selectAusgehendeProStunde.close();
			}
		}
		return result;
	}

	public ProjectDayRecord getTimeStatistic(Connection con, int locId, Calendar start, Calendar end) throws SQLException {
		if (locId != 0) {
			return getTimeInOut(con, locId, start, end);
		}
		return null;
	}

	/**
	 * The month is 1-based. Always 31 records starting at the 1st, one day each in slot 0, walked like getWeekStatistic.
	 */
	private List<ProjectDayRecord> getMonthInOut(Connection con, int subprojectId, int month, int year) throws SQLException {
		// Both calendars start from the current time, and year, month and day are then set. Fields
		// that are not set keep their current values until the time fields are set below.
		String selectIncoming = sselectIncomingInTimeRange.toString();
		String selectOutgoing = sselectOutgoingInTimeRange.toString();
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, year);
		cal.set(Calendar.MONTH, month-1);
		cal.set(Calendar.DATE, 1);
		cal.set( Calendar.HOUR_OF_DAY, 0);
		cal.set( Calendar.MINUTE, 0 );
		cal.set( Calendar.SECOND, 0 );
		cal.set( Calendar.MILLISECOND, 0 );
		Calendar calEnd = Calendar.getInstance();
		calEnd.set( Calendar.YEAR, year);
		calEnd.set(Calendar.MONTH, month-1);
		calEnd.set( Calendar.DAY_OF_MONTH, 1 );
		calEnd.set( Calendar.HOUR_OF_DAY, 23 );
		calEnd.set( Calendar.MINUTE, 59 );
		calEnd.set( Calendar.SECOND, 59 );
		calEnd.set( Calendar.MILLISECOND, 999 );
		List<ProjectDayRecord> result = new ArrayList<ProjectDayRecord>();
		PreparedStatement selectEingehendeProStunde = null;
		int count;
		ResultSet rsin = null;
		try {
			selectEingehendeProStunde = con.prepareStatement(selectIncoming);
			selectEingehendeProStunde.setInt(1, subprojectId);
			// 31 days are always walked. For a 30-day month such as April, the last record is May
			// 1. In a February with 28 days, the last three are March 1 to 3.
			for (int i = 0; i < 31; i++) {
				ProjectDayRecord projectDayRecord = new ProjectDayRecord(year, cal.get(Calendar.MONTH) + 1, cal.get( Calendar.DATE ) );
				result.add(projectDayRecord);
				selectEingehendeProStunde.setLong(2, cal.getTimeInMillis());
				selectEingehendeProStunde.setLong(3, calEnd.getTimeInMillis());
				rsin = selectEingehendeProStunde.executeQuery();
				if (rsin.next()) {
					count = rsin.getInt("c");
					projectDayRecord.setIncoming( 0, count);
				} else {
					projectDayRecord.setIncoming( 0, 0);
				}
				rsin.close();
				cal.add( Calendar.DAY_OF_YEAR, 1 );
				calEnd.add( Calendar.DAY_OF_YEAR, 1 );
			}
			selectEingehendeProStunde.close();
			// Rewound 31 days so the outgoing pass fills the same records.
			cal.add( Calendar.DAY_OF_YEAR, -31 );
			calEnd.add( Calendar.DAY_OF_YEAR, -31 );
		} finally {
			if (rsin != null) {
				rsin.close();
			}
			if (selectEingehendeProStunde != null) {
				selectEingehendeProStunde.close();
			}
		}

		PreparedStatement selectAusgehendeProStunde = null;
        ResultSet rsout = null;
        try {
            selectAusgehendeProStunde = con.prepareStatement(selectOutgoing);
            selectAusgehendeProStunde.setInt(1, subprojectId);
            for (int i = 0; i < 31; i++) {
            	// Outgoing counts go into the record of the same index from the incoming pass.
            	ProjectDayRecord projectDayRecord = result.get(i);
                selectAusgehendeProStunde.setLong(2, cal.getTimeInMillis());
                selectAusgehendeProStunde.setLong(3, calEnd.getTimeInMillis());
                rsout = selectAusgehendeProStunde.executeQuery();
                if (rsout.next()) {
                    count = rsout.getInt("c");
                    projectDayRecord.setOutgoing( 0, count);
                } else {
                    projectDayRecord.setOutgoing( 0, 0);
                }
                rsout.close();
                cal.add( Calendar.DAY_OF_YEAR, 1 );
                calEnd.add( Calendar.DAY_OF_YEAR, 1 );
            }
            selectAusgehendeProStunde.close();
        } finally {
            if (rsout != null) {
                rsout.close();
            }
            if (selectAusgehendeProStunde != null) {
                selectAusgehendeProStunde.close();
            }
        }

		return result;
	}

	/**
	 * Counts the whole range from start to end into slot 0; the record's own date fields are fixed
	 * and do not reflect the range.
	 */
	private ProjectDayRecord getTimeInOut(Connection con, int locId, Calendar start, Calendar end) throws SQLException {
		ProjectDayRecord tagesrecord = null;
		int count;
		// The record's date is fixed to the first of January 1999 whatever the range, and both
		// counts go into slot 0.
		tagesrecord = new ProjectDayRecord(1999, 1, 1);
		PreparedStatement selectEingehendeInZeitraum = null;
		ResultSet rsin = null;
		try {
			selectEingehendeInZeitraum = con.prepareStatement(this.sselectIncomingInTimeRange.toString());
			selectEingehendeInZeitraum.setInt(1, locId);
			// getTime().getTime() gives epoch milliseconds. Both bounds are passed as the
			// Calendars hold them.
			selectEingehendeInZeitraum.setLong(2, start.getTime().getTime());
			selectEingehendeInZeitraum.setLong(3, end.getTime().getTime());
			rsin = selectEingehendeInZeitraum.executeQuery();
			if (rsin.next()) {
				count = rsin.getInt("c");
				tagesrecord.setIncoming( 0, count);
			} else {
				tagesrecord.setIncoming( 0, 0);
			}
		} finally {
			if (rsin != null) {
				rsin.close();
			}
			if (selectEingehendeInZeitraum != null) {
				selectEingehendeInZeitraum.close();
			}
		}
		PreparedStatement selectAusgehendeInZeitraum = null;
		ResultSet rsout = null;
		try {
			selectAusgehendeInZeitraum = con.prepareStatement(this.sselectOutgoingInTimeRange.toString());
			selectAusgehendeInZeitraum.setInt(1, locId);
			selectAusgehendeInZeitraum.setLong(2, start.getTime().getTime());
			selectAusgehendeInZeitraum.setLong(3, end.getTime().getTime());
			rsout = selectAusgehendeInZeitraum.executeQuery();
			if (rsout.next()) {
				count = rsout.getInt("c");
				tagesrecord.setOutgoing( 0, count);
			} else {
				tagesrecord.setOutgoing( 0, 0);
			}
		} finally {
			if (rsout != null) {
				rsout.close();
			}
			if (selectAusgehendeInZeitraum != null) {
				selectAusgehendeInZeitraum.close();
			}
		}
		return tagesrecord;
	}

	/**
	 * Each row is mapped by createOperator, in the order the statement returns them.
	 */
	private Vector<Operator> getOnlineOperator(Connection con,int locId) throws SQLException {
		Operator tempmitarbeiter = null;
		Vector<Operator> templiste = new Vector<Operator>();
		PreparedStatement selectAngemeldeteMitarbeiter = null;
		ResultSet rs = null;
		try {
			selectAngemeldeteMitarbeiter = con.prepareStatement(this.sselectOnlineOperators.toString());
			selectAngemeldeteMitarbeiter.setInt(1, locId);
			rs = selectAngemeldeteMitarbeiter.executeQuery();
			while (rs.next()) {
				tempmitarbeiter = createOperator(con, rs);
				templiste.add(tempmitarbeiter);
			}
		} finally {
			if (rs != null) {
				rs.close();
			}
			if (selectAngemeldeteMitarbeiter != null) {
				selectAngemeldeteMitarbeiter.close();
			}
		}
		return templiste;
	}

	/**
	 * The result is the number of rows the statement returns; no column is read.
	 */
	private int getEscalatedMailsCount(Connection con,int locId) throws SQLException {
		// The result is the row count, not a column value, so the statement's rows define what
		// counts.
		int result = 0;
		PreparedStatement selectAnzahlEskalierteMails = null;
		ResultSet rs = null;
		try {
			selectAnzahlEskalierteMails = con.prepareStatement(this.sselectEscalatedMailsCount.toString());
			selectAnzahlEskalierteMails.setInt(1, locId);
			rs = selectAnzahlEskalierteMails.executeQuery();
			while (rs.next()) {
				result++;
			}
		} finally {
			if (rs != null) {
				rs.close();
			}
			if (selectAnzahlEskalierteMails != null) {
				selectAnzahlEskalierteMails.close();
			}
		}
		return result;
	}

	/**
	 * Counts returned rows, like getEscalatedMailsCount.
	 */
	private int getOperatorCount(Connection con,int locId) throws SQLException {
		// Used as the operator count in getStatistic when completeInfos is set.
		int counter = 0;
		PreparedStatement selectAnzahlMitarbeiter = null;
		ResultSet rs = null;
		try {
			selectAnzahlMitarbeiter = con.prepareStatement(this.sselectOperatorCount.toString());
			selectAnzahlMitarbeiter.setInt(1, locId);
			rs = selectAnzahlMitarbeiter.executeQuery();
			while (rs.next()) {
				counter++;
			}
		} finally {
			if (rs != null) {
				rs.close();
			}
			if (selectAnzahlMitarbeiter != null) {
				selectAnzahlMitarbeiter.close();
			}
		}
		return counter;
	}

	/**
	 * Reads maxalter as a decoded string holding epoch milliseconds and returns its age in whole
	 * minutes, so 630,000 ms ago gives 10. SQL NULL or no row gives 0, and a non-numeric value
	 * throws NumberFormatException. Closing again in finally has no further effect, since JDBC
	 * close on a closed object does nothing.
	 */
	private int getOldestMail(Connection con,int locId) throws SQLException {
		// tempstr starts as "", but every path that reaches the parse has assigned it from the
		// row.
		String tempstr = "";
		PreparedStatement selectAeltesteMail = null;
		ResultSet rs = null;
		try {
			selectAeltesteMail = con.prepareStatement(this.sselectOldestMail.toString());
			selectAeltesteMail.setInt(1, locId);
			rs = selectAeltesteMail.executeQuery();
			if (rs.next()) {
				tempstr = UTFCodec.decode(rs.getString("maxalter"));
				// wasNull refers to the getString just made, so it must stay directly after that
				// read.
				if (rs.wasNull()) {
					rs.close();
					selectAeltesteMail.close();
					return 0;
				}
				rs.close();
				selectAeltesteMail.close();
				long minTime = Long.valueOf(tempstr);
				long diffTime = System.currentTimeMillis()-minTime;//ToDo: + system timeoffset
                // Integer division drops the remainder: 630,000 ms becomes 630 seconds, then 10
                // minutes.
                diffTime /= 1000*60;
                return (int)diffTime;
            } else {
                return 0;
            }
        } finally {
            if (rs != null) {
                rs.close();
            }
            if (selectAeltesteMail != null) {
                selectAeltesteMail.close();
            }
        }
    }

    /**
     * Divides durchschnitt from the first query by anzahl from the second. Each is parsed as a
     * float and truncated to int before the integer division, so 1234.9 and 10.7 give 1234 / 10 =
     * 123. The first statement binds the current time, then the subproject id. NULL in either, or
     * a divisor that truncates to 0 such as 0.5, gives 0.
     */
    private int getAverageAge(Connection con, int locId) throws SQLException {
        // Both values are read as strings and decoded before they are parsed as floats.
        String tempstr = "";
        String divisor = "";
        PreparedStatement selectDurchschnittAlter = null;
        ResultSet rs = null;
        try {
            selectDurchschnittAlter = con.prepareStatement(this.sselectAverageAge.toString());
            // The current time is bound as the first parameter and the subproject id as the
            // second; the count statement binds only the id.
            selectDurchschnittAlter.setLong(1, System.currentTimeMillis());
            selectDurchschnittAlter.setInt(2, locId);
            rs = selectDurchschnittAlter.executeQuery();
            if (rs.next()) {
                tempstr = UTFCodec.decode(rs.getString("durchschnitt"));
				// Taken before rs is closed, because wasNull cannot be asked of a closed result
				// set.
				boolean rsWasNull = rs.wasNull();
				rs.close();
				selectDurchschnittAlter.close();
				PreparedStatement selectDurchschnittAlterAnzahl = con.prepareStatement(this.sselectAverageAgeCount.toString());
				selectDurchschnittAlterAnzahl.setInt(1, locId);
				ResultSet rsanzahl = selectDurchschnittAlterAnzahl.executeQuery();
				if (rsanzahl.next()) {
					divisor = UTFCodec.decode(rsanzahl.getString("anzahl"));
				}
				// rsanzahl.wasNull is asked even when the count query returned no row; in that
				// case divisor stays "".
				if (rsWasNull || rsanzahl.wasNull()){
                    rsanzahl.close();
                    selectDurchschnittAlterAnzahl.close();
                    return 0;
                }
				if (Float.valueOf(divisor).intValue() == 0){
                    rsanzahl.close();
                    selectDurchschnittAlterAnzahl.close();
                    return 0;
                }
				rsanzahl.close();
				selectDurchschnittAlterAnzahl.close();
				// Example: "1234.9" and "10.7" become 1234 and 10, and 1234 / 10 gives 123.
				return Float.valueOf(tempstr).intValue() / Float.valueOf(divisor).intValue();
			} else {
				return 0;
			}
		} finally {
			if (rs != null) {
				rs.close();
			}
			if (selectDurchschnittAlter != null) {
				selectDurchschnittAlter.close();
			}
		}
	}

	/**
	 * Counts the rows returned for the subproject since now minus 86,400,000 ms (24 hours).
	 */
	private int getIncomingCount(Connection con, int locId) throws SQLException {
		int result = 0;
		PreparedStatement selectEingehende = null;
		ResultSet rs = null;
		try {
			// 1000 * 60 * 60 * 24 is 86,400,000, which fits in an int before it is widened to
			// long.
			long timeoffset = 1000 * 60 * 60 * 24;//ToDo: +system timeoffset
			long zeit = System.currentTimeMillis() - timeoffset;

			selectEingehende = con.prepareStatement(this.sselectIncoming.toString());
			selectEingehende.setInt(1, locId);
			selectEingehende.setLong(2, zeit);
			rs = selectEingehende.executeQuery();
			while (rs.next()) {
				result++;
			}
		} finally {
			if (rs != null) {
				rs.close();
			}
			if (selectEingehende != null) {
				selectEingehende.close();
			}

		}
		return result;
	}

	/**
	 * Same 24-hour window as getIncomingCount, for the outgoing statement.
	 */
	private int getOutgoingCount(Connection con,int locId) throws SQLException {
		// The window start is computed before the statement is prepared. Incoming and outgoing
		// therefore use slightly different start times.
		int result = 0;
		long timeoffset = 1000*60*60*24;//ToDo: +system timeoffset
		long zeit = System.currentTimeMillis() - timeoffset;
		PreparedStatement selectAusgehende = null;
		ResultSet rs = null;
		try {
			selectAusgehende = con.prepareStatement(this.sselectOutgoing.toString());
			selectAusgehende.setInt(1, locId);
			selectAusgehende.setLong(2, zeit);
			rs = selectAusgehende.executeQuery();
			while (rs.next()) {
				result++;
			}
		} finally {
			if (rs != null) {
				rs.close();
			}
			if (selectAusgehende != null) {
				selectAusgehende.close();
			}
		}
		return result;
	}

	/**
	 * Counts returned rows, like getEscalatedMailsCount.
	 */
	private int getQueueLength(Connection con,int locId ) throws SQLException {
		// The count is the number of rows returned; result is declared inside try because it is
		// returned from there.
		PreparedStatement selectQueueLength = null;
		ResultSet rs = null;
		try {
			selectQueueLength = con.prepareStatement(this.sselectQueueLength.toString());
			selectQueueLength.setInt(1, locId);
			rs = selectQueueLength.executeQuery();
			int result = 0;
			while (rs.next()) {
				result++;
			}
			return result;
		} finally {
			if (rs != null) {
				rs.close();
			}
			if (selectQueueLength != null) {
				selectQueueLength.close();
			}
		}
	}

	/**
	 * Replaces the level-1 list with the rows of the statement; levels 2 and 3 follow the same
	 * pattern.
	 */
	@Override
	public boolean loadEscalationPersonLevel1(Connection con, Subproject subproject) throws SQLException {
		// The level-1 list is reset before the query, so a failed query leaves it empty rather
		// than stale.
		subproject.setEscalationPersonLevel1(new ArrayList<Operator>());
		PreparedStatement selectEskalationspersonen = null;
		ResultSet rs = null;
		try {
			selectEskalationspersonen = con.prepareStatement(sselectEscalationPersons.toString() );
			selectEskalationspersonen.setInt(1, subproject.getId());
			rs = selectEskalationspersonen.executeQuery();
			while (rs.next()) {
				Operator tempmitarbeiter = createOperator(con, rs);
				addEscalationPersonLevel1(subproject, tempmitarbeiter);
			}
		} finally {
			if (rs != null) {
                rs.close();
            }
			if (selectEskalationspersonen != null) {
				selectEskalationspersonen.close();
			}
		}
		return true;
	}

	/**
	 * Same reset-then-fill pattern as level 1, with the level-2 statement.
	 */
	@Override
	public boolean loadEscalationPersonLevel2(Connection con, Subproject subproject) throws SQLException {
		subproject.setEscalationPersonLevel2(new ArrayList<Operator>());
		PreparedStatement selectEskalationspersonen2 = null;
		ResultSet rs = null;
		try {
			selectEskalationspersonen2 = con.prepareStatement(this.sselectEscalationPersons2.toString());
			selectEskalationspersonen2.setInt(1, subproject.getId());
			rs = selectEskalationspersonen2.executeQuery();
			while (rs.next()) {
				Operator tempmitarbeiter = createOperator(con, rs);
				addEscalationPersonLevel2(subproject, tempmitarbeiter);
			}
		} finally {
			if (rs != null) {
                rs.close();
            }
			if (selectEskalationspersonen2 != null) {
				selectEskalationspersonen2.close();
			}
		}
		return true;
	}

	/**
	 * Same pattern again, with the level-3 statement.
	 */
	@Override
	public boolean loadEscalationPersonLevel3(Connection con, Subproject subproject) throws SQLException {
		subproject.setEscalationPersonLevel3(new ArrayList<Operator>());
		PreparedStatement selectEskalationspersonen3 = null;
		ResultSet rs = null;
		try {
			selectEskalationspersonen3 = con.prepareStatement(this.sselectEscalationPersons3.toString());
			selectEskalationspersonen3.setInt(1, subproject.getId());
			rs = selectEskalationspersonen3.executeQuery();
			while (rs.next()) {
				Operator tempmitarbeiter = createOperator(con, rs);

				addEscalationPersonLevel3(subproject, tempmitarbeiter);
			}
		} finally {
			if (rs != null) {
                rs.close();
            }
			if (selectEskalationspersonen3 != null) {
				selectEskalationspersonen3.close();
			}
		}
		return true;
	}

	/**
	 * Id 0 writes nothing and returns true. Otherwise all level-1 rows of the subproject are
	 * deleted and one row per operator is inserted in list order; a null list leaves none.
	 */
	public boolean storeEscalationPersonLevel1(Connection con, Subproject subproject) throws SQLException {
		// The delete runs before the inserts on every call, so an empty list removes all level-1
		// rows.
		PreparedStatement deleteEskalationspersonen = null;
		PreparedStatement insertEskalationspersonen = null;
		try {
			if (subproject.getId() != 0) {
				deleteEskalationspersonen = con.prepareStatement(this.sdeleteEscalationPersons.toString());
				deleteEskalationspersonen.setInt(1, subproject.getId());
				deleteEskalationspersonen.executeUpdate();
				// Closed right after use. The later close in finally has no further effect on a
				// closed statement.
				deleteEskalationspersonen.close();
				if (subproject.getEscalationPersonLevel1() != null) {
					insertEskalationspersonen = con.prepareStatement(this.sinsertEscalationPersons.toString());
					for (int eskalationspersonencounter = 0; eskalationspersonencounter < subproject.getEscalationPersonLevel1().size(); eskalationspersonencounter++) {
						// Each insert binds the operator id first and the subproject id second.
						insertEskalationspersonen.setInt(1, subproject.getEscalationPersonLevel1().get(eskalationspersonencounter).getId());
						insertEskalationspersonen.setInt(2, subproject.getId());
						insertEskalationspersonen.executeUpdate();
					}
					insertEskalationspersonen.close();
				}
			}
		} finally {
			if (deleteEskalationspersonen != null) {
				deleteEskalationspersonen.close();
			}
			if (insertEskalationspersonen != null) {
				insertEskalationspersonen.close();
			}
		}
		return true;
	}

	/**
	 * Same as storeEscalationPersonLevel1, with the level-2 statements.
	 */
	public boolean storeEscalationPersonLevel2(Connection con, Subproject subproject) throws SQLException {
		// Delete-then-insert, as for level 1, with the level-2 statements and the same parameter
		// order.
		PreparedStatement deleteEskalationspersonen2 = null;
		PreparedStatement insertEskalationspersonen2 = null;
		try {
			if (subproject.getId() != 0) {
				deleteEskalationspersonen2 = con.prepareStatement(this.sdeleteEscalationPersons2.toString());
				deleteEskalationspersonen2.setInt(1, subproject.getId());
				deleteEskalationspersonen2.executeUpdate();
				deleteEskalationspersonen2.close();
				if (subproject.getEscalationPersonLevel2() != null) {
					insertEskalationspersonen2 = con.prepareStatement(this.sinsertEscalationPersons2.toString());
					for (int eskalationspersonencounter2 = 0; eskalationspersonencounter2 < subproject.getEscalationPersonLevel2().size(); eskalationspersonencounter2++) {
						insertEskalationspersonen2.setInt(1, subproject.getEscalationPersonLevel2().get(eskalationspersonencounter2).getId());
						insertEskalationspersonen2.setInt(2, subproject.getId());
						insertEskalationspersonen2.executeUpdate();
					}
					insertEskalationspersonen2.close();
				}
			}
		} finally {
			if (deleteEskalationspersonen2 != null) {
				deleteEskalationspersonen2.close();
			}
			if (insertEskalationspersonen2 != null) {
				insertEskalationspersonen2.close();
			}
		}
		return true;
	}

	/**
	 * Same as storeEscalationPersonLevel1, with the level-3 statements.
	 */
	public boolean storeEscalationPersonLevel3(Connection con, Subproject subproject) throws SQLException {
		// Delete-then-insert with the level-3 statements; same operator-then-subproject binding.
		PreparedStatement deleteEskalationspersonen3 = null;
		PreparedStatement insertEskalationspersonen3 = null;
		try {
			if (subproject.getId() != 0) {
				deleteEskalationspersonen3 = con.prepareStatement(this.sdeleteEscalationPersons3.toString());
				deleteEskalationspersonen3.setInt(1, subproject.getId());
				deleteEskalationspersonen3.executeUpdate();
				deleteEskalationspersonen3.close();
				if (subproject.getEscalationPersonLevel3() != null) {
					insertEskalationspersonen3 = con.prepareStatement(this.sinsertEscalationPersons3.toString());
					for (int eskalationspersonencounter3 = 0; eskalationspersonencounter3 < subproject.getEscalationPersonLevel3().size(); eskalationspersonencounter3++) {
						insertEskalationspersonen3.setInt(1, subproject.getEscalationPersonLevel3().get(eskalationspersonencounter3).getId());
						insertEskalationspersonen3.setInt(2, subproject.getId());
						insertEskalationspersonen3.executeUpdate();
					}
					insertEskalationspersonen3.close();
				}
			}
		} finally {
			if (deleteEskalationspersonen3 != null) {
				deleteEskalationspersonen3.close();
			}
			if (insertEskalationspersonen3 != null) {
				insertEskalationspersonen3.close();
			}
		}
		return true;
	}

	/**
	 * Liste aller Teilprojekte basierend auf den Projektnamen.
	 * @param con Datenbankeverbindungsobjekt
	 * @param project String mit Projektnamen, ist leer werden alle Teilprojekte geliefert
	 * @return Liste von Teilprojekten.
	 * @throws SQLException Datenbankfehler
	 */
	public List<Subproject> getSubprojectsFromProjectName(Connection con, String project) throws SQLException {
		String sqlund = "";
		String sqlstring = "";
		List<Subproject> result = new ArrayList<Subproject>();
		LinkedHashMap<Integer, Subproject> sps = new LinkedHashMap<Integer, Subproject>();

		Statement stmt = null;
		ResultSet rs = null;
		try {
			stmt = con.createStatement();
			// Only subprojects with geloeschtam = 0 are read.
			sqlstring = "select teilprojekt.* from teilprojekt where teilprojekt.geloeschtam = 0 ";
			sqlund = " and ";
			if ((project != null) && (!project.equals(""))) {
				// A non-empty argument is passed to makeSQLInFromString for the projektid column,
				// and the result is appended as a further condition.
				sqlstring = sqlstring + sqlund + SqlInBuilder.makeSQLInFromString("projektid", project, true);
				sqlund = " and ";
			}

			// Sorted by project id and then name; sps keeps this order.
			sqlstring = sqlstring + " order by projektid, name";
			rs = stmt.executeQuery(sqlstring);
			Subproject tempTeilprojekt = null;
			while (rs.next()) {
				tempTeilprojekt = createSubproject(con, rs);

				sps.put(tempTeilprojekt.getId(), tempTeilprojekt);
			}
			rs.close();
			stmt.close();
			//load all the holidays
			String sql = sqlstring.replace("teilprojekt.*", "teilprojekt.id");
			loadHolidays( con, sps, sql );
			loadWorkTime( con, sps, sql );
			loadContex( con, sps, sql );
			loadCheckList( con, sps, sql );
			loadExTagView( con, sps, sql );
			loadViewFilter( con, sps, sql );
            loadAutoReplyConfiguration(con, sps);

			result.addAll( sps.values() );
		} finally {
			if (rs != null) {
				rs.close();
			}
			if (stmt != null) {
				stmt.close();
			}
		}
		return result;
	}

	/**
	 * Delegates with no change to getSubprojectsForOperator_new.
	 */
	public List<Subproject> getSubprojectsForOperator(Connection con, int operatorId) throws SQLException {
		return getSubprojectsForOperator_new(con, operatorId);
	}

	public List<Subproject> getSubprojectsForOperator_new(Connection con, int operatorId) throws SQLException {
		List<Subproject> result = new ArrayList<Subproject>();
		ResultSet rs = null;
        PreparedStatement spro_ps = null;
        LinkedHashMap<Integer, Subproject> sps = new LinkedHashMap<Integer, Subproject>();
		try {
			// Operator 0 uses the full list statement and any other id the per-user one, as
			// getPreparedStatementForSubprojectList decides.
			spro_ps = getPreparedStatementForSubprojectList(con, operatorId);
			rs = spro_ps.executeQuery();
			while (rs.next()) {
				Subproject subproject = createSubproject(con, rs);

				sps.put(subproject.getId(), subproject);
			}

			rs.close();
			spro_ps.close();
			// The list statement becomes the child loaders' IN subquery. Every '?' is replaced by
			// the operator id because the text is embedded rather than bound, and teilprojekt.* is
			// narrowed to teilprojekt.id.
			String sql = null;
			if( operatorId == 0 ){
				sql = sSubprojectList.toString();
			} else {
				sql = ssubprojectListForUser.toString();
				sql = sql.replace("?", "" + operatorId);
			}
			sql = sql.replace("teilprojekt.*", "teilprojekt.id");
			loadHolidays( con, sps, sql );
			loadWorkTime( con, sps, sql );
			loadContex( con, sps, sql );
			loadCheckList( con, sps, sql );
			loadExTagView( con, sps, sql );
			loadViewFilter( con, sps, sql );
            loadAutoReplyConfiguration(con, sps);

			result.addAll( sps.values() );
			return result;

		} finally {
			if (rs != null) {
				rs.close();
			}
			if (spro_ps != null) {
				spro_ps.close();
			}
        }
    }

    /**
     * Same statement as getSubprojectsForOperator_new, but returns only SubprojectInfo rows,
     * without child data.
     */
    public List<SubprojectInfo> loadSubprojectInfoList(Connection con, int operatorId) throws SQLException {
        // No child loaders run, so the infos carry only what createSubprojectInfo maps from each
        // row.
        List<SubprojectInfo> result = new ArrayList<SubprojectInfo>();
        PreparedStatement spro_ps = null;
        ResultSet rs = null;
        try {
            spro_ps = getPreparedStatementForSubprojectList(con, operatorId);
            rs = spro_ps.executeQuery();
            while (rs.next()) {
                result.add(createSubprojectInfo(rs));
            }

            rs.close();
            spro_ps.close();

            return result;

        } finally {
            if (rs != null) {
                rs.close();
            }
            if (spro_ps != null) {
                spro_ps.close();
            }
        }
    }

    /**
     * Operator 0 selects the full list and binds nothing; any other id is bound as the single
     * parameter.
     */
    private PreparedStatement getPreparedStatementForSubprojectList(Connection con, int operatorId) throws SQLException {
        // Both statements read the same shape of row, so the callers can map either with
        // createSubproject or createSubprojectInfo.
        String sql = null;
        if (operatorId == 0) {
            sql = sSubprojectList.toString();
        } else {
            sql = ssubprojectListForUser.toString();
        }
        PreparedStatement teilprojektliste = con.prepareStatement(sql);
        if (operatorId != 0) {
            teilprojektliste.setInt(1, operatorId);
        }
        return teilprojektliste;
    }

	public List<EmailReportData> getEmailReportsForExport(Connection con, int id) throws SQLException {
		List<EmailReportData> result = new ArrayList<EmailReportData>();
		PreparedStatement emailreport = null;
		ResultSet rs = null;
		try {
			// Both the string and the prepared text select every emailreport row for the
			// subproject id.
			String statement = "SELECT * FROM emailreport WHERE teilprojektid = ?";
			emailreport = con.prepareStatement("SELECT * FROM emailreport WHERE teilprojektid = ?");
			emailreport.setInt(1, id);
			rs = emailreport.executeQuery();
			while (rs.next()) {
				result.add(createEmailReport(rs));
			}
			return result;
		} finally {
			if (rs != null) {
				rs.close();
			}
			if (emailreport != null) {
				emailreport.close();
			}
		}
	}

	/**
	 * Maps one emailreport row by column name. It also reads the two _sc columns, which
	 * insertEmailReportsForImport does not write.
	 */
	private EmailReportData createEmailReport(ResultSet rs) throws SQLException {
		EmailReportData emailreportdata = null;
		emailreportdata = new EmailReportData();
		emailreportdata.setSubprojectId(rs.getInt("teilprojektid"));
		emailreportdata.setStartDate(rs.getLong("startdatum"));
		emailreportdata.setIncoming(rs.getInt("eingang"));
		emailreportdata.setCompleted(rs.getInt("erledigt"));
		emailreportdata.setMarkedCompleted(rs.getInt("erledigt_markiert"));
		emailreportdata.setAnswered(rs.getInt("beantwortet"));
		emailreportdata.setRequeuedSubproject(rs.getInt("wiedervorgelegt_teilprojekt"));
		emailreportdata.setRequeuedOperator(rs.getInt("wiedervorgelegt_mitarbeiter"));
		emailreportdata.setAutoForwarded(rs.getInt("weitergeleitet_auto"));
		emailreportdata.setForwardedSubproject(rs.getInt("weitergeleitet_teilprojekt"));
		emailreportdata.setForwardedAddress(rs.getInt("weitergeleitet_adress"));
		emailreportdata.setExternalForwardedQuestion(rs.getInt("externweitergeleitet_frage"));
		emailreportdata.setExternalForwardedAnswer(rs.getInt("externweitergeleitet_antwort"));
		emailreportdata.setIntermediateAnswer(rs.getInt("zwischenbescheid"));
		emailreportdata.setResentAnswer(rs.getInt("erneutversendet_antwort"));
		emailreportdata.setReply(rs.getInt("rueckantwort"));
		emailreportdata.setMonitoredQuestion(rs.getInt("ueberwacht_frage"));
		emailreportdata.setMonitoredAnswer(rs.getInt("ueberwacht_antwort"));
		emailreportdata.setEscalated1(rs.getInt("eskaliert_1"));
		emailreportdata.setEscalated2(rs.getInt("eskaliert_2"));
		emailreportdata.setDeleted(rs.getInt("geloescht"));
		emailreportdata.setForwardedInformationOnly(rs.getInt("weitergeleitet_kenntnisnahme"));
		emailreportdata.setNewQuestion(rs.getInt("neue_frage"));
		emailreportdata.setRequeuedSubprojectSC(rs.getInt("wiedervorgelegt_teilprojekt_sc"));
		emailreportdata.setRequeuedOperatorSC(rs.getInt("wiedervorgelegt_mitarbeiter_sc"));

		return emailreportdata;

	}

	/**
	 * The subproject is reloaded so the lock check sees the stored holder, not the caller's copy.
	 * A free lock goes to the mitarbeiterid of the session row, stamped with the current time, and
	 * the whole reloaded row is stored, which also flushes the caches. With no session row or an
	 * existing holder, the reload is returned unchanged. A missing subproject gives null.
	 */
	public Subproject setLock(Connection con,Subproject subproject, String sessionid) throws SQLException {
		// Lock key "setSperre" over connection, subproject and session id, so different session
		// ids use different lock objects.
		synchronized( SyncFactory.getSync().getSyncObject("setSperre", new Object []{con,subproject, sessionid}) ) {
			Subproject tempTeilprojekt = null;
			try {
				tempTeilprojekt = load(con, subproject.getId());
				// The deleted-at check uses the caller's object, and the lock holder comes from
				// the reloaded one.
				if (subproject.getDeletedAt() == 0 && tempTeilprojekt.getLockedBy() == 0) {
					PreparedStatement selectSession = con.prepareStatement(this.sselectSession.toString());
					selectSession.setString(1, UTFCodec.encode(sessionid));
					ResultSet mid = selectSession.executeQuery();
					if (mid.next()) {
						tempTeilprojekt.setLockedBy(mid.getInt("mitarbeiterid"));
						tempTeilprojekt.setLockedAt(System.currentTimeMillis());
						mid.close();
						selectSession.close();
						// store runs inside this lock and takes its own "store" lock. It writes
						// the whole reloaded row and flushes the caches.
						store(con, tempTeilprojekt);
					}
					mid.close();
					selectSession.close();
				}
				return tempTeilprojekt;
			} catch (SQLException ex) {
				throw ex;
			} catch (Exception ex) {
				// Non-SQL exceptions, including a reload that returned null, are logged and give
				// null.
				Log.exception(ex, true);
			}
			return null;
		}
	}

	/**
	 * Clears the lock only when the session's mitarbeiterid is the current holder; lockedAt is
	 * left as it was. Returns the reloaded subproject, or null when it is missing.
	 */
	public Subproject releaseLock(Connection con, Subproject subproject, String sessionid) throws SQLException {
		// No SyncFactory lock is taken here, unlike setLock.
		Subproject tempTeilprojekt = null;
		try {
			tempTeilprojekt = load(con, subproject.getId());
			if (tempTeilprojekt.getLockedBy() != 0) {
				PreparedStatement selectSession = con.prepareStatement(this.sselectSession.toString());
				selectSession.setString(1, UTFCodec.encode(sessionid));
				ResultSet mid = selectSession.executeQuery();
				// The lock is released only when the session's operator is the holder; a different
				// session leaves it in place.
				if (mid.next() && mid.getInt("mitarbeiterid") == tempTeilprojekt.getLockedBy()) {
					tempTeilprojekt.setLockedBy(0);
					mid.close();
					selectSession.close();
					store(con, tempTeilprojekt);
				}
				mid.close();
				selectSession.close();
			}
			return tempTeilprojekt;
		} catch (SQLException ex) {
			throw ex;
		} catch (Exception ex) {
			Log.exception(ex, true);
		}
		return null;
	}

	/**
	 * check whether the subproject has questions
	 *
	 * @param subprojectId subproject to be checked
	 *
	 * @return true if there are questions, false otherwise
	 */
	public boolean hasQuestions(Connection con, int subprojectId) throws SQLException {
		// True as soon as the statement returns any row; the row's values are not read.
		try {
			PreparedStatement hasFragen = con.prepareStatement(this.shasQuestions.toString());
			hasFragen.setInt( 1, subprojectId );
			ResultSet rs = hasFragen.executeQuery();
			if (rs.next()) {
				rs.close();
				hasFragen.close();
				return true;
			}
			rs.close();
			hasFragen.close();
			return false;
		} catch( SQLException ex ){
			throw ex;
		} catch (Exception e) {
			Log.exception(e, true);
		}
		return false;
	}

	/**
	 * select the ids of all questions to be moved out of a subproject
	 *
	 * @param from where the question come from
	 *
	 * @return list of question ids
	 */
	public List<Integer> selectMoveFragen(Connection con, int from ) throws SQLException{
		// Bound with the source subproject id; column 1 of each row is taken as a question id.
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			List<Integer> result = new ArrayList<Integer>();
			ps = con.prepareStatement(sselectMoveFragen.toString());
			ps.setInt(1, from);
			rs = ps.executeQuery();
			while (rs.next()) {
				result.add(rs.getInt(1));
			}
			return result;
		} finally {
			if (rs != null) {
				rs.close();
			}
			if (ps != null) {
				ps.close();
			}
		}
	}

	/**
	 * The source's auto notice mails are marked first (1: time, 2: from), then the questions are
	 * moved (1: to, 2: from).
	 */
	public boolean moveQuestions(Connection con, int from, int to) throws SQLException {
		// Both updates run in sequence on the caller's connection, so if the second fails the
		// first stays in place unless the caller rolls back.
		try {
			// delete AutoNoticeMails
			PreparedStatement deleteAutoMail = con.prepareStatement(this.sdeleteAutoMail.toString());
			deleteAutoMail.setLong( 1, System.currentTimeMillis() );
			deleteAutoMail.setInt(2, from );
			deleteAutoMail.executeUpdate();
			deleteAutoMail.close();
			PreparedStatement moveFragen = con.prepareStatement(this.smoveQuestions.toString());
			moveFragen.setInt(1, to );
			moveFragen.setInt(2, from );
			moveFragen.executeUpdate();

			moveFragen.close();
			return true;
		} catch (SQLException ex) {
			throw ex;
		} catch (Exception e) {
			Log.exception(e, true);
		}
		return false;
	}

	/**
	 * delete all mediatrix data related to a subproject
	 *
	 * @param subprojectId subproject from which the question will be deleted
	 *
	 * @return true on success, false otherwise
	 */
	public boolean deleteQuestions(Connection con, int subprojectId) throws SQLException {
		// Answers are marked first, then cases, then questions. The first two steps are keyed by
		// the ids collected here.
		try {
			// select questions and their cases
			PreparedStatement ps = con.prepareStatement(this.sselectQuestions.toString());
			ps.setInt( 1, subprojectId );
			ResultSet rs = ps.executeQuery();
			Vector<Integer> idV = new Vector<Integer>();
			Vector<Integer> vorgangV = new Vector<Integer>();
			while (rs.next()) {
				// Column 1 is read as the question id and column 2 as its case id; the two vectors
				// stay aligned by index.
				int id = rs.getInt(1);
				int vorgang = rs.getInt(2);
				idV.add(new Integer(id));
				vorgangV.add(new Integer(vorgang));
			}
			rs.close();
			ps.close();

			// delete answers
			PreparedStatement deleteAntworten = con.prepareStatement(this.sdeleteAnswers.toString());
			Enumeration<Integer> e = idV.elements();
			while (e.hasMoreElements()) {
				int id = e.nextElement();
				// Each answer update gets its own current time, so the timestamps can differ
				// slightly between rows.
				deleteAntworten.setLong( 1, System.currentTimeMillis() );
				deleteAntworten.setInt(2, id);
				deleteAntworten.executeUpdate();
			}
			deleteAntworten.close();
			PreparedStatement deleteVorgaenge = con.prepareStatement(this.sdeleteCases.toString());
			Enumeration<Integer> e1 = vorgangV.elements();
			while (e1.hasMoreElements()) {
				int vorgang = e1.nextElement();
				deleteVorgaenge.setLong( 1, System.currentTimeMillis() );
				deleteVorgaenge.setInt(2, vorgang);
				deleteVorgaenge.executeUpdate();
			}
			deleteVorgaenge.close();

			PreparedStatement deleteFragen = con.prepareStatement(this.sdeleteQuestions.toString());
			// The final update is keyed by subproject id rather than by the collected question
			// ids.
			deleteFragen.setLong( 1, System.currentTimeMillis() );
			deleteFragen.setInt(2, subprojectId);
			deleteFragen.executeUpdate();
			deleteFragen.close();
			return true;
		} catch (SQLException ex) {
			throw ex;
		} catch (Exception e) {
			Log.exception(e, true);
		}
		return false;
	}

	/**
	 * check if a subproject is blocked
	 *
	 * @param subprojectId subproject to be checked for locks
	 *
	 * @return true if no lock was found, false otherwise
	 */
	public boolean checkQuestions(Connection con, int subprojectId) throws SQLException {
		// Any row returned by the lock query counts as a lock and gives false; no row gives true.
		try {
			PreparedStatement lockps = con.prepareStatement(this.slockQuestions.toString());
			lockps.setInt( 1, subprojectId );
			ResultSet sperrers = lockps.executeQuery();
			if (sperrers.next()) {
				sperrers.close();
				lockps.close();
				return false;
			}
			sperrers.close();
			lockps.close();
			return true;
		} catch( SQLException ex ){
			throw ex;
		} catch (Exception e) {
			Log.exception(e, true);
		}
		// A non-SQL exception is logged and still gives true.
		return true;
	}

	/**
	 * The list must hold exactly three Strings: the name, then two integers as text for parameters
	 * 2 and 3. Anything else gives false, and a parse or cast error is logged and gives false. The
	 * decoded names are compared with exact, case-sensitive equality, so only an exact match
	 * counts, whatever rows the statement returns.
	 */
	public boolean hasSubprojectName(Connection con, List<Object> list) throws SQLException {
		// The three list entries are cast to String, so a non-String entry ends in the generic
		// catch and gives false.
		if (list == null) {
			return false;
		}
		int count = list.size();
		try {
			if (count != 3) {
				return false;
			}
			PreparedStatement hasTeilprojektName = con.prepareStatement(this.shasSubprojectName.toString());
			String name = (String) list.get(0);
			hasTeilprojektName.setString(1, UTFCodec.encode(name));
			hasTeilprojektName.setInt(2, Integer.parseInt((String) list.get(1)));
			hasTeilprojektName.setInt(3, Integer.parseInt((String) list.get(2)));
			ResultSet rs = hasTeilprojektName.executeQuery();
			// The decoded names are collected in a set, and the test is exact membership of the
			// undecoded argument.
			HashSet<String> nameSpace = new HashSet<String>();
			while (rs.next()) {
				nameSpace.add(UTFCodec.decode(rs.getString("name")));
			}
			if (nameSpace.contains(name)) {
				rs.close();
				hasTeilprojektName.close();
				return true;
			}
			rs.close();
			hasTeilprojektName.close();
			return false;
		} catch (SQLException ex) {
			throw ex;
		} catch (Exception e) {
			Log.exception(e, true);
		}
		return false;
	}

	/**
	 * remove the subproject from all responsibilities
	 *
	 * @param subprojectId the subproject to remove
	 *
	 * @return true on success, false otherwise
	 */
	public boolean deleteFromResponsibilitySubproject(Connection con, int subprojectId) throws SQLException {
		// Bound only with the subproject id; the method returns true once the update has run.
		try {
			PreparedStatement deleteFromZustaendigkeit = con.prepareStatement(this.sdeleteFromResponsibility.toString());
			deleteFromZustaendigkeit.setInt( 1, subprojectId);
			deleteFromZustaendigkeit.executeUpdate();
			deleteFromZustaendigkeit.close();
			return true;
		} catch (SQLException ex) {
			throw ex;
		} catch (Exception e) {
			Log.exception(e, true);
		}
		return false;
	}

	/**
	 * Deletes all rows of the subproject and reinserts the entries that getDay returns for days 1
	 * to 10. Each entry's subproject id is set in memory as it goes. Non-SQL exceptions are logged
	 * and give false.
	 */
	public boolean storeWorkingTime( Connection con, Subproject subproject ) throws SQLException{
		// Lock key "storeArbeitZeiten"; all rows are deleted before the loop inserts the current
		// ones.
		synchronized( SyncFactory.getSync().getSyncObject("storeArbeitZeiten", new Object []{con,subproject}) ) {
			try {
				String sql = "delete from arbeitzeiten where teilprojektid=? ";
				PreparedStatement ps = null;
				ps = con.prepareStatement( sql );
				ps.setInt( 1, subproject.getId() );
				ps.executeUpdate();
				ps.close();
				OperationalTime ewz = subproject.getEscalationWeekTimes();
				sql = "insert into arbeitzeiten (teilprojektid, tag, mintime, maxtime) values (?, ?, ?, ?)";
				ps = con.prepareStatement( sql );
				// Days 1 to 10 are read from OperationalTime; entries that getDay does not return
				// for these days are not written.
				for( int i = 1; i <= 10; i++ ){
					List<OperationalTime.EscalationTime> e = ewz.getDay(i);
					for( OperationalTime.EscalationTime escalationTime : e ){
						// The subproject id is written onto each entry before binding, so the
						// in-memory entries match the stored rows.
						escalationTime.setSubprojectId( subproject.getId() );
						ps.setInt( 1, escalationTime.getSubprojectId() );
						ps.setInt( 2, escalationTime.getDay() );
						ps.setLong( 3, escalationTime.getMinTime() );
						ps.setLong( 4, escalationTime.getMaxTime() );
						ps.executeUpdate();
					}
				}
				ps.close();
				return true;
			} catch (SQLException ex) {
				throw ex;
			} catch (Exception ex) {
				Log.exception(ex, true);
				return false;
			}
		}
	}


	/**
	 * load the name of the given subproject Id
	 *
	 * @param con - database connection object
	 * @param id - Id of the subproject
	 *
	 * @return the name of the subproject, empty if not found
	 */
	@Override
	public String getSubprojectName(Connection con,Integer id) throws SQLException  {
		// Reads the name without a geloeschtam filter, so a deleted subproject's name is still
		// returned. No row gives "".
		String name = "";
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = con.prepareStatement("select name from teilprojekt where id = ?");
			ps.setInt(1,id);
			rs = ps.executeQuery();
			if (rs.next()) {
				name = UTFCodec.decode(rs.getString("name"));
			}
		} catch (SQLException ex) {
				throw ex;
		} finally {
			if (rs != null) {
                rs.close();
            }
			if (ps != null) {
                ps.close();
            }
		}
		return name;
	}

	 /**
	 * insert imported Email_Report
	 *
	 * @param con - database connection object
	 * @param emrepdata - EmailReportData Object
	 *
	 * @throws SQLException
	 *
	 * @return true
	 */
	public boolean insertEmailReportsForImport(Connection con, List<Object> emrepdata) throws SQLException {
		// Each element is cast to EmailReportData, so a list with other objects ends in a
		// ClassCastException.
		Iterator iter = emrepdata.iterator();
		String statement = "";
      	while( iter.hasNext() ){
			EmailReportData emrepdatas = (EmailReportData)iter.next();
        	PreparedStatement st = null;
        	boolean first = true;
        	boolean tryAgain = true;
			// A failed insert is retried once after 250 ms; a second failure rethrows the
			// SQLException and stops the import.
			while (tryAgain) {
				try {
					// 23 columns are bound in the order of this column list. The two _sc columns
					// read by createEmailReport are not written.
					statement = "insert into emailreport (teilprojektid, startdatum,eingang,erledigt,erledigt_markiert,beantwortet,wiedervorgelegt_teilprojekt,wiedervorgelegt_mitarbeiter,weitergeleitet_auto,weitergeleitet_teilprojekt,weitergeleitet_adress,externweitergeleitet_frage,externweitergeleitet_antwort,zwischenbescheid,erneutversendet_antwort,rueckantwort,ueberwacht_frage,ueberwacht_antwort,eskaliert_1,eskaliert_2,geloescht,weitergeleitet_kenntnisnahme,neue_frage) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
					st = con.prepareStatement(statement);
					st.setInt(  1, emrepdatas.getSubprojectId());
					st.setLong( 2, emrepdatas.getStartDate());
					st.setInt(  3, emrepdatas.getIncoming());
					st.setInt(  4, emrepdatas.getCompleted());
					st.setInt(  5, emrepdatas.getMarkedCompleted());
					st.setInt(  6, emrepdatas.getAnswered());
					st.setInt(  7, emrepdatas.getRequeuedSubproject());
					st.setInt(  8, emrepdatas.getRequeuedOperator());
					st.setInt(  9, emrepdatas.getAutoForwarded());
					st.setInt(  10, emrepdatas.getForwardedSubproject());
					st.setInt(  11, emrepdatas.getForwardedAddress());
					st.setInt(  12, emrepdatas.getExternalForwardedQuestion());
					st.setInt(  13, emrepdatas.getExternalForwardedAnswer());
					st.setInt(  14, emrepdatas.getIntermediateAnswer());
					st.setInt(  15, emrepdatas.getResentAnswer());
					st.setInt(  16, emrepdatas.getReply());
					st.setInt(  17, emrepdatas.getMonitoredQuestion());
					st.setInt(  18, emrepdatas.getMonitoredAnswer());
					st.setInt(  19, emrepdatas.getEscalated1());
					st.setInt(  20, emrepdatas.getEscalated2());
					st.setInt(  21, emrepdatas.getDeleted());
					st.setInt(  22, emrepdatas.getForwardedInformationOnly());
					st.setInt(  23, emrepdatas.getNewQuestion());
					st.executeUpdate();
					st.close();
					tryAgain = false;
				} catch( SQLException ex ){
					Log.exception(ex, true);
					if( st != null )
						st.close();
					if( first == false) {
						tryAgain = false;
						throw ex;
					}
					first = false;
					// An interrupt during the pause is ignored, and the retry still runs.
					try { Thread.sleep(250); }catch( InterruptedException ignore ){ }
				}
			}
		}
		return true;
	}

	//TODO: cache fuer tproS und tproD laden. Da einzelne Statements
	@Override
	public boolean storeFavoritesForwarding( Connection con, int subprojectSource, int subprojectDestination) throws SQLException {
		// Either id being 0 returns false without touching the table.
		Log.message("TPROS=" + subprojectSource + " TPROD=" + subprojectDestination);
		if( subprojectSource == 0  || subprojectDestination == 0 ) {
			return false;
		}
		PreparedStatement st = null;
		ResultSet rs = null;
		try {
			String statement = "update favorites_forw set used = used + 1 where tpros = ? and tprod = ?";
			st = con.prepareStatement(statement);
			st.setInt(1, subprojectSource);
			st.setInt(2, subprojectDestination);
			int result = st.executeUpdate();
			// The first call for a pair finds no row and inserts used = 1; each later call adds 1,
			// so the third call leaves used = 3.
			if( result == 0 ){
				st.close();
				statement = "insert into favorites_forw (tpros, tprod, used) values(?,?,?)";
				st = con.prepareStatement(statement);
				st.setInt(1, subprojectSource);
				st.setInt(2, subprojectDestination);
				st.setInt(3, 1);
				st.executeUpdate();
			}
		} catch (SQLException ex) {
			throw ex;
		} finally {
			if (rs != null) {
				rs.close();
			}
			if( st != null )
				st.close();
		}
		return true;
	}

	/**
	 * Destinations are appended in row order, so each source's list runs from most to least used.
	 */
	public Map<Integer, List<Integer>> getFavoritesForwarding(Connection con) throws SQLException {
		// Each source gets one list. The map is a HashMap, so the order of the sources is not
		// defined.
		Map<Integer, List<Integer>> favorit_ht = new HashMap<>();
		Statement st = null;
		ResultSet rs = null;
		try {
			st = con.createStatement();
			rs = st.executeQuery("select tpros, tprod from favorites_forw order by used desc");
			while( rs.next() ){
				int tproS = rs.getInt("tpros");
				int tproD = rs.getInt("tprod");
				List<Integer> v = favorit_ht.get(tproS);
				if( v == null ){
					v = new ArrayList<Integer>();
					favorit_ht.put( tproS, v );
				}
				v.add(tproD);
			}
		} catch (SQLException e) {
			throw e;
		} finally {
			if( rs != null )
				rs.close();
			if( st != null )
				st.close();
		}
		return favorit_ht;
	}

    /**
     * The name is bound as it is passed; no row gives null with a debug message.
     */
    @Override
    public Subproject loadByName(Connection con, String subprojectName) throws SQLException{
        try {
            Subproject subproject = null;
            PreparedStatement loadTeilprojekt;
            loadTeilprojekt = con.prepareStatement(sloadSubprojectByName.toString());
            loadTeilprojekt.setString(1, subprojectName);
            ResultSet rs = loadTeilprojekt.executeQuery();
            if (rs.next()) {
                subproject = createSubproject(con, rs);
            } else {
                Log.debug("Kein Teilprojekt zu Name: "+subprojectName);
            }
            // Closing the statement first also closes its result set under JDBC, so the following
            // rs.close has no further effect.
            loadTeilprojekt.close();
            rs.close();
            // initialize and the auto-reply load run only for a found subproject, and the
            // auto-reply load can insert a configuration row.
            if( subproject != null ){
                initialize( con, subproject );
                loadAutoReplyConfiguration(con, subproject);
            }
            return subproject;
        } catch (SQLException ex) {
            throw ex;
        } catch (Exception ex) {
            Log.exception(ex,true);
        }
        return null;
    }

	/**
	 * Folders are attached by subproject id; a subproject with no folders still gets an empty
	 * list.
	 */
	@Override
	public List<SubprojectInfo> loadSubprojectInfo( Connection con, int projectId ) throws SQLException {
		List<SubprojectInfo> result = new ArrayList<SubprojectInfo>();
		PreparedStatement st = con.prepareStatement(sloadSubprojectInfo.toString());
		st.setInt(1, projectId);
		LinkedHashMap<Integer, SubprojectInfo> map = new LinkedHashMap<Integer, SubprojectInfo>();
		HashMap<Integer, List<Folder>> folder = new HashMap<Integer, List<Folder>>();
		HashMap<Integer, Folder> fmap = new HashMap<Integer, Folder>();
		ResultSet rs = st.executeQuery();
		while (rs.next()) {
			SubprojectInfo si = createSubprojectInfo(rs);
			map.put(si.getId(), si);
			folder.put(si.getId(), new ArrayList<Folder>());
		}
		rs.close();
		st.close();

		// Folders of the whole project are read, sorted by parent id, so root folders with
		// parentid 0 come first.
		st = con.prepareStatement("SELECT o.id, o.parentid, o.tpid, o.name FROM ordner o " +
			"INNER JOIN teilprojekt t ON t.id = o.tpid " +
			"WHERE t.projektid = ? ORDER BY parentid, o.name");
		st.setInt(1, projectId);
		rs = st.executeQuery();
		while (rs.next()) {
			Folder ordner = new Folder();
			ordner.setId( rs.getInt("id") );
			ordner.setParentid( rs.getInt("parentid") );
			ordner.setSubprojectId( rs.getInt("tpid") );
			ordner.setName( UTFCodec.decode(rs.getString("name")) );
			fmap.put( ordner.getId(), ordner );
			// A root folder is attached only when its subproject is one of the infos read above.
			if( ordner.getParentid() == 0 && folder.containsKey( ordner.getSubprojectId() ) ){
				folder.get( ordner.getSubprojectId() ).add( ordner );
			} else {
				// A child is attached only when its parent has already been read in this result;
				// otherwise it is dropped.
				if( fmap.containsKey( ordner.getParentid() ) )
					fmap.get( ordner.getParentid() ).getChildren().add( ordner );
			}
		}
		rs.close();
		st.close();
		for( SubprojectInfo si: map.values() ){
			si.setFolder(folder.get(si.getId()));
		}
		result.addAll(map.values());
		return result;
	}


	/**
	 * Column 1 of each row is taken as an operator id, in row order.
	 */
	public List<Integer> getOperatorIdsResponsibleIn(Connection con, int subprojectId) throws SQLException{
        List<Integer> result = new ArrayList<Integer>();
        PreparedStatement st = con.prepareStatement(this.sselectReponsibleIn.toString());
        st.setInt(1, subprojectId);
        ResultSet rs = st.executeQuery();
        while (rs.next()) {
            result.add(rs.getInt(1));
        }
        rs.close();
        st.close();
        return result;
    }

	/**
	 * Covers only subprojects with geloeschtam = 0, mapping each id to its changedat value.
	 */
	@Override
	public Map<Integer, Long> getSubprojectChangeData( Connection con) throws SQLException {
		Map<Integer, Long> result = new HashMap<Integer, Long>();
		Statement st = con.createStatement();
		ResultSet resultSet = st.executeQuery("SELECT id, changedat FROM teilprojekt WHERE geloeschtam =0");
		while (resultSet.next()) {
			int id = resultSet.getInt("id");
			long timestamp = resultSet.getLong("changedat");
			result.put(id, timestamp);
		}
		resultSet.close();
		st.close();
		return result;
	}

	/**
	 * Clears only the current unit's cache; other units keep theirs.
	 */
	static void flushCacheInternal() {
		// Uses the unit name lookup from the cached load, so the flush hits the cache that load
		// fills.
		String unitName = UnitDirectory.getInstance().getUnitInfo().getMXUnitName();
		subProCache.flushUnit(unitName );
	}

	/**
	 * Returns -1 when the id has no row or the row is marked deleted.
	 */
	@Override
	public int getSubprojectRelevance( Connection con, int id ) throws SQLException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = con.prepareStatement("SELECT relevanz FROM teilprojekt WHERE id=? AND geloeschtam =0");
			stmt.setInt(1, id);
			rs = stmt.executeQuery();
			if (!rs.next()) {
				return -1;
			}
			return rs.getInt("relevanz");
		} finally {
			DbUtils.closeQuietly(rs);
			DbUtils.closeQuietly(stmt);
		}
	}

	/**
	 * An empty password is stored as SQL NULL; password must not be null.
	 */
	public void storePassword(Connection con, int subprojectId, String password) throws SQLException {
		PreparedStatement ps = null;
		try {
			ps = con.prepareStatement(this.sstorePassword.toString());
			// An empty string is sent as SQL NULL; any other value is written as given.
			ps.setString(1, password.isEmpty() ? null : password);
			ps.setInt(2, subprojectId);
			ps.executeUpdate();
		} finally {
			DbUtils.close(ps);
		}
	}

	/**
	 * Liefert alle möglichen Subprojekt Ids für den Operator.
	 * @param con Datenbankverbindung
	 * @param operatorId Id des Operators
	 * @return Liste von Ids
	 * @throws SQLException Datenbankfehler
	 */
	public List<Integer> getOperatorSubprojectIds(Connection con, int operatorId) throws SQLException {
		// Column 1 of each row is taken as a subproject id.
		List<Integer> result = new ArrayList<Integer>();
		PreparedStatement st = con.prepareStatement(sgetOperatorSubprojectIds.toString());
		st.setString(1, "operatorrecht");
		st.setInt(2, operatorId);
		ResultSet rs = st.executeQuery();
		while (rs.next()) {
			result.add(rs.getInt(1));
		}
		rs.close();
		st.close();
		return result;
	}

	/**
	 * Liefert alle möglichen Subprojekt Infos für den Operator.
	 * @param con Datenbankverbindung
	 * @param operatorId Id des Operators
	 * @return Liste von Subprojekt Infos
	 * @throws SQLException Datenbankfehler
	 */
	public List<SubprojectInfo> getOperatorSubprojectInfos(Connection con, int operatorId) throws SQLException {
		// Each row is mapped by createSubprojectInfo; no child data is loaded.
		List<SubprojectInfo> result = new ArrayList<SubprojectInfo>();
		PreparedStatement st =null;
		ResultSet rs = null;
		try {
			st = con.prepareStatement(sgetOperatorSubprojectInfos.toString());
			st.setInt(1, operatorId);
			st.setString(2, "operatorrecht");
			rs = st.executeQuery();
			while (rs.next()) {
				result.add(createSubprojectInfo(rs));
			}
			rs.close();
			st.close();
			return result;
		} finally {
			if (rs != null) {
				rs.close();
			}
			if (st != null) {
				st.close();
			}
		}
	}


}
