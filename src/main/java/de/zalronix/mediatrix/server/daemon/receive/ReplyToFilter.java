/*
 * Decides whether an incoming question is a reply to mail the system already knows and, if so,
 * ties it to that earlier thread. matches first looks for a sent answer whose message id equals
 * the last reference of the incoming mail. It then looks for an earlier question by that id, by
 * service-center id, through an auto-reply reference or through an id embedded in the subject. The
 * hit is kept in the fields antwortZuId and frageZuID, so applyResult has to follow matches on the
 * same instance for the same question. The message-id lookups run on the constructor's connection
 * and are limited to the project's subproject ids.
 */
package de.zalronix.mediatrix.server.daemon.receive;

import de.zalronix.base.Global;
import de.zalronix.base.tools.encoder.UTFCodec;
import de.zalronix.mediatrix.api.API;
import de.zalronix.mediatrix.api.interfaces.IFilterEngine;
import de.zalronix.mediatrix.data.Account;
import de.zalronix.mediatrix.data.Answer;
import de.zalronix.mediatrix.data.Case;
import de.zalronix.mediatrix.data.Email;
import de.zalronix.mediatrix.data.Filter;
import de.zalronix.mediatrix.data.Project;
import de.zalronix.mediatrix.data.Question;
import de.zalronix.mediatrix.data.Subproject;
import de.zalronix.mediatrix.modules.tools.logger.Log;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.mail.MessagingException;

import org.apache.log4j.Logger;

public class ReplyToFilter extends Filter
{
	protected transient Logger log = Logger.getLogger("de.zalronix.Filter");
	protected Connection con;
	protected Project projekt;
	/**
	 * Joins each email row with its frage row by email id; findMessageID reads the reserviert and
	 * servicecenter columns from the first matching row.
	 */
	private final String findMesaggeIdEMailText = "SELECT * FROM email, frage "
			+ "WHERE email.messageid=? AND frage.emailid=email.id ";

	/**
	 * Ids of the project's subprojects, fixed at construction and passed to the answer, question
	 * and service-center message-id lookups.
	 */
	private final int[] teilProjektIDs;
	/**
	 * Results of the last matches call, read later by applyResult; frageZuID is only reassigned
	 * when no answer matched, and applyResult checks antwortZuId first.
	 */
	private Answer antwortZuId;
	private Email frageZuID;

	public ReplyToFilter(Project pro, Connection conn)
	{
		con = conn;
		projekt = pro;
		// An empty subproject list yields a zero-length id array.
		List<Subproject> v = projekt.getSubprojects();
		teilProjektIDs = new int[v.size()];
		for(int i = 0; i < teilProjektIDs.length; i++)
			teilProjektIDs[i] = v.get(i).getId();
	}

	/**
	 * Returns true on the first hit, with answers tried before questions; any exception from the
	 * lookups is logged and treated as no match.
	 */
	public boolean matches(Question question, Account konto)
	{
		try
		{
			antwortZuId = findAntwortZuID(question);
			if(antwortZuId != null)
			{
				log.info("ReplyToFilter: matched findAntwortZuId");
				return true;
			}
			frageZuID = findFrageZurID(question, question.getFrom(), konto, true);
			if(frageZuID != null)
			{
				log.info("ReplyToFilter: matched findFrageZuId");
				return true;
			}
		}
		catch(Exception e)
		{
			Log.exception(e);
		}
		log.info("ReplyToFilter: no match");
		return false;
	}

	public boolean isAssigning()
	{
		return true;
	}

	public String getName()
	{
		return "__REPLY_TO_EMAIL__";
	}

