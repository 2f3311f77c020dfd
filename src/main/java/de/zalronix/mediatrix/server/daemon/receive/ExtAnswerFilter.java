/*
 * Recognises an incoming mail as an external reply to an earlier question and, when applied,
 * closes the original question and records the reply as answers. matches looks up the original
 * question and keeps it in the orginFrage field, which applyResult then reads, so both must run in
 * that order on the same instance. All database writes go through the server API on the connection
 * given at construction.
 */
package de.zalronix.mediatrix.server.daemon.receive;

import de.zalronix.mediatrix.api.API;
import de.zalronix.mediatrix.api.factories.MediatrixServerAPI;
import de.zalronix.mediatrix.api.interfaces.IFilterEngine;
import de.zalronix.mediatrix.data.Account;
import de.zalronix.mediatrix.data.Answer;
import de.zalronix.mediatrix.data.Attachment;
import de.zalronix.mediatrix.data.Email;
import de.zalronix.mediatrix.data.Filter;
import de.zalronix.mediatrix.data.Project;
import de.zalronix.mediatrix.data.Question;
import de.zalronix.mediatrix.modules.events.AQMessage;
import de.zalronix.mediatrix.modules.tools.logger.Log;

import java.sql.Connection;
import java.util.List;

public class ExtAnswerFilter extends Filter {

	private final Project projekt;
	private final Connection con;

	/**
	 * OrginFrage kann null sein
	 */
	protected Question orginFrage;

	public ExtAnswerFilter(Project pro, Connection conn) {
		this.projekt = pro;
		this.con = conn;
	}

	@Override
	public boolean matches(Question frage, Account konto) {
		// The lookup result is kept for applyResult; a null result makes the filter not match.
		orginFrage = findOrginFrageZuId(frage, konto);
		return (orginFrage != null);
	}

	private Question findOrginFrageZuId(Email frage, Account konto) {
		return null;
	}

	@Override
	public boolean isAssigning() {
		return true;
	}

	public void applyResult(Question frage, IFilterEngine engine) {
		Question frageZuID = (orginFrage != null) ? orginFrage : new Question();

		try {
			// Only a reply whose sender differs from the original question's sender is handled as
			// an external answer; inside this branch frageZuID is the original question itself.
			if (orginFrage != null &&
					!frage.getFrom().equals(orginFrage.getFrom()))
			{
				long now = System.currentTimeMillis();

				// Antwortmail eingetroffen, dann als erledigt setzen
				frage.setStatus("erledigt");
				// nun das Teilprojekt als ID uebernehmen
				frage.setSubprojectId(orginFrage.getSubprojectId());

				// The returned time is forwarded to the lock API only when it is positive.
				long externeZeit = API.getServerAPI().getQuestionAPI().setExternalTime(con, orginFrage.getId(), now);	
				if (externeZeit > 0) {
					API.getServerAPI().getLockAPI().setSubprojectExternalTime(con, orginFrage.getId(), externeZeit, orginFrage.getType());
				}

				// The tracking tag is stripped before the original is stored below, so the stored
				// subject no longer carries it.
				cutSubjectID(orginFrage);

				orginFrage.setStatus("extern-beantwortet");

				MediatrixServerAPI.getServerAPI().getEmailReport().reply(con, orginFrage.getSubprojectId());
				API.getServerAPI().getQuestionAPI().store(con, orginFrage, true, now);
				API.getServerAPI().getQuestionAPI().setEscalationStart(con, orginFrage.getId(), now);

				// erledigte Antwort speichern
				Answer newAntwort = new Answer();
				newAntwort.copy(frage);
				newAntwort.setQuestionId(orginFrage.getId());
				// The answer is addressed to the original question's return path when that has
				// non-blank text, otherwise to its sender.
				if (frageZuID.getReturnPath().trim().length() > 0)
				{
					newAntwort.setTo(frageZuID.getReturnPath());
				}
				else
				{
					newAntwort.setTo(frageZuID.getFrom());
				}
				newAntwort.setReturnPath(newAntwort.getFrom());
				cutSubjectID(newAntwort);
				// The completed answer is stored with its attachments only when the question's
				// getOrginal value is nonzero.
				if (frageZuID.getOrginal() != 0) {
					newAntwort.setStatus("erledigt");
					API.getServerAPI().getAnswerAPI().store(con, newAntwort); //Original Antwort
					API.getServerAPI().getAnswerAPI().storeAttachments(con, newAntwort);
				}
				// A second copy marked fragment is stored with its id, email id and attachment ids
				// set to 0 and CC and BCC cleared, with the reply's sender and headers appended to
				// its comment.
				Answer secondAntwort = new Answer();
				secondAntwort.copy(newAntwort);
				secondAntwort.setStatus("fragment");
				secondAntwort.setQuestionId(orginFrage.getId());
				secondAntwort.setEmailId(0);
				secondAntwort.setId(0);
				secondAntwort.setCC("");
				secondAntwort.setBCC("");
				StringBuffer anmerkungbuffer = new StringBuffer(secondAntwort.getComment());
				anmerkungbuffer.append("\n\n");
				anmerkungbuffer.append(frage.getFrom());
				anmerkungbuffer.append("\n\n");
				anmerkungbuffer.append( frage.getHeaders());
				secondAntwort.setComment(anmerkungbuffer.toString());
				List<Attachment> attachmentList = secondAntwort.getAttachments();
				for ( Attachment attachment : attachmentList)
				{
					attachment.setId(0);
					attachment.setEmailId(0);
				}
				API.getServerAPI().getAnswerAPI().store(con, secondAntwort);
				API.getServerAPI().getAnswerAPI().storeAttachments(con, secondAntwort);

				new AQMessage().questionAnsweredFromExService(orginFrage.getProjectId(), orginFrage.getId() , orginFrage.getFrom());
			}
			// When no original was found, frageZuID is a fresh Question, so this check then
			// depends on that object's getOrginal value.
			if (frageZuID.getOrginal() != 0) {
				frageZuID.setStatus("erledigt");
				cutSubjectID(frageZuID);
				API.getServerAPI().getQuestionAPI().store(con, frageZuID, true);
			}


		} catch (Exception e) {
			// Any failure is only logged, and writes already made above are not undone here.
			Log.exception(e);
		}

	}

	private void cutSubjectID(Email myEmail) {

		Log.debug("cutSubjectID(Email myEmail) Start");

		String subject = myEmail.getSubject();

		// Removes the last "<.:|EmailID=" tag through the next ">", so "Re: Hi <.:|EmailID=42> x"
		// becomes "Re: Hi  x"; a tag without a closing ">" leaves the subject unchanged.
		int first = subject.lastIndexOf("<.:|EmailID=");
		if (first >= 0) {
			int last = subject.indexOf(">", first);
			if (last >= 0) {
				StringBuffer buffer = new StringBuffer();
				buffer.append(subject.substring(0, first));
				buffer.append(subject.substring(last + 1));
				myEmail.setSubject(buffer.toString());
			}
		}
		
		Log.debug("cutSubjectID(Email myEmail) End");

	}
}
