package de.zalronix.mediatrix.server.demon;

import de.zalronix.base.Global;
import de.zalronix.base.tools.encoder.UTFCodec;
import de.zalronix.mediatrix.api.API;
import de.zalronix.mediatrix.api.factories.DemonMessageFactory;
import de.zalronix.mediatrix.api.interfaces.IEmail;
import de.zalronix.mediatrix.api.interfaces.businessrules.server.IServerEmailDemon;
import de.zalronix.mediatrix.api.interfaces.businessrules.server.IServerMultiChannel;
import de.zalronix.mediatrix.api.interfaces.demon.IDemonMessage;
import de.zalronix.mediatrix.api.interfaces.demon.input.IInputChannel;
import de.zalronix.mediatrix.api.interfaces.demon.input.IInputProcessor;
import de.zalronix.mediatrix.data.Account;
import de.zalronix.mediatrix.data.Answer;
import de.zalronix.mediatrix.data.Customer;
import de.zalronix.mediatrix.data.Email;
import de.zalronix.mediatrix.data.Project;
import de.zalronix.mediatrix.data.Question;
import de.zalronix.mediatrix.data.Subproject;
import de.zalronix.mediatrix.data.rule.Rule;
import de.zalronix.mediatrix.modules.businessrules.tools.RuleHelper;
import de.zalronix.mediatrix.modules.businessrules.tools.ServerRuleInvoker;
import de.zalronix.mediatrix.modules.language.LanguageDetector;
import de.zalronix.mediatrix.modules.tools.logger.Log;
import de.zalronix.utils.HTMLDetection;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.mail.Address;
import javax.mail.Header;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeUtility;
import javax.mail.internet.ParseException;

import org.apache.commons.dbutils.DbUtils;

public class ReceiveThread extends Thread implements EmailDemonThread, IInputProcessor {

	/**
	 * Read once when the thread is created, so later property changes have no effect on it.
	 */
	private final boolean IGNORE_MESSAGEID = Global.isIgnoreMessageID();

	private final EmailDemon parent;

	private final Account account;

	private final Project project;

	/**
	 * Passed unchanged to every question and answer lookup as the subproject filter.
	 */
	private int[] teilProjektIDs = {0};

	protected Connection con;

	protected Vector<IInputChannel> inputChannels = new Vector<>();

	private final IDemonMessage demonMessageObject;

	private String logmsgid = "";

    private void createDemonMessageObject(String key, Question frage,
	    String teilprojectName, String info,
	    String error) {
	IDemonMessage dmo = DemonMessageFactory.getDemonMessage(1,frage,project.getId());
	// The status combines key, email ID, "_", question ID and the current millis. Key "k", email 5
	// and question 7 give "k5_7" followed by the millis.
	dmo.setDmoStatus(key + frage.getEmailId() + "_" + frage.getId() + System.currentTimeMillis());
	dmo.setEmailStatus(frage.getStatus());
	dmo.setSubprojectId(frage.getSubprojectId());
	dmo.setProjectName(project.getName());
	dmo.setSubprojectName(teilprojectName);
	// Only non-blank info is added. The error text is always appended.
	if (info.trim().length() > 0) dmo.addInfo(info);
	dmo.appendErrorMessage(error);
	parent.addErrorListe(dmo);
    }

    /**
     * Returns false only when the rule explicitly answers false. Any error while looking up or
     * calling the rule allows the send.
     */
    private boolean preExternalSend(Subproject subproject, Question frage, Customer kunde) {
	try {
	    Rule rule2call = API.getServerAPI().getRuleAPI().getActiveRule(
		    con,
		    account.getProjectId(),
		    RuleHelper.getLongName(IServerEmailDemon.class));

	    try {
		// aufruf der eigentlichen Regel
		HashMap externalparam = ServerRuleInvoker.ServerEmailDemon_preExternalSend(rule2call, con,frage,kunde,subproject,null);
		// With no rule result or no "action" key, sending goes ahead. A non-Boolean action throws,
		// is caught below, and also yields true.
		if (externalparam == null || externalparam.isEmpty() || externalparam.get("action") == null) {

		    return true;
		} else {
		    // versuche action aus der regel zu lesen
		    return ((Boolean)externalparam.get("action")).booleanValue();
		}
	    } catch (Throwable ex1) {
		Log.exceptionThrowable(ex1);
		// default action
		return true;
	    }
	} catch (Exception ex) {
	    // beim Aufruf selbst ist ein Fehler aufgetreten
	    Log.exception(ex, true);
	    // default
	    return true;
	}
    }

