/*
 * Selects the next question with a preference for cases the requesting operator owns, under
 * routing id 2 and the name KeepOwner. loadNextQuestion serves both getNextQuestion and
 * prefetchQuestion, which differ only in its prefetchMode flag. It tries sources in a fixed order:
 * a count check, top-priority questions, requeued questions, the owned-case query in
 * getQuestionFromOwnedCase, and finally the processing API's classic selection. The first non-null
 * result wins, so a later source is consulted only when every earlier one found nothing.
 */
package de.zalronix.mediatrix.server.routing;

import de.zalronix.base.Global;
import de.zalronix.mediatrix.api.API;
import de.zalronix.mediatrix.api.interfaces.routing.RoutingModel;
import de.zalronix.mediatrix.data.Operator;
import de.zalronix.mediatrix.data.Question;
import de.zalronix.mediatrix.data.Subproject;
import de.zalronix.mediatrix.modules.businessrules.MXRoutingModel;
import de.zalronix.mediatrix.modules.tools.logger.Log;
import de.zalronix.mediatrix.server.connect.Connect;
import de.zalronix.mediatrix.server.connect.NoQuestionsWaitingException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

@MXRoutingModel
public class KeepOwnerRoutingModel implements RoutingModel {

	private static final long serialVersionUID = -1360708857332254241L;
	
	@Override
	public String getName() {
		return "KeepOwner";
	}

	public static int ID = 2;

	public int getRoutingId() {
		return ID;
	}

	@Override
	public Question getNextQuestion(Connection con, int id, Operator miar, String zustaendig, List<Integer> sprachen, List<Integer> doctypen,
			int benachrichtigung_option, int benachrichtigung_kundenid, long benachrichtigung_fragedate, String rolle) throws SQLException {
		return loadNextQuestion(con, id, miar, zustaendig, sprachen, doctypen, benachrichtigung_option, benachrichtigung_kundenid, benachrichtigung_fragedate, rolle, false);
	}

	public Question loadNextQuestion(Connection con, int id, Operator miar, String zustaendig, List<Integer> sprachen, List<Integer> doctypen,
			int benachrichtigung_option, int benachrichtigung_kundenid, long benachrichtigung_fragedate, String rolle, boolean prefetchMode) throws SQLException {

		String sprachenString = null;
		String doctypeString = null;
		int queueCount = 0;
		Question ergebnis = null;

		// Check if conditions result in any open questions
		if (!sprachen.isEmpty()) {
			sprachenString = " frage.sprache IN (" + Connect.listToString(sprachen) + ") AND ";
		}
		if (!doctypen.isEmpty()) {
			doctypeString = " email_typ IN (" + Connect.listToString(doctypen) + ") AND ";
		}

		queueCount = API.getServerAPI().getProcessingAPI().getCount(con, id, zustaendig, sprachenString, doctypeString);
		// A zero count returns null at once and skips every later source, including the classic
		// fallback.
		if (queueCount == 0) {
			return null;
		}

		// Priority Mails
		ergebnis = API.getServerAPI().getProcessingAPI().findTopPriorityQuestion(con, id, miar, sprachen, doctypen, zustaendig, sprachenString, doctypeString, queueCount, prefetchMode);
		if (ergebnis == null) {
			// RequeuedMails
			ergebnis = API.getServerAPI().getProcessingAPI().findRequeuedQuestion(con, benachrichtigung_kundenid, miar, sprachen, doctypen, rolle, zustaendig, sprachenString,
					doctypeString, queueCount, prefetchMode);
		}

		if (ergebnis == null) {
			// Owned cases come after priority and requeued questions, so those two still take
			// precedence over ownership.
			ergebnis = getQuestionFromOwnedCase(con, id, miar, zustaendig, sprachen, doctypen, prefetchMode);
		}

		if (ergebnis == null) {
			return API.getServerAPI().getProcessingAPI().getNextQuestionDefaultClassic(con, id, miar, zustaendig, sprachen, doctypen, benachrichtigung_option, benachrichtigung_kundenid,
					benachrichtigung_fragedate, rolle, prefetchMode);
		}
		return ergebnis;
	}