	public void applyResult(Question frage, IFilterEngine engine)
	{
		try
		{

			// Copies routing from the question the matched answer replied to: its subproject
			// becomes both the current and the incoming subproject, its priority is taken over,
			// and the new question joins the same case.
			if(antwortZuId != null)
			{
				Question ausgangsFrage = API.getServerAPI().getQuestionAPI().load(con,
						antwortZuId.getQuestionId(), false);
				Case ausgangsVorgang = API.getServerAPI().getCaseAPI().load(con, ausgangsFrage.getCaseId());
				frage.setSubprojectId(ausgangsFrage.getSubprojectId());
				frage.setIncomingSubproject(ausgangsFrage.getSubprojectId());
				frage.setPriority(ausgangsFrage.getPriority());
				frage.setCaseId(ausgangsVorgang.getId());

			}
			else if(frageZuID != null)
			{
			}
		}
		catch(Exception e)
		{
			Log.exception(e);
		}

	}

	/**
	 * Takes the last entry from getReferencesFromMessage, which is the In-Reply-To id when
	 * present, and wraps it in angle brackets if it lacks a leading '<'. It then looks up a sent
	 * answer with that message id, returning null when there are no references or no answer
	 * matches.
	 */
	private Answer findAntwortZuID(Question msg) throws MessagingException, SQLException
	{
		Log.debug("findAntwortZuID(Message msg) Start");
		Answer antwortZurId = null;
		String currentref = "";
		Vector vrefs = getReferencesFromMessage(msg);
		if(vrefs.size() > 0)
		{
			String msgid = (String)vrefs.lastElement();
			if(msgid.length() > 0 && msgid.charAt(0) == '<')
			{
				currentref = msgid;
			}
			else
			{
				// Example: abc@host becomes <abc@host>.
				currentref = '<' + msgid + '>';
			}
			antwortZurId = API.getServerAPI().getAnswerAPI().searchMsgId(con, currentref, false, teilProjektIDs);
			if(antwortZurId != null)
			{
				Log.debug("findAntwortZuID(Message msg) return");
				return antwortZurId;
			}
		}
		Log.debug("findAntwortZuID(Message msg) end");
		return null;
	}

	/**
	 * Returns true when the id belongs to a stored email whose reserviert and servicecenter flags
	 * are both other than 1, and false when either is 1. Failing that, it returns true when an
	 * auto-reply row with autoflag 1 has the id, and then adds autoantwort to set. SQL errors are
	 * logged and yield false.
	 */
	private boolean findMessageID(String messageID, HashSet set)
	{
		Log.debug("findMessageID(String messageID) Start");
		PreparedStatement st = null;
		ResultSet rs = null;
		try
		{
			st = con.prepareStatement(this.findMesaggeIdEMailText);
			st.setString(1, UTFCodec.encode(messageID));
			rs = st.executeQuery();
			if(rs.next())
			{
				if(rs.getInt("reserviert") == 1 || rs.getInt("servicecenter") == 1)
				{
					rs.close();
					Log.debug("findMessageID(String messageID) retrun 3");
					return false;
				}
				else
				{
					rs.close();
					
					Log.debug("findMessageID(String messageID) retrun 5");
					return true;
				}
			}
			// The first statement is closed here because st is reassigned next and the finally
			// block only closes the latest one.
			rs.close();
			st.close();
			st = con.prepareStatement(ReplyToFilter.findMesaggeIdAutoText);
			st.setString(1, UTFCodec.encode(messageID));
			rs = st.executeQuery();
			if(rs.next())
			{

				rs.close();
				
				Log.debug("findMessageID(String messageID) retrun 1");
				set.add("autoantwort");
				return true;
			}

			rs.close();
			
			Log.debug("findMessageID(String messageID) retrun 2");
			return false;
		}
		catch(SQLException ex)
		{
			Log.exception(ex, true);
			Log.message("findMessageID(String messageID) Exception");
			return false;
		}
		finally
		{
			// Runs on every path, including the early returns that only closed the result set.
			try
			{
				if(rs != null)
					rs.close();
			}
			catch(SQLException ignore)
			{
			}
			try
			{
				if(st != null)
					st.close();
			}
			catch(SQLException ignore)
			{
			}
		}

	}