    /**
     * Failures of the rule are logged only and never stop processing.
     */
    private void postExternalSend(Subproject subproject, Question frage, Customer kunde) {
	try {
	    Rule rule2call = API.getServerAPI().getRuleAPI().getActiveRule(
		    con,
		    account.getProjectId(),
		    RuleHelper.getLongName(IServerEmailDemon.class));

	    try {
		// aufruf der eigentlichen Regel
		ServerRuleInvoker.ServerEmailDemon_postExternalSend(rule2call, con,frage,kunde, subproject, null);
	    } catch (Throwable ex1) {
		Log.exceptionThrowable(ex1);
	    }
	} catch (Exception ex) {
	    // beim Aufruf selbst ist ein Fehler aufgetreten
	    Log.exception(ex, true);
	}
    }

    /**
     * Each header becomes "Name: value" ending in CRLF. On a MessagingException the headers
     * collected so far are returned.
     */
    private String getAllHeaders(Message msg) {
	Log.debug("getAllHeaders START");
	Log.debug("Header geladen");
		StringBuffer buffer = new StringBuffer();
		try {
			Enumeration enumerate = msg.getAllHeaders();
			while (enumerate.hasMoreElements()) {

				Object item =  enumerate.nextElement();
				if (item instanceof Header) {
		    		buffer.append(((Header)item).getName());
		    		buffer.append(": ");
		    		buffer.append(((Header)item).getValue());
		    		buffer.append("\r\n");
		   		}
		 	}
		} catch (MessagingException ex) {
			Log.exception(ex,true);
		}
	Log.debug("getAllHeaders END");
	return buffer.toString();
    }

    private Question findFrageZurID(Message msg, String email, String kontoname,boolean externWL) throws MessagingException, SQLException {
	Log.debug("findFrageZurID(Message msg, String email, String kontoname) Start");

	Question frageZurId = null;
	Vector<String> vrefs = getReferencesFromMessage(msg);

	// es wurde zumindest ein Message-Id conform string in
	// einem References-Header in der mail gefunden
	if (vrefs.size() > 0) {
	    // es wurde eine Referenz gefunden
	    String msgid = (String) vrefs.lastElement();
	    // msgid soll mit <...> verglichen werden
	    if (msgid.length() <= 0 || msgid.charAt(0) != '<') {
		// Stored message IDs include the angle brackets, so a bare ID is wrapped before lookup.
		msgid = '<' + msgid + '>';
	    }
	    // With extreply.ignorekonto=1 the question is searched by project instead of account name.
	    if (Global.getProperty("extreply.ignorekonto","0").equals("1")) {
		frageZurId = API.getServerAPI().getQuestionAPI().getMsgId(con,msgid,email,account.getProjectId(), externWL,teilProjektIDs);
		Log.debug("##> References "+msgid+": "+frageZurId);
	    } else {
		frageZurId = API.getServerAPI().getQuestionAPI().getMsgId(con,msgid,email,kontoname, externWL,teilProjektIDs);
		Log.debug("##> References "+msgid+": "+frageZurId);
	    }
	    // The service center lookup is only a fallback when no question matched.
	    if (frageZurId == null) {
		frageZurId = API.getServerAPI().getQuestionAPI().getServiceCenterMsgId(con,msgid, email,teilProjektIDs);
	    } else {
		// bei extreply.fromidonly gilt die Frage nur, wenn der Betreff die <.:|EmailID=...> enthaelt
		if (msg.getSubject() != null && (msg.getSubject().lastIndexOf("<.:|EmailID=") == -1) && (Global.getProperty("extreply.fromidonly","0")).equals("1")) {
		    Log.debug("##> Hat Frage zur Message-ID aber keine <.:EmailID>: "+msg.getSubject());
		    frageZurId = null;
		}
	    }
	}
	Log.debug("findFrageZurID(Message msg, String email, String kontoname) End");
	return frageZurId;
    }