	private Question getQuestionFromOwnedCase(Connection con, int id, Operator miar, String zustaendig, List<Integer> sprachen, List<Integer> doctypen, boolean prefetchMode)
			throws SQLException {
		// Helper-table mode is on only when the property opmodus.helpertable is exactly 1; the
		// property defaults to 0.
		boolean helpertable = Global.getProperty("opmodus.helpertable", "0").equals("1");

		// Rows are ranked by summe, the sum over joined rows of question age times a weight. For
		// an age of 1000 ms, prozent 50, teilprojekt.prio 2 and frage.prioritaet 1, that is 1000 *
		// (1 + 5 + 0.5 + 1) = 7500. In helper-table mode the operator_selection join filters by
		// operator id and the zustaendig fragment is left out. Otherwise zustaendig is pasted
		// directly before zustaendigkeit.mitarbeiterid, so it must be empty or end in AND.
		// Prefetch mode adds prefetchedby = 0.
		String qry = "SELECT frage.id, "
				+ "SUM((?- email_date) * " + "(1 + (zustaendigkeit.prozent/10.0) + 1.0 / teilprojekt.prio + frage.prioritaet)) as summe "
				+ "FROM frage "
				+
				// Join Table Vorgang
				"INNER JOIN vorgang  ON vorgang.id = frage.vorgangid "
				+
				// Join Table Teilprojekt
				"INNER JOIN teilprojekt  ON teilprojekt.id = frage.teilprojektid "
				+
				// Join Table Zustaendigkeit
				"INNER JOIN zustaendigkeit ON frage.teilprojektid = zustaendigkeit.teilprojektid "
				+
				// Join Table Kunden um Owner ueberpruefen zu koennen
				"INNER JOIN kunde ON vorgang.kundenid = kunde.id "
				+ (helpertable ?
						"INNER JOIN operator_selection ON frage.teilprojektid = operator_selection.tpid " +
								"AND operator_selection.mid = "+ id
				: "")
				+ " WHERE " + (helpertable ? "" : zustaendig) + "" + "zustaendigkeit.mitarbeiterid = ? AND "
				+ "(vorgang.keepowner = ? OR kunde.betreuer = ?) AND " + "frage.gesperrtam = 0 AND " + "frage.geloeschtam = 0 "
				+
				// Set Fragestatus
				" AND " + "( " + "frage.status = 'neu' OR " + "frage.status = 'teilbeantwortet' OR " + "frage.status = 'extern-beantwortet' OR "
				+ "frage.status = 'weitergeleitet' OR " + "(frage.status = 'wiedervorlage' AND frage.wiedervorlagezeit < ? )" + ")" + (prefetchMode ? " AND prefetchedby = 0 " : " ")
				+
				// Rest des Query aufbauen
				"GROUP BY frage.id " + "ORDER BY summe DESC";

		PreparedStatement ps = null;
		ResultSet rs = null;
		Question frg = null;
		Log.message("Suche nach Cases mit Besitzer " + miar.getName());
		try {
			ps = con.prepareStatement(qry);
			// The five placeholders are, in order: the current time for the age term; the operator
			// id for zustaendigkeit, keepowner and betreuer; and the current time again, so that
			// wiedervorlage questions qualify once their resubmission time has passed.
			ps.setLong(1, System.currentTimeMillis());
			ps.setInt(2, miar.getId());
			ps.setInt(3, miar.getId());
			ps.setInt(4, miar.getId());
			ps.setLong(5, System.currentTimeMillis());
			rs = ps.executeQuery();
			// Only the top-ranked row is used; its project id is copied from the loaded subproject
			// onto the question before the question is returned.
			if (rs.next()) {
				frg = API.getServerAPI().getQuestionAPI().load(con, rs.getInt(1), false);
				Subproject tp = API.getServerAPI().getSubprojectAPI().load(con, frg.getSubprojectId());
				frg.setProjectId(tp.getProjectId());
				Log.message("Frage gefunden: " + frg.getSubject());
			} else {
				Log.message("Keine Frage gefunden!");
			}
		} finally {
			if (ps != null) {
				ps.close();
				ps = null;
			}
			if (rs != null) {
				rs.close();
				rs = null;
			}
		}

		return frg;
	}

	@Override
	public Question prefetchQuestion(Connection con, int id, Operator miar, String zustaendig, List<Integer> sprachen, List<Integer> doctypen, int benachrichtigungOption,
			int benachrichtigungKundenid, long benachrichtigungFragedate, String rolle) throws SQLException, NoQuestionsWaitingException {
		return loadNextQuestion(con, id, miar, zustaendig, sprachen, doctypen, benachrichtigungOption, benachrichtigungKundenid, benachrichtigungFragedate, rolle, true);
	}

	public void register() {
		// Do nothing

	}

	public boolean prefetchAllowed() {
		return true;
	}
}