	/**
	 * Reads only References headers, not In-Reply-To, and splits them on spaces with
	 * StringTokenizer, so empty tokens never appear. It then asks the auto-reply store whether the
	 * last token, bracketed if needed, is a known auto-reply message id, returning false when the
	 * header is absent or nothing matches.
	 */
	private boolean findMessageIDAutoReply(Email msg, String email) throws MessagingException, SQLException
	{
		Log.debug("findMessageIDAutoReply(Message msg, String email) Start");

		String[] Refs = msg.getAllHeader("References");
		Vector vrefs = new Vector();
		if(Refs == null)
		{
			Log.debug("findMessageIDAutoReply(Message msg, String email) return 1");
			return false;
		}
		int RefsLauf = 0;
		while(RefsLauf < Refs.length)
		{
			StringTokenizer st = new StringTokenizer(Refs[RefsLauf], " ");
			while(st.hasMoreTokens())
			{
				String s = st.nextToken();
				vrefs.add(s);
			}
			RefsLauf++;
		}
		if(vrefs.size() > 0)
		{
			String msgid = (String)vrefs.lastElement();
			String currentref = null;
			if(msgid.length() > 0 && msgid.charAt(0) == '<')
			{
				currentref = msgid;
			}
			else
			{
				currentref = '<' + msgid + '>';
			}
			if(API.getServerAPI().getAutoReplyAPI().check(con, currentref))
			{
				Log.debug("findMessageIDAutoReply(Message msg, String email) return 2");
				return true;
			}
		}
		Log.debug("findMessageIDAutoReply(Message msg, String email) End");
		return false;
	}

	/**
	 * Collects reference ids in header order: every non-blank space-separated token of each
	 * References line, then the first In-Reply-To value if it is not blank. Example: References
	 * <a@x> <b@x> plus In-Reply-To <c@x> give [<a@x>, <b@x>, <c@x>].
	 */
	private Vector getReferencesFromMessage(Email msg) throws MessagingException
	{
		Vector v = new Vector();
		String[] refLines = msg.getAllHeader("References");
		if(refLines != null)
		{
			for(int i = 0; i < refLines.length; i++)
			{
				String[] parts = refLines[i].split(" ");
				for(int j = 0; j < parts.length; j++)
				{
					if(parts[j].trim().length() > 0)
					{
						v.add(parts[j]);
					}
				}
			}
		}
		refLines = msg.getAllHeader("In-Reply-To");
		if(refLines != null && refLines.length > 0 && refLines[0].trim().length() > 0)
		{
			v.add(refLines[0]);
		}
		return v;
	}