    private boolean findMessageIDAutoReply(String[] referencesLine,String email ) throws MessagingException, SQLException{
		Log.debug("findMessageIDAutoReply(Message msg, String email) Start");

		Vector<String>vrefs = new Vector<String>();
		// Without a References header there is nothing to check, so the mail is not treated as an
		// auto-reply.
		if (referencesLine == null) {
		    Log.debug("findMessageIDAutoReply(Message msg, String email) return 1");
		    return false;
		}
		for (int refsLauf = 0; refsLauf < referencesLine.length; refsLauf++) {
		    // Every space-separated token from every References line is collected, but only the
		    // last one is checked.
		    StringTokenizer st = new StringTokenizer(referencesLine[refsLauf], " ");
		    while (st.hasMoreTokens()) {
		        vrefs.add(st.nextToken());
		    }
		}

		// die letzte MessageId aus den References als Autoantwort pruefen
		if (vrefs.size() > 0) {
			String msgid = (String)vrefs.lastElement();
			String currentref = null;
			if (msgid.length() > 0 && msgid.charAt(0) == '<') {
				currentref = msgid;
			} else {
				currentref = '<'+msgid+'>';
		    }
			// Only the last reference is checked against the auto-reply records.
			if (API.getServerAPI().getAutoReplyAPI().check(con, currentref)) {
			    Log.debug("findMessageIDAutoReply(Message msg, String email) return 2");
			    return true;
			}
		}
		Log.debug("findMessageIDAutoReply(Message msg, String email) End");
		return false;
    }


    private Answer findAntwortZuID(Message msg) throws MessagingException, SQLException {
	Log.debug("findAntwortZuID(Message msg) Start");

	Answer antwortZurId = null;
	Vector<String>vrefs = getReferencesFromMessage(msg);

	// Antwort zur letzten referenzierten MessageId suchen
	if (vrefs.size() > 0) {
	    String currentref = "";
	    String msgid = (String)vrefs.lastElement();
    	if (msgid.length() > 0 && msgid.charAt(0) == '<') {
    		currentref = msgid;
    	}else{
    		currentref = '<'+msgid+'>';
    	}
	    // Only the last referenced ID is used to find an answer.
	    antwortZurId = API.getServerAPI().getAnswerAPI().searchMsgId(con,currentref,false,teilProjektIDs);
	    if (antwortZurId != null) {
	        Log.debug("findAntwortZuID(Message msg) return");
	        return antwortZurId;
	    }
	}
	Log.debug("findAntwortZuID(Message msg) end");
	return null;
    }

    private Vector<String> getReferencesFromMessage(Message msg) throws MessagingException {
	Vector<String> v = new Vector<String>();

	String[] refLines = msg.getHeader("References");
	if (refLines != null) {
	    for (int i = 0;i < refLines.length;i++) {
		// Only single spaces separate IDs, and empty pieces from repeated spaces are skipped.
		String[] parts = refLines[i].split(" ");
		for (int j = 0;j < parts.length;j++) {
		    if (parts[j].trim().length() > 0)
		    v.add(parts[j]);
		}
	    }
	}
	// Hack um auch msgids zu uebernehmen die im In-Reply-To header stehen, aber
	// nicht im References Header
	refLines = msg.getHeader("In-Reply-To");
	// Only the first In-Reply-To line is taken. It is appended last, so it becomes the lastElement
	// that every lookup uses, ahead of the References entries.
	if (refLines != null && refLines.length > 0 && refLines[0].trim().length() > 0) {
	    v.add(refLines[0]);
	}
	return v;
    }

    private boolean findMessageID(String messageID, HashSet<String> set) {
	Log.debug("findMessageID(String messageID) Start");

	PreparedStatement st = null;
	ResultSet rs = null;
	try {
	    // erst nach vorhandener messageId in der Frage suchen
		String sql = "SELECT frage.reserviert, servicecenter FROM email, frage WHERE email.messageid=? AND frage.emailid=email.id AND frage.orgin=0 ";
		if (Global.getProperty("ignoremessageid", "off").equals("1") || Global.getProperty("ignoremessageid", "off").equals("0") ) {
			Log.logwarn("values 1 or 0 for ignoremessageid are deprecated");
		}
		if (Global.getProperty("ignoremessageid", "off").equals("projekt") || Global.getProperty("ignoremessageid", "off").equals("project")) {
			sql = sql + " AND frage.teilprojektid IN (SELECT teilprojekt.id FROM teilprojekt WHERE teilprojekt.projektid = ?) ";
		}
			
	    st =con.prepareStatement(sql);
		st.setString(1, UTFCodec.encode(messageID));
		// The second parameter exists only when the project filter was appended above, so both
		// checks must stay identical.
		if (Global.getProperty("ignoremessageid", "off").equals("projekt") || Global.getProperty("ignoremessageid", "off").equals("project")){
			st.setInt(2, project.getId());
		}
		rs = st.executeQuery();
	    if (!rs.next()) {
		// keine entsprechende emailid gefunden, also schauen, ob eine autoantwort
		// vorliegt
		rs.close();
		st.close();
		// With no matching question, a message ID recorded as an auto-reply still counts as found
		// and is marked in the set.
		st = con.prepareStatement("SELECT msgid FROM autoreply WHERE msgid = ? and autoflag = 1");
		st.setString(1,UTFCodec.encode(messageID));
		rs = st.executeQuery();
		if (rs.next()) {
		    rs.close();
		    Log.debug("findMessageID(String messageID) return 1");
		    set.add("autoantwort");
		    return true;
		} else {
		    rs.close();
		    Log.debug("findMessageID(String messageID) return 2");
		    return false;
		}
	    } else {
		// Only the first matching row decides the result.
		if (rs.getInt("reserviert") == 1 || rs.getInt("servicecenter") == 1) {
		    rs.close();
		    Log.debug("findMessageID(String messageID) return 3");
		    return false;
		} else {
		    rs.close();
		    Log.debug("findMessageID(String messageID) return 5");
		    if (IGNORE_MESSAGEID) {
			Log.message(logmsgid+"IGNORE_MESSAGEID "+messageID);
			// With IGNORE_MESSAGEID the duplicate is only marked in the set, so the caller drops
			// the mail instead of renaming it.
			set.add("IGNORE_MESSAGEID");
		    } else {
			// message id der ursprünglich gefundenen emails
			this.demonMessageObject.setMessageId(logmsgid);
			this.demonMessageObject.setNotFoundMessageId(messageID);
		    }
		    return true;
		}
	    }
	} catch (SQLException ex) {
	    Log.exception(ex,true);
	    Log.message("findMessageID(String messageID) Exception");
	    return false;
	} finally {
		DbUtils.closeQuietly(rs);
		DbUtils.closeQuietly(st);
	}
    }

    private String findFromSubject(String subject) {
	Log.debug("findFromSubject(String subject) Start");

	String result = null;
	if (subject == null) {
	    Log.debug("findFromSubject(String subject) return");
	    return result;
	}
	int first = subject.lastIndexOf("<.:|EmailID=");
	if (first < 0) {
	    Log.debug("findFromSubject(String subject) return");
	    return result;
	} else {
	    int last;
	    StringBuffer reversID = new StringBuffer();
	    last = subject.indexOf(">",first);
	    if (last > 0) {
	        // Walk backwards from the closing '>' and collect digits until the '=' of the tag. For
	        // "Re: Hi <.:|EmailID=1234>" this yields "1234". Any non-digit before the '=' leaves
	        // the result null.
	        for (int i= last - 1; i >= 0; i--) {
	            char ch = subject.charAt(i);
	            if (ch == '=') {
	                result = reversID.reverse().toString();
	                break;
	            }
	            if (!Character.isDigit(ch)) break;
	            reversID.append(ch);
	        }
	    }

	}
	Log.debug("findFromSubject(String subject) End");
	return result;
    }

    private void cutSubjectID(IEmail myEmail) {
	Log.debug("cutSubjectID(Email myEmail) Start");

	String subject = myEmail.getSubject();
	// The last tag is removed up to and including its '>'. "Re: Hi <.:|EmailID=42> x" becomes "Re:
	// Hi  x".
	int first = subject.lastIndexOf("<.:|EmailID=");
	if (first >= 0) {
	    int last;
	    last = subject.indexOf(">",first);
	    if (last >= 0) {
	        StringBuffer buffer = new StringBuffer();
	        buffer.append(subject.substring(0,first));
	        buffer.append(subject.substring(last+1));
	        myEmail.setSubject(buffer.toString());
	    }
	}
	Log.debug("cutSubjectID(Email myEmail) End");
    }

    private Answer createNewAntwort(IEmail newEmail) {
	Log.debug("createNewAntwort(Email newEmail) Start");

	Answer newAntwort = new Answer();
	newAntwort.copy(newEmail);
	// The return path is the From address with encoded words decoded.
	newAntwort.setReturnPath(clearQP(newAntwort.getFrom()));
	// The answer is dated at creation time, not with the mail's own date.
	newAntwort.setEmailDate(System.currentTimeMillis());
	Log.debug("createNewAntwort(Email newEmail) End");
	return newAntwort;
    }