	/**
	 * Tries lookups in order and stops at the first hit. The first is a question found by last
	 * reference id and sender, scoped by project id when extreply.ignorekonto is 1 and by account
	 * name otherwise. The second is a service-center question with that id. The auto-reply and
	 * subject-id fallbacks run only when externWL is true.
	 */
	private Email findFrageZurID(Email msg, String email, Account konto, boolean externWL)
			throws MessagingException, SQLException
	{
		Log.debug("findFrageZurID(Message msg, String email, String kontoname) Start");
		Email frageZurId = null;

		String currentref = "";
		Vector vrefs = getReferencesFromMessage(msg);
		if(vrefs.size() > 0)
		{
			String msgid = (String)vrefs.lastElement();
			if(msgid.length() <= 0 || msgid.charAt(0) != '<')
			{
				msgid = '<' + msgid + '>';
			}
			if(Global.getProperty("extreply.ignorekonto", "0").equals("1"))
			{
				frageZurId = API.getServerAPI().getQuestionAPI().getMsgId(con, msgid,
						msg.getFrom(), projekt.getId(), externWL, teilProjektIDs);
			}
			else
			{
				frageZurId = API.getServerAPI().getQuestionAPI().getMsgId(con, msgid,
						msg.getFrom(), konto.getName(), externWL, teilProjektIDs);
			}
			if(frageZurId == null)
			{
				frageZurId = API.getServerAPI().getQuestionAPI().getServiceCenterMsgId(con,
						msgid, msg.getFrom(), teilProjektIDs);
			}
		}
		Log.debug("findFrageZurID(Message msg, String email, String kontoname) End");

		if(frageZurId == null && externWL)
		{
			// A reference to a known auto-reply triggers one repeat with externWL false, which
			// cannot recurse further; on a hit the subject marker is stripped.
			if(findMessageIDAutoReply(msg, msg.getFrom()))
			{
				frageZurId = findFrageZurID(msg, null, konto, false);
				if(frageZurId != null)
				{
					if(findFromSubject(msg.getSubject()) != null)
						cutSubjectID(msg);
				}
			}
			// Subject fallback: the question whose id sits in the subject marker is accepted only
			// if it has the same account name or, with extreply.ignorekonto set to 1, the same
			// project.
			if(frageZurId == null && findFromSubject(msg.getSubject()) != null)
			{
				String subjektId = findFromSubject(msg.getSubject());
				try
				{
					// Throws, and the fallback is skipped, when the marker holds no digits, as in
					// <.:|EmailID=>, or a number too large for int.
					int id = Integer.parseInt(subjektId);
					Question tempFr = API.getServerAPI().getQuestionAPI().load(con, id, false);
					if(tempFr != null
							&& (konto.getAccountName().equals(tempFr.getAccountName()) ||
									(Global.getProperty("extreply.ignorekonto", "0").equals("1") && konto
									.getProjectId() == tempFr.getProjectId())))
					{
						frageZurId = tempFr;
						cutSubjectID(msg);
					}
				}
				catch(NumberFormatException ex)
				{
				}
			}

		}
		return frageZurId;
	}



	/**
	 * Removes the last <.:|EmailID=...> marker including its closing '>' and writes the subject
	 * back to the email. Callers only invoke this after findFromSubject found a marker, so the
	 * subject is not null. Example: Re: Hi <.:|EmailID=42> becomes Re: Hi with its trailing space
	 * kept.
	 */
	private void cutSubjectID(Email myEmail)
	{
		Log.debug("cutSubjectID(Email myEmail) Start");

		String subject = myEmail.getSubject();
		int anfang = subject.lastIndexOf("<.:|EmailID=");
		if(anfang >= 0)
		{
			int ende = subject.indexOf(">", anfang);
			if(ende >= 0)
			{
				StringBuffer buffer = new StringBuffer();
				buffer.append(subject.substring(0, anfang));
				buffer.append(subject.substring(ende + 1));
				myEmail.setSubject(buffer.toString());
			}
		}
		Log.debug("cutSubjectID(Email myEmail) End");
	}

	/**
	 * Finds the last <.:|EmailID= marker and the first '>' after it, then walks backwards from
	 * that '>' collecting digits until it reaches '='. Example: Re: Hi <.:|EmailID=4711> collects
	 * 1, 1, 7, 4 and reverses them to 4711. A non-digit before '=' gives null, and an empty marker
	 * gives an empty string.
	 */
	private String findFromSubject(String subject)
	{
		Log.debug("findFromSubject(String subject) Start");
		String result = null;
		if(subject == null)
		{
			Log.debug("findFromSubject(String subject) return");
			return result;
		}
		int anfang = subject.lastIndexOf("<.:|EmailID=");
		if(anfang < 0)
		{
			Log.debug("findFromSubject(String subject) return");
			return result;
		}
		StringBuffer reversID = new StringBuffer();
		int ende = subject.indexOf(">", anfang);
		if(ende > 0)
		{
			for(int i = ende - 1; i >= 0; i--)
			{
				char ch = subject.charAt(i);
				if(ch == '=')
				{
					result = reversID.reverse().toString();
					break;
				}
				else if(!Character.isDigit(ch))
				{
					break;
				}
				else
				{
					reversID.append(ch);
				}
			}
		}

		Log.debug("findFromSubject(String subject) End");
		return result;
	}

	private static final String findMesaggeIdAutoText = "SELECT * FROM autoreply WHERE "
			+ "msgid = ? and autoflag = 1";

}