    public static String clearQP(String from) {
	// kodierte Woerter (=?...?=) im Absender dekodieren
	try {
	    Pattern p = Pattern.compile("=\\?.+?\\?=");
	    for (Matcher m = p.matcher(from); m.find(); m= p.matcher(from)) {
	        String replaced = MimeUtility.decodeWord(m.group(0));
	        // The matcher is rebuilt on the updated string after every replacement, so each pass
	        // decodes the leftmost remaining encoded word. The loop ends only once no "=?...?="
	        // sequence is left.
	        from = (m.start() > 0 ? from.substring(0,m.start()) : "")+replaced+(m.end() + 1 < from.length() ? from.substring(m.end()) : "");
	    }
	} catch (ParseException e) {
	    Log.exception(e);
	} catch (UnsupportedEncodingException e) {
	    Log.exception(e);
	}
	return from;
    }

    private Email createNewEmail(final Message msg) throws SQLException {
	try {
	    Log.debug("createNewEmail(Part msg, Konto account) Start");
		// The first input channel that returns an email wins. The default conversion below runs
		// only if every channel returns null.
		for (Iterator<IInputChannel> it = inputChannels.iterator( ); it.hasNext( ); ) {
			IInputChannel ic = (IInputChannel)it.next();
			Email email = ic.createEmail(con, msg);
			if (email != null) {
				return email;
			}
		}

	    Email newEmail = new Email();
	    newEmail.setEmailDate(System.currentTimeMillis());
	    // Message-ID übernehmen, fehlt sie, eine erzeugen
	    String[] mid = msg.getHeader("Message-ID");
	    if (mid == null) {
		// A generated ID keeps the angle-bracket form that the duplicate check and the rewrite
		// below expect.
		mid = new String[] {"<"+System.currentTimeMillis()+"Medi@TrixEmaildemon>"};
	    }
	    newEmail.setMessageId(mid[0]);
	    newEmail.setAccountName(account.getAccountName());
	    newEmail.setSize(msg.getSize());
	    // Later log lines and demon messages, including those in findMessageID, use this prefix,
	    // so it must be set before the duplicate check.
	    logmsgid = "MessageId:"+newEmail.getMessageId()+" ";
	    if (msg instanceof MimeMessage) {
		MimeMessage mm = (MimeMessage)msg;
		Address[] adr = mm.getRecipients(Message.RecipientType.CC);
		if (adr != null) {
		    StringBuffer sb = new StringBuffer();
		    for (int i=0;i<adr.length; i++) {
			if (adr[i] instanceof InternetAddress) {
			    InternetAddress ia = (InternetAddress) adr[i];
			    sb.append(ia.toUnicodeString());
			    if (i +1 < adr.length) sb.append(",");
			}
		    }
		    // CC is set only when at least one InternetAddress was found.
		    if (sb.length() > 0) newEmail.setCC(sb.toString());
		}

	    } else {
		// CC vom email sichern
		String[] cc = msg.getHeader("CC");
		if (cc != null) {
		    StringBuffer mailCC = new StringBuffer("");
		    for (int i = 0;i < cc.length;i++) {
			mailCC.append(cc[i]);
			if (i < cc.length - 1) mailCC.append(",");
		    }
		    // With non-MIME messages the raw CC header lines are joined with commas.
		    newEmail.setCC(mailCC.toString());
		}
	    }


	    // existiert schon eine mit der message-ID - wenn ja, die message-ID modifizieren
	    String mesageID = newEmail.getMessageId();
	    HashSet<String> set = new HashSet<String>();
		if (findMessageID(mesageID, set)) {
		    Log.debug("createNewEmail(Part msg, Konto account) return 2");
		    // A non-empty set means an auto-reply or IGNORE_MESSAGEID hit, and the mail is dropped
		    // by returning null. An empty set means a real duplicate, which is kept under a new
		    // message ID.
		    if (!set.isEmpty()) {
		        return null;
		    }
		    StringBuffer messageIDBuffer = new StringBuffer();
		    messageIDBuffer.append("<");
		    messageIDBuffer.append(System.currentTimeMillis());
		    // The new ID keeps the old one without its first and last character, prefixed by the
		    // current millis. For example, "<abc@host>" at 123 becomes "<123abc@host>".
		    if (mesageID.length() > 1) {
		        messageIDBuffer.append(mesageID.substring(1,mesageID.length()-1));
		    }
		    messageIDBuffer.append(">");
		    newEmail.setMessageId(messageIDBuffer.toString());
		    // wenn wir Duplikate in einer Datei speichern sollen, dann holen wir auch das
			// Mail selber
		    if (parent.isDupes()) {
		        try {
		            ByteArrayOutputStream baos = new ByteArrayOutputStream();
		            msg.writeTo(baos);
		            byte[] buffer = baos.toByteArray();
			    int i = 0;
		            StringBuffer sb = new StringBuffer();
			    // Bytes are widened to char one by one with no charset decoding, and at most 65536
			    // are kept.
			    for (;i < 65536 && i < buffer.length; i++) {
		                sb.append((char)buffer[i]);
		            }
			    if (i >= 65536) sb.append("nnMessage exceeds 64k. Therefore it was shortened\n");
		            demonMessageObject.setMessageId(logmsgid);
		            demonMessageObject.setNewMessageId(messageIDBuffer.toString());
		            demonMessageObject.setBody(sb.toString());
		            baos.flush();
		            baos.close();
		            baos = null;
		            buffer = null;
		        } catch (IOException ex1) {
		            demonMessageObject.setMessageId(logmsgid);
		            demonMessageObject.appendErrorMessage("Error in Converting eMail-Body");
		            demonMessageObject.appendErrorMessage("Reason was: "+ex1.getMessage());
		        }
		    }
		}

	    Log.debug("createNewEmail(Part msg, Konto account) return 3");
	    return newEmail;
	} catch (MessagingException ex) {
		Log.exception(logmsgid,ex,true);
	    demonMessageObject.setMessageId(logmsgid);
	    demonMessageObject.appendErrorMessage(ex.getLocalizedMessage());
	    Log.message(logmsgid+"createNewEmail(Part msg, Konto account) MessagingException");
	    return null;
	}
    }
    private Question createNewFrage(final IEmail newEmail, final Map opts, final Message msg) {
	Log.debug("createNewFrage(Email newEmail) Start");
	for (Iterator<IInputChannel> it = inputChannels.iterator( ); it.hasNext( ); ) {
		IInputChannel ic = (IInputChannel)it.next();
		if(ic.appliesTo(newEmail, msg)) {
			Question v = ic.createQuestion(con, newEmail, msg);
			if (v != null) return v;
		}
    }

	Question newQuestion = new Question();
	((Email) newQuestion).copy(newEmail);
	newQuestion.setAttachments(newEmail.getAttachments());
	Log.debug("createNewFrage(Email newEmail) End");
	try{
		if (opts != null && opts.containsKey("language")) {
			// A language from opts replaces detection, but assignLanguage still runs afterwards
			// and may change it.
			newQuestion.setLanguage((Integer)opts.get("language"));
		} else {
			String str = newEmail.getBody();
			str = HTMLDetection.clearHTML(str);
			newQuestion.setLanguage(LanguageDetector.detectLanguage(
					newEmail.getSubject() + " " + str)
			);
		}

		assignLanguage(newQuestion, msg);

		// Sperre die neue Frage
		newQuestion.setLockedAt(System.currentTimeMillis());
		newQuestion.setLockedBy(2);
		Log.message("Question lock: "+ newQuestion.getId());
	} catch (Exception ignore) {}

	return newQuestion;
    }

	private void assignLanguage(Email newQuestion, final Message msg) {
		// Every channel that applies gets to assign a language. The project rule runs last and so
		// has the final say.
		for (Iterator<IInputChannel> it = inputChannels.iterator( ); it.hasNext( ); ) {
			IInputChannel ic = (IInputChannel)it.next();
			if(ic.appliesTo(newQuestion, msg)) {
				ic.assignLanguage(con, newQuestion, msg);
			}
		}

		// Regel zur Sprachzuordnung des Projekts aufrufen

		Vector parameter = new Vector();
		parameter.add(new Integer(account.getProjectId()));
		parameter.add(RuleHelper.getLongName(IServerMultiChannel.class));

		try {
			Rule rule2call = API.getServerAPI().getRuleAPI().getActiveRule(con, parameter);
			try {
				ServerRuleInvoker.ServerMultiChannel_assignLanguage(rule2call, con, newQuestion);
			} catch (Throwable ex) {
				Log.exceptionThrowable(ex);
			}
		} catch (Exception ex) {
			Log.exception(ex, true);
		}
	}
}
