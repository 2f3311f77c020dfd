/*
 * Fetches mail for one project account over JavaMail and turns each message into database records:
 * an email, and then a new question with customer and case, an answer to an earlier question, or a
 * service-center entry. run() takes one pooled connection with auto-commit off, connects the store
 * and calls getEmails, which fetches a bounded batch of unseen messages and hands each to
 * getMessageBody. That method parses the message through storePart, matches it against earlier
 * mails by References, In-Reply-To or a subject id, routes it through filters and rules, sends
 * autoreplies and external forwards, and commits. On a failure getEmails clears the message's
 * server flags so it stays for the next run, and rolls the transaction back. The fields con,
 * logmsgid, ruleParameter, reports and inputChannels are shared by these methods, so the code
 * relies on one message being handled at a time in this order.
 */
package de.zalronix.mediatrix.server.demon;

import com.sun.mail.handlers.multipart_mixed;
import de.zalronix.base.Global;
import de.zalronix.base.MediatrixServerBundle;
import de.zalronix.base.UnitDirectory;
import de.zalronix.base.dbpooling.DBConnectionPoolFactory;
import de.zalronix.base.sql.BlobHandlerFactory;
import de.zalronix.base.tools.encoder.Base64;
import de.zalronix.base.tools.encoder.PWDEngine;
import de.zalronix.base.tools.encoder.UTFCodec;
import de.zalronix.mediatrix.MailParser;
import de.zalronix.mediatrix.api.API;
import de.zalronix.mediatrix.api.factories.DemonMessageFactory;
import de.zalronix.mediatrix.api.interfaces.IConnectionPool;
import de.zalronix.mediatrix.api.interfaces.IEmail;
import de.zalronix.mediatrix.api.interfaces.businessrules.server.IServerEmailDemon;
import de.zalronix.mediatrix.api.interfaces.businessrules.server.IServerMultiChannel;
import de.zalronix.mediatrix.api.interfaces.channel.social.ISSocialChannel;
import de.zalronix.mediatrix.api.interfaces.demon.IDemonMessage;
import de.zalronix.mediatrix.api.interfaces.demon.input.IInputChannel;
import de.zalronix.mediatrix.api.interfaces.demon.input.IInputProcessor;
import de.zalronix.mediatrix.api.interfaces.extensions.IMediatrixExtension;
import de.zalronix.mediatrix.api.server.ISCustomer;
import de.zalronix.mediatrix.data.Account;
import de.zalronix.mediatrix.data.Answer;
import de.zalronix.mediatrix.data.Attachment;
import de.zalronix.mediatrix.data.BlacklistData;
import de.zalronix.mediatrix.data.Case;
import de.zalronix.mediatrix.data.Customer;
import de.zalronix.mediatrix.data.Email;
import de.zalronix.mediatrix.data.ErpsData;
import de.zalronix.mediatrix.data.Filter;
import de.zalronix.mediatrix.data.Language;
import de.zalronix.mediatrix.data.MXTagTable;
import de.zalronix.mediatrix.data.Project;
import de.zalronix.mediatrix.data.Question;
import de.zalronix.mediatrix.data.Subproject;
import de.zalronix.mediatrix.data.metainformation.MetaInformationInt;
import de.zalronix.mediatrix.data.rule.Rule;
import de.zalronix.mediatrix.modules.businessrules.ExtensionDirectory;
import de.zalronix.mediatrix.modules.businessrules.tools.RuleHelper;
import de.zalronix.mediatrix.modules.businessrules.tools.ServerRuleInvoker;
import de.zalronix.mediatrix.modules.language.LanguageDetector;
import de.zalronix.mediatrix.modules.ptme.client.PTMEClient;
import de.zalronix.mediatrix.modules.tools.logger.Log;
import de.zalronix.mediatrix.server.daemon.receive.ReceiveUtil;
import de.zalronix.mediatrix.server.filter.FilterEngine;
import de.zalronix.mediatrix.util.JUnitTestUtil;
import de.zalronix.monitoring.Monitoring;
import de.zalronix.monitoring.MonitoringStatus;
import de.zalronix.utils.HTMLDetection;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;
import javax.activation.CommandMap;
import javax.activation.DataContentHandler;
import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;
import javax.mail.Address;
import javax.mail.AuthenticationFailedException;
import javax.mail.FetchProfile;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.FolderNotFoundException;
import javax.mail.Header;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.URLName;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MailDateFormat;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeUtility;
import javax.mail.internet.ParseException;
import javax.mail.util.SharedByteArrayInputStream;
import org.apache.commons.dbutils.DbUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.bouncycastle.mail.smime.SMIMESigned;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Thread that fetches the e-mails of one account of a project.
 */
public class ReceiveThread extends Thread implements EmailDemonThread, IInputProcessor {

	private static final String VHS_FTH_SUFFIX = "RTH";

	/**
	 * Lookup tables for checkProjektAutoReply, indexed by the project's auto-reply max-count and
	 * max-time settings. Index 0 yields 0, which switches that limit off. timeA values are
	 * multiplied by 60 000 there, so they are minutes: time setting 6 blocks another autoreply
	 * within 15 minutes of the last one. A count setting above 6 or a time setting above 9 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private static final int[] countA = { 0, 5, 10, 15, 20, 25, 30 };
	private static final int[] timeA = { 0, 1, 2, 3, 4, 5, 15, 30, 60, 120 };
	/**
	 * Read once when the thread is built. findMessageID consults it when an incoming Message-ID
	 * already belongs to an ordinary stored question. When true, the mail is marked so
	 * createNewEmail drops it. When false, the mail is kept under a rewritten id and the original
	 * id is recorded in the demon message.
	 */
	private final boolean IGNORE_MESSAGEID = Global.isIgnoreMessageID();
	/**
	 * Set to true as run() starts and reported by isRunning(); the constructor starts it at false.
	 */
	private boolean running;
	/**
	 * Maximum number of Messages fetched in one run.
	 */
	private static int MAX_MESSAGES = 167;
	private static final String findMesaggeIdEMailText = "SELECT frage.reserviert, servicecenter FROM email, frage WHERE email.messageid=? AND frage.emailid=email.id AND frage.orgin=0 ";
	private static final String findMesaggeIdAutoText = "SELECT msgid FROM autoreply WHERE msgid = ? and autoflag = 1";
	/**
	 * Splits a header line at its last colon. Group 2 is the value without surrounding blanks,
	 * ending at the first ';' or at the line end. For "Content-Transfer-Encoding:  base64 " group
	 * 2 is "base64"; convertMessage reads the transfer encoding this way.
	 */
	private static final Pattern TRANSFERTYPE_REGEX = Pattern
		.compile("(^.*:\\p{Space}*)(.*?)(\\p{Space}*)(;|$)");
	/**
	 * Siehe RFC 1522
	 */
	private static final Pattern QP_HeaderRegEx = Pattern
		.compile("^(.*?)(=\\?)(.+?)\\?([qQbB])(\\?)(.*?)(\\?=)(.*)$");
	/**
	 * Case-insensitive and dot-all. Group 1 runs up to the next ';' or space, so "text/plain;
	 * charset=\"utf-8\"" yields "\"utf-8\"" and getCharset strips the quotes. A charset written as
	 * "charset = utf-8", with spaces around '=', is not matched.
	 */
	private static final Pattern charsetPattern = Pattern
		.compile("(?si)charset=([^; ]*)");
	/**
	 * Owner of this thread. It supplies the bad-uid bookkeeping, the external categorizer import
	 * and export, the operator address list, the dupes switch, the status keys for demon messages,
	 * and the error list that collects demon messages.
	 */
	private final EmailDemon parent;
	private final Account account;
	private final Project project;
	/**
	 * Message-IDs that getEmails skips without touching the message. The set is passed in by the
	 * owner; after an IllegalStateException the failing message's id is handed to
	 * parent.addBadUid.
	 */
	private final Set<String> badUids;
	/**
	 * Passed unchanged to every question and answer lookup as the subproject filter.
	 *
	 * Passed unchanged to both message-id lookups for bounced mails.
	 */
	private int[] teilProjektIDs = { 0 };
	/**
	 * Counter for generated attachment names ("attachment_0", "attachment_1", ...) in
	 * getTempNameFromContentType. It is never reset, so the numbers keep rising across all
	 * messages of this thread.
	 */
	private int num = 0;

	/**
	 * The one connection used for all database work of a run. run() takes it from the pool with
	 * auto-commit off, getMessageBody commits it after each successful message, and getEmails
	 * rolls it back after a failed one. storeReceiveLog uses its own connection instead, so its
	 * log rows are committed independently.
	 */
	protected Connection con;

	/**
	 * run() replaces any connection set here with a pooled one, so this only matters when the
	 * processing methods are called without run().
	 */
	public void setCon(Connection con) {
		this.con = con;
	}

	/**
	 * Filled through addInputChannel by extensions during run(). createNewEmail, createNewFrage,
	 * assignLanguage, createNewVorgang and prepareInternalChannels consult the channels in
	 * insertion order. For the create methods, the first non-null result replaces the default
	 * handling.
	 */
	protected Vector<IInputChannel> inputChannels = new Vector<IInputChannel>();

	/**
	 * True only when the owner asked for the import and the project has an external categorizer
	 * type other than NONE. run() then processes the imported questions before reading the
	 * mailbox.
	 */
	private final boolean importEflow;

	private final ResourceBundle bundle = MediatrixServerBundle.getBundle("de/zalronix/mediatrix/server/demon/Demon");

	/**
	 * Error collector for the whole run. Failures append text to it, and run()'s finally hands it
	 * to the owner's error list only when its error text is not blank.
	 */
	private final IDemonMessage demonMessageObject;
	private static final String SMTP_FAILED = "_SMTP_FAILED_REQUEUE_";
	private static final String AUTOREPLY_SENT = "_AUTOREPLY_SENT_";
	/**
	 * Sentinel read once per thread from the "checkparameter" setting, default "." .
	 * createNewVorgang and createNewKunde compare ruleParameter entries with it using equals.
	 */
	private final String checkparameter = Global.getProperty("checkparameter", ".");
	/**
	 * Set from messageChange and cleared in the finally block of every getMessageBody call.
	 *
	 * When set, must hold exactly five strings: sender, subject, reply path, first name, name. An
	 * entry equal to checkparameter means "keep the original value".
	 */
	private Vector<Object> ruleParameter = null;
	/**
	 * Prefix "MessageId:<id> " that createNewEmail sets and that is put in front of log lines and
	 * demon-message ids. It keeps the last message's value until the next createNewEmail call, so
	 * an error raised before that call still carries the previous id.
	 */
	private String logmsgid = "";
	/**
	 * Created anew for every connect attempt in run(). getEmails also uses it to rebuild a message
	 * from its bytes after a body-structure failure.
	 */
	private Session session;

	/**
	 * Keys 1, 2 and 3 are filled in getMessageBody. Each key holds one subproject id, and a later
	 * put for the same key replaces the earlier one.
	 *
	 * The key picks which report updateEmailReport sends.
	 */
	private final Map<Integer, Integer> reports = new HashMap<Integer, Integer>();

	/**
	 * Counter for names of message/rfc822 attachments whose subject cannot be read. With the
	 * default suffix it gives "1.msg", "2.msg" and so on.
	 */
	private int n = 1;
	/**
	 * Passphrase handed to initEncryption when prepareInternalChannels decrypts a chat protocol
	 * mail.
	 */
	private static final transient char[] password = "CHANGE_ME"
		.toCharArray();
	// 8-byte Salt
	private final transient byte[] salt = { 0, 0, 0, 0, 0, 0, 0, 0 };
	final int iterations = 3;
	/**
	 * initEncryption builds both ciphers and decrypt uses decryptCipher. Calling decrypt before
	 * initEncryption therefore fails with a SecurityException.
	 */
	private Cipher encryptCipher;
	private Cipher decryptCipher;

   /**
    * Runs once when the class is loaded. The command map is set for the whole JVM, so every
    * JavaMail content-handler lookup goes through it, including the one in storePart. Outside
    * tests the per-run limit is read from "mailsperrun".
    */
   static
   {
      /*
       * Register the custom command map globally.
       */
      CommandMap.setDefaultCommandMap(new ITyXCommandMap());

      if (!JUnitTestUtil.isInTestCase()) {
         // A non-numeric "mailsperrun" value throws here during class initialisation. The class is
         // then unusable for the rest of the JVM: the first use gets ExceptionInInitializerError
         // and later uses get NoClassDefFoundError.
         MAX_MESSAGES = new Integer(Global.getProperty("mailsperrun",
                 "168")).intValue();
         // Only a value that differs from the default 168 is logged.
         if(MAX_MESSAGES != 168) {
            Log.loginfo("Configured for " + MAX_MESSAGES + " per run.", true);
         }
      }
   }

	/** Konstruktoren **/
	public ReceiveThread(Project newProject, Account newAccount,
			Set<String> newBadUids, EmailDemon newParent,
			boolean importEFlow) {
		// The thread name "Receive:<project>.<account>" appears in thread dumps and in the
		// customer-debug output.
		super("Receive:" + newProject.getName() + '.' + newAccount.getName());
		importEflow = importEFlow && newProject.getCategorizerType() != Project.ExternalCategorizerType.NONE;

		Log.debug("ReceiveThread (Projekt, Konto, EmailDemon) START");
		parent = newParent;
		account = newAccount;
		project = newProject;
		// Snapshot of the subproject ids at construction. It is empty when the project has no
		// subprojects yet, and run() recomputes it after loading them.
		teilProjektIDs = new int[project.getSubprojects().size()];
		for (int i = 0; i < teilProjektIDs.length; i++)
			teilProjektIDs[i] = project.getSubprojects().get(i).getId();
		badUids = newBadUids;
		running = false;
		demonMessageObject =
			DemonMessageFactory.getDemonMessage(
				1,
				project.getId());
		demonMessageObject.setProjectName(project.getName());
		Log.debug("ReceiveThread (Projekt, Konto, EmailDemon) END");
		// With "kundendebug" set to "1", the customer API object is logged here and again at the
		// end of run().
		if (Global.getProperty("kundendebug", "0").equals("1"))
			Log.message(
				"Customer debug, "
					+ "Receive:"
					+ newProject.getName()
					+ '.'
					+ newAccount.getName()
					+ "\n Thread ServerCustomer: "
					+ API
						.getServerAPI()
						.getCustomerAPI()
						);
	}

	/** Splits "server[folder]" into server and folder; the folder defaults to "inbox". */
	private String[] getServerAndFolder(final String emailServer)
	{
		// Splits at the first '[' and the first ']' after it; any text after ']' is dropped.
		// "host[Archive]" gives {"host", "Archive"}, "host" gives {"host", "inbox"}, and
		// "host[Archive", which has no ']', gives {"host[Archive", "inbox"}.
		String tmpBox = "inbox"; // default
		int x = emailServer.indexOf ("[");
		if (x != -1)
		{
			int y = emailServer.indexOf ("]", x);
			if (y != -1)
			{
				tmpBox 		= emailServer.substring (x+1, y);
				final String s 			= emailServer.substring (0, x);
				return new String[] {s, tmpBox};
			}
		}
		return new String[] {emailServer, tmpBox};
	}


	/** Aufgaben des Threads **/
	@Override
	public void run() {

	    // Switches SecurityContextHolder to inheritable thread-local storage, so threads started
	    // from here inherit the security context. The strategy is global to SecurityContextHolder,
	    // not limited to this thread.
	    SecurityContextHolder.setStrategyName(SecurityContextHolder.MODE_INHERITABLETHREADLOCAL);
		final Monitoring monitoring = Monitoring.getMonitoring();
		MonitoringStatus mstatus = null;
		final IConnectionPool pool = DBConnectionPoolFactory.getPool();
		try {
			running = true;
			Log.message("Starte Receive!");
			// Registered here and again after the run finishes. The second registration is skipped
			// when the run returns early because the project has no subprojects.
			mstatus =
				new MonitoringStatus(
					"ReceiveThread_" + project.getName(),
					"",
					2,
					"");
			monitoring.addMonitoringStatus(mstatus);

			// Released in the outer finally below, also on the early return.
			con = pool.getCon();
			// has to set here
			try {
				// With auto-commit off, everything written for one message is one transaction,
				// which getMessageBody commits or getEmails rolls back. If this call fails it is
				// only logged.
				con.setAutoCommit(false);
			} catch (SQLException ex) {
				Log.exception(ex, true);
			}

			/* Input Channels der Extensions registrieren */
			try {
				// Each extension may register input channels into this thread through
				// addInputChannel. A failure of any kind is logged, and the run continues with the
				// channels registered so far.
				final String unitName = UnitDirectory.getInstance().getUnitInfo().getMXUnitName();
				final Set<IMediatrixExtension> extensions = ExtensionDirectory.INSTANCE
						.getAndRegisterExtensionRulesByUnit(unitName, false);
				for (final IMediatrixExtension me:extensions) {
					me.registerChannels(con, this);
				}
			} catch (final Throwable t) {
				Log.exceptionThrowable(t);
			}

			// Without subprojects, getStandardReceiver is called and the list is reloaded from the
			// database. If it is still empty, the run ends here before any mail server is
			// contacted.
			if (project.getSubprojects().isEmpty()) {
				try {
					EmailDemon.getStandardReceiver(con, project);
					project.setSubprojects(API
						.getServerAPI()
						.getProjectAPI()
						.loadSubprojects(con, project.getId(), true));
				} catch (SQLException ex3) {
					Log.exception(ex3, true);
				}
			}
			if (project.getSubprojects().isEmpty()) {
				Log.debug("no subprojects defined");
				return;
			}

			// Recomputed because the list may have been loaded just above; every reply lookup
			// passes these ids.
			final List<Subproject> tps = project.getSubprojects();
			teilProjektIDs = new int[tps.size()];
			for (int i = 0; i < teilProjektIDs.length; i++)
				teilProjektIDs[i] = tps.get(i).getId();
			// Questions already categorized externally are processed first. Each one gets an
			// incoming report for its subproject, an autoreply and, if configured, external
			// forwarding, and its changes are committed before the next one. hmCustomer caches
			// customers by sender address, so several questions from one sender cost one lookup.
			// An exception ends the loop and skips the remaining questions of the list.
			if (importEflow) {
				List<Question> importedQuestions =
					parent.importFromExternalCategorizer(con, project);
				try {
				    HashMap<String, Customer> hmCustomer = new HashMap<String, Customer>();
					for (Question question : importedQuestions) {
						// Key 3 selects the incoming report in updateEmailReport, which sends it
						// and clears the map further down in this loop.
						reports.put(
							3,
							question.getSubprojectId());
						Customer kunde = hmCustomer.get(question.getFrom());
                        if (kunde == null) {
                            kunde =
                                API.getServerAPI()
                                    .getCustomerAPI()
                                    .getCustomer(
                                        con,
                                        question.getFrom(),
                                        project.getId());
                            hmCustomer.put(question.getFrom(), kunde);
                        }

						final Subproject tpro = API.getServerAPI()
								.getSubprojectAPI()
								.load(con, question.getSubprojectId(), true);
						// The three-argument sendAutoreply reads the References header stored with
						// the question, since this loop has no JavaMail message to read headers
						// from.
						sendAutoreply(question, kunde, tpro);
						sendExternal(
							tpro,
							question,
							question.getStatus().equals("erledigt"),
							kunde,
							question.getAllHeader("References"));

						updateEmailReport();
						if (!con.getAutoCommit())
							con.commit();
					}
				} catch (Exception e) {
					Log.exception(e);
				}
			}

			Log.debug("run () START");
			String user, lpassword, protocol, mbox = null, emailServer = null;
			String url = null;
			int port = -1;

			//Laden der Variablen aus dem Account
			user = account.getAccountName();
			// The stored account password is decoded with PWDEngine before use.
			lpassword = PWDEngine.decodeString(account.getPassword());
			final String[] serverAndFolder = getServerAndFolder (account.getServer());
			emailServer = serverAndFolder[0];

			//Protokoll aus Account auslesen.
			protocol = account.getProtocol();
			mbox = serverAndFolder[1];

			// A blank protocol falls back to "pop3".
			if (protocol == null || protocol.trim().equals("")) {
				protocol = "pop3";
				Log.debug(
					"Protocol of Account "
						+ account.getName()
						+ " was manually set to pop3. It was missing!");
			}

			// "host:995" becomes server "host" and port 995; only the text between the first and
			// second ':' is used as the port. mstor is excluded because its server string goes
			// into the store URL unchanged. A non-numeric port throws NumberFormatException, which
			// the outer catch logs before the connection is released.
			if (emailServer.indexOf(':') > 0 && !"mstor".equalsIgnoreCase(protocol)) {
				// Porttrenner
				String varServer[] = emailServer.split(":");
				// effektiven Emailserver aus Teil 0 beziehen
				emailServer = varServer[0];
				port = Integer.parseInt(varServer[1]);
			}
			final boolean popDebug = Global.isPOPDebug();
			// In POP debug mode, a configured proxy "host:port" whose host equals the account
			// server sends the connection to localhost, port 2626.
			if (popDebug) {
				String popproxy = Global.getPOPProxy();
				if (popproxy != null
					&& popproxy.trim().length() > 0
					&& popproxy.trim().indexOf(":") > 0) {
					String[] split = popproxy.split(":");
					if (split.length > 1) {
						try {
							String proxyserver = split[0];

							if (emailServer.trim().equals(proxyserver.trim())) {
								emailServer = "localhost";
								port = 2626;
							}
						} catch (Exception ex) {
							Log.exception(ex, true);
						}
					}
				}
			}
			Log.debug("EmailServer to use is : " + emailServer);
			Log.debug("Found Protocol " + protocol + " for Konto " + account);
			Log.debug("Port used: " + port);
			Log.debug("eMailAdresse :" + user);
			Store store = null;
			try {
				// These settings are written into the JVM-wide system properties, so they also
				// apply to every other session built from System.getProperties(). Connection and
				// read timeouts are 60 seconds for POP3, POP3S, IMAP and IMAPS, and IMAP partial
				// fetch is turned off.
				final Properties props = System.getProperties();
				props.setProperty("mail.imap.partialfetch", "false");
				props.setProperty("mail.pop3.connectionTimeout", "60000");
				props.setProperty("mail.imap.connectionTimeout", "60000");
				props.setProperty("mail.pop3s.connectionTimeout", "60000");
				props.setProperty("mail.imaps.connectionTimeout", "60000");
				props.setProperty("mail.imap.timeout", "60000");
				props.setProperty("mail.pop3.timeout", "60000");
				props.setProperty("mail.imap.timeout", "60000");
				props.setProperty("mail.pop3s.timeout", "60000");
				props.setProperty("mail.imaps.timeout", "60000");
				props.setProperty("mail.imap.timeout", "60000");

				// disable imap auth plain
				boolean authPlain = Global.getProperty("mail.imap.auth.plain.disable", "0").equals("1");
				props.setProperty("mail.imap.auth.plain.disable",  Boolean.toString(authPlain));
				props.setProperty("mail.imaps.auth.plain.disable", Boolean.toString(authPlain));

				// disable imap auth ntlm
				boolean authNTLM = Global.getProperty("mail.imap.auth.ntlm.disable", "0").equals("1");
				props.setProperty("mail.imap.auth.ntlm.disable",  Boolean.toString(authNTLM));
				props.setProperty("mail.imaps.auth.ntlm.disable", Boolean.toString(authNTLM));

				// Repeats the connect-and-fetch pass while getEmails reports false or the server
				// answers "[IN-USE]". tries++ < 100 allows 100 retries after the first attempt, so
				// there are at most 101 passes. getEmails as shown returns true on every path, so
				// in practice only the "[IN-USE]" case repeats, about 10 seconds apart.
				boolean ibox = true;
				int tries = 0;

				if ("mstor".equalsIgnoreCase(protocol)) {
					url = protocol + ":" + emailServer;
				}
				do {
					try {
						// Each attempt gets a fresh session. registerProviders adds the extension
						// providers before the store is looked up, so social-channel protocols
						// resolve to those providers.
						session = Session.getInstance(props, null);
						session.setDebug(popDebug);
						registerProviders(session, project.getId());

						// Only mstor sets url, as "mstor:<server>", and it connects without
						// credentials.
						if (url != null) {
							URLName urlname = new URLName(url);
							store = session.getStore(urlname);
							store.connect();
						} else {
							store = session.getStore(protocol);
							Log.debug("connect: " + emailServer + " " + user);
							// emailServer is never null at this point, so the credential form of
							// connect is the one taken.
							if (emailServer != null
								|| user != null
								|| lpassword != null)
								store.connect(emailServer, port, user, lpassword);
								else
									store.connect();
						}
						Log.debug("getEmails");
						ibox = getEmails(store, mbox);
					} catch (AuthenticationFailedException ex) {
						// A failure whose message contains "[IN-USE]" is retried after sleeping 10
						// seconds. Any other authentication failure leaves the loop and ends in
						// the catch below.
						final String message = ex.getMessage();
						if ((message != null) && (message.indexOf("[IN-USE]") != -1)) {
							ibox = false;
							try {
								Thread.sleep(10000);
							} catch (final InterruptedException ignore) {};
						} else {
							throw ex;
						}
					}
				} while (
					ibox == false && tries++ < 100);

			} catch (Exception ex) {
				// Connection and fetch errors go into the demon message, which run()'s finally
				// forwards to the owner.
				demonMessageObject.appendErrorMessage(ex);
				Log.exception(ex, true);
				Log.message("run () Exception");
			} finally {
				// getEmails normally closes the store itself; this only closes a store that is
				// still connected, for example after an exception.
				try {
					if (store != null)
						if (store.isConnected())
							store.close();
				} catch (MessagingException ex2) {
					Log.exception(ex2, true);
				};
			}

		}
		catch (Exception ex) {
			Log.exception(ex, true);
			Log.message("ReceiveThread.run () END");
		} finally {
			// Runs on every path out of the try, including the early return, so the connection
			// always goes back to the pool.
			if (demonMessageObject.getErrorMessage().trim().length() > 0)
				parent.addErrorListe(demonMessageObject);
			pool.releaseCon(con);
		}

		// Not reached after the early return for missing subprojects, because that return leaves
		// the method once the finally block has run.
		if (Global.getProperty("kundendebug", "0").equals("1"))
			Log.message(
				"Customer debug, "
					+ "Receive End:"
					+ project.getName()
					+ '.'
					+ account.getName()
					+ "\n Thread ServerCustomer: "
					+ API
						.getServerAPI()
						.getCustomerAPI()
						);
		monitoring.addMonitoringStatus(mstatus);
		Log.debug("ReceiveThread.run () END");
	}

	/**
	 * Each social-channel extension supplies a JavaMail provider for this project. The call reads
	 * con, so it must run after run() has taken the connection.
	 */
	private void registerProviders(final Session session, final int projectId) {
		final List<ISSocialChannel> extensions = ExtensionDirectory.INSTANCE
				.getSocialChannelServerExtensions();
		for (final ISSocialChannel channel:extensions) {
			session.addProvider(channel.getProvider(con, projectId));
		}
	}

	/** Rollback */
	private void rollBack() {
		// Undoes the current transaction on con. getEmails calls it after clearing the DELETED and
		// SEEN flags of a failed message, so the message is neither stored nor removed from the
		// server. A failed rollback is logged and recorded in the demon message under logmsgid.
		Log.debug("ReceiveThread.rollBack() START");
		if (con != null) {
			try {
				con.rollback();
			} catch (SQLException ex) {
				Log.exception(ex, true);
				Log.message(
					logmsgid
						+ "Couldn't roll back transaction on database-server, "
						+ "a message might have been left on the POP/IMAP-server, please check!");
				demonMessageObject.setMessageId(logmsgid);
				demonMessageObject.appendErrorMessage(
					"Couldn't roll back transaction on database-server, a message might have been left on the POP/IMAP-server, please check!"
						+ ex.getLocalizedMessage());
				Log.message("rollBack SQLException 1");
			}
		}
		Log.debug("ReceiveThread.rollBack() END");
	}

    /**
     * Opens the folder, returns early when nothing is waiting, fetches a batch of unseen headers
     * with getMsgHeaders, and hands each message not listed in badUids to getMessageBody. A failed
     * message gets its DELETED and SEEN flags cleared so it stays on the server for the next run,
     * and the transaction is rolled back. If clearing the flags also fails, a copy is written with
     * logEmlFile and the batch ends. At the end the folder is closed with expunge. Every path
     * returns true.
     */
    public boolean getEmails(Store store, String mbox) {
        Log.debug("getEmails(Store store,String mbox) Start");
        Message[] msgs = null;
        Folder folder = null;
        try {
            folder = openFolder(store, mbox);
            // The batch size is the smaller of MAX_MESSAGES and the account's mail-lock-run value,
            // with 157 used when that value is 0 or negative. With MAX_MESSAGES at 168, a value of
            // 0 gives 157, a value of 50 gives 50, and a value of 500 gives 168.
            int maxmsg = Math.min(MAX_MESSAGES, this.account.getMailLockRun() <= 0 ? 157 : this.account.getMailLockRun());
            try {
                Log.debug("Folder ge\u00f6ffnet");
                // This return and the error returns below leave before the close block at the end.
                // The folder stays open, and the store is closed by run()'s finally.
                if (!newMessagesWaiting(folder)) {
                    Log.debug("getEmails(Store store, String mbox) return 1");
                    return true;
                }
                msgs = getMsgHeaders(store, mbox, folder, maxmsg);
            } catch (FolderNotFoundException e) {
                Log.message("Folder " + mbox + " does not exists!?");
                Log.exception(e, true);
                this.demonMessageObject.appendErrorMessage("Folder " + mbox + " does not exists!?\n" + e.getLocalizedMessage() + printStackTrace(e));
                Log.message("getEmails(Store store, String mbox) FolderNotFoundException 1");
                return true;
            } catch (MessagingException e2) {
                Log.message("Messaging Exception occurred on trying to open " + mbox + "\n" + e2.getLocalizedMessage() + printStackTrace(e2));
                Log.exception(e2, true);
                this.demonMessageObject.appendErrorMessage("Messaging Exception occurred on trying to open " + mbox);
                Log.message("getEmails(Store store, String mbox) MessagingException 1");
                return true;
            } catch (Exception ex) {
                Log.message("Spurious Error occured, please check!");
                Log.exception(ex, true);
                this.demonMessageObject.appendErrorMessage("Spurious Error occured, please check!\n" + ex.getLocalizedMessage() + printStackTrace(ex));
                Log.message("getEmails(Store store, String mbox) Exception 1");
                return true;
            }
            // Maps a batch index to the server message number of each message that was processed
            // from an in-memory copy. After every successfully handled message, all recorded
            // numbers are flagged DELETED in the folder. This is needed because the copy has
            // message number 0, and getMessageBody only sets DELETED on messages that have a
            // number.
            Map<Integer, Integer> failedBodyStructures = new TreeMap<>();
            // Remembers the index that was last retried from a copy, so each message gets at most
            // one such retry.
            int lastFailedBodyStructure = -1;
            for (int i = 0; i < msgs.length && i < maxmsg; i++) {
                try {
                    Log.debug("Message (Body)" + i + ", " + msgs[i]);
                    String msgID = null;
                    // The id comes from MimeMessage.getMessageID(), or else from the first
                    // Message-ID header. A message without one gets a made-up id based on the
                    // current time for the badUids check.
                    if (msgs[i] instanceof MimeMessage) {
                        msgID = ((MimeMessage) msgs[i]).getMessageID();
                    }
                    String[] uid = msgs[i].getHeader("Message-ID");
                    if (uid == null) {
                        uid = new String[]{"<null:Message-ID:" + System.currentTimeMillis() + ">"};
                    }
                    if (msgID == null && uid.length >= 1) {
                        msgID = uid[0];
                    }
                    // Skipped messages are left untouched on the server.
                    if (!this.badUids.contains(msgID)) {
                        getMessageBody(msgs[i], folder);
                    }
                } catch (SQLException ex2) {
                    Log.message(String.valueOf(this.logmsgid) + "Some error on the database occurred, see message: " + ex2.getMessage());
                    Log.exception(this.logmsgid, ex2, true);
                    this.demonMessageObject.setMessageId(this.logmsgid);
                    this.demonMessageObject.appendErrorMessage(String.valueOf(ex2.getLocalizedMessage()) + printStackTrace(ex2));
                    Log.message(String.valueOf(this.logmsgid) + this.logmsgid + "getEmails(Store store, String mbox) SQLException 1");
                    storeReceiveLog(msgs[i], Level.SEVERE, "DATABASE ERROR", true);
                    // Flags are cleared before rollBack. If the server refuses the change, an EML
                    // copy is saved with logEmlFile, its path goes into the error text, and the
                    // batch ends.
                    try {
                        msgs[i].setFlag(Flags.Flag.DELETED, false);
                        msgs[i].setFlag(Flags.Flag.SEEN, false);
                    } catch (MessagingException e3) {
                        String msgFileName = logEmlFile(msgs[i]);
                        String message = "Couldn't roll back transaction on POP/IMAP-Server, a message might have been lost!\nA copy of the EML-File has been written to: " + msgFileName;
                        Log.message(String.valueOf(this.logmsgid) + message);
                        Log.exception(this.logmsgid, e3, true);
                        this.demonMessageObject.appendErrorMessage(String.valueOf(message) + "\n" + e3.getLocalizedMessage() + printStackTrace(e3));
                        Log.message(String.valueOf(this.logmsgid) + "getEmails(Store store, String mbox) MessagingException 2");
                        return true;
                    }
                    rollBack();
                    continue;
                } catch (FolderNotFoundException f) {
                    Log.message(String.valueOf(this.logmsgid) + "Folder " + mbox + " does not exists");
                    Log.exception(this.logmsgid, f, true);
                    this.demonMessageObject.setMessageId(this.logmsgid);
                    this.demonMessageObject.appendErrorMessage("Folder " + mbox + " does not exists\n" + f.getLocalizedMessage() + printStackTrace(f));
                    Log.message(String.valueOf(this.logmsgid) + "getEmails(Store store, String mbox) FolderNotFoundException 2");
                    storeReceiveLog(msgs[i], Level.SEVERE, "JAVAMAIL ERROR", true);
                    try {
                        msgs[i].setFlag(Flags.Flag.DELETED, false);
                        msgs[i].setFlag(Flags.Flag.SEEN, false);
                    } catch (MessagingException e4) {
                        Log.message(String.valueOf(this.logmsgid) + "Couldn't roll back transaction on POP/IMAP-Server, " + "a message might have been lost!");
                        Log.exception(this.logmsgid, e4, true);
                        this.demonMessageObject.appendErrorMessage("Couldn't roll back transaction on POP/IMAP-Server, a message might have been lost!\n" + e4.getLocalizedMessage() + printStackTrace(e4));
                        Log.message(String.valueOf(this.logmsgid) + "getEmails(Store store, String mbox) MessagingException 2");
                        return true;
                    }
                    rollBack();
                    continue;
                } catch (MessagingException e5) {
                    Log.exception(this.logmsgid, e5, true);
                    try {
                        msgs[i].setFlag(Flags.Flag.DELETED, false);
                        msgs[i].setFlag(Flags.Flag.SEEN, false);
                    } catch (MessagingException e6) {
                        String msgFileName2 = logEmlFile(msgs[i]);
                        String message2 = "Couldn't roll back transaction on POP/IMAP-Server, a message might have been lost!\nA copy of the EML-File has been written to: " + msgFileName2;
                        this.demonMessageObject.appendErrorMessage(String.valueOf(message2) + "\n" + e6.getLocalizedMessage() + printStackTrace(e6));
                        Log.message(String.valueOf(this.logmsgid) + message2);
                        Log.exception(this.logmsgid, e6, true);
                        Log.message(String.valueOf(this.logmsgid) + "getEmails(Store store, String mbox) MessagingException 4");
                        return true;
                    }
                    String message3 = e5.getMessage();
                    // The message is written to a byte array and parsed into a standalone
                    // MimeMessage in this session, and the copy replaces the array entry. i-- with
                    // continue makes the for loop process the same index again. If the copy fails
                    // the same way, i equals lastFailedBodyStructure, so the else branch runs and
                    // removes the index from failedBodyStructures.
                    if (message3.toLowerCase().indexOf("unable to load bodystructure") >= 0 && i != lastFailedBodyStructure) {
                        // The server could not deliver the body structure: retry once with a local copy of the message
                        lastFailedBodyStructure = i;
                        failedBodyStructures.put(Integer.valueOf(i), Integer.valueOf(msgs[i].getMessageNumber()));
                        MimeMessage msg = (MimeMessage) folder.getMessage(msgs[i].getMessageNumber());
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        msg.writeTo(bos);
                        bos.close();
                        SharedByteArrayInputStream bis = new SharedByteArrayInputStream(bos.toByteArray());
                        MimeMessage cmsg = new MimeMessage(this.session, bis);
                        bis.close();
                        msgs[i] = cmsg;
                        i--;
                        continue;
                    } else {
                        failedBodyStructures.remove(Integer.valueOf(i));
                        Log.message(String.valueOf(this.logmsgid) + "Error while fetching Mail from " + mbox + " for Project: " + this.project.getName() + '/' + this.account.getName());
                        Log.exception(this.logmsgid, e5, true);
                        this.demonMessageObject.setMessageId(this.logmsgid);
                        this.demonMessageObject.appendErrorMessage("Error while fetching Mail from " + mbox + " for Project: " + this.project.getName() + '/' + this.account.getName() + "\n" + e5.getLocalizedMessage() + printStackTrace(e5));
                        Log.message(String.valueOf(this.logmsgid) + "getEmails(Store store, String mbox) MessagingException 3");
                        storeReceiveLog(msgs[i], Level.SEVERE, "MESSAGING ERROR", true);
                        rollBack();
                        continue;
                    }
                } catch (IllegalStateException ex4) {
                    Log.exception(this.logmsgid, ex4, true);
                    this.demonMessageObject.setMessageId(this.logmsgid);
                    this.demonMessageObject.appendErrorMessage("Illegal State Exception Occurred\nPlease check Your POP3 Account\n" + ex4.getLocalizedMessage() + printStackTrace(ex4));
                    Log.message(String.valueOf(this.logmsgid) + "getEmails(Store store, String mbox) IllegalStateException 5");
                    storeReceiveLog(msgs[i], Level.SEVERE, "ILLEGAL STATE ERROR", true);
                    if (store != null) {
                        try {
                            store.close();
                        } catch (MessagingException ex5) {
                            Log.exception(this.logmsgid, ex5, true);
                        }
                    }
                    String[] uids2 = msgs[i].getHeader("Message-ID");
                    if (uids2.length == 1) {
                        this.parent.addBadUid(this.account.getId(), uids2[0]);
                    }
                    return true;
                } catch (Throwable ex6) {
                    Log.exceptionThrowable(ex6);
                    Log.message(String.valueOf(this.logmsgid) + "Spurious Exception, please check");
                    Log.exceptionThrowable(this.logmsgid, ex6);
                    storeReceiveLog(msgs[i], Level.SEVERE, "UNKNOWN ERROR", true);
                    StringWriter sw = new StringWriter();
                    PrintWriter pw = new PrintWriter(sw);
                    try {
                        ex6.printStackTrace(pw);
                        Log.message(String.valueOf(this.logmsgid) + sw);
                    } finally {
                        pw.close();
                        sw.close();
                    }
                    this.demonMessageObject.setMessageId(this.logmsgid);
                    this.demonMessageObject.appendErrorMessage("Spurious Exception, please check\n" + ex6.getLocalizedMessage() + "\n" + printStackTrace(ex6));
                    Log.message(String.valueOf(this.logmsgid) + "getEmails(Store store, String mbox) Exception 2");
                    try {
                        msgs[i].setFlag(Flags.Flag.DELETED, false);
                        msgs[i].setFlag(Flags.Flag.SEEN, false);
                    } catch (MessagingException e7) {
                        String msgFileName3 = logEmlFile(msgs[i]);
                        String message4 = "Couldn't roll back transaction on POP/IMAP-Server, a message might have been lost!\nA copy of the EML-File has been written to: " + msgFileName3;
                        this.demonMessageObject.appendErrorMessage(String.valueOf(message4) + "\n" + e7.getLocalizedMessage() + printStackTrace(e7));
                        Log.exception(this.logmsgid, e7, true);
                        this.demonMessageObject.appendErrorMessage(String.valueOf(message4) + e7.getLocalizedMessage() + printStackTrace(e7));
                        Log.message(String.valueOf(this.logmsgid) + "getEmails(Store store, String mbox) MessagingException 6");
                        return true;
                    }
                    rollBack();
                    continue;
                }
                // Reached only when the message above was handled without an exception. It sets
                // DELETED again on every recorded message number.
                for (Integer msgNum : failedBodyStructures.values()) {
                    folder.setFlags(msgNum.intValue(), msgNum.intValue(), new Flags(Flags.Flag.DELETED), true);
                }
            }
        } catch (Exception exception) {
            Log.exception(this.logmsgid, exception, true);
        }
        // close(true) expunges every message flagged DELETED, and that is what removes processed
        // mail from the server. The receive log then records the closed connection.
        try {
            if (folder != null) {
                folder.close(true);
            }
            if (store != null) {
                store.close();
            }
            storeReceiveLog(null, Level.INFO, "MAIL-CONNECTION CLOSED", false);
        } catch (Exception exception2) {
            storeReceiveLog(null, Level.SEVERE, "ERROR CLOSING MAIL-CONNECTION", false);
            Log.exception(exception2, true);
            Log.message("getEmails(Store store, String mbox) Exception 3");
        }
        Log.debug("getEmails(Store store, String mbox) END");
        return true;
    }

    /**
     * Writes the raw message into the directory from the "logpath" setting (default: the user's
     * home) and returns the file path, or "Exception-caught" on any failure. The file name is the
     * account name with every character that is not a letter or digit replaced by '_', then '-'
     * and the current time in milliseconds; "a.b@c" gives "a_b_c-<millis>".
     */
    private String logEmlFile(Message message) {
        try {
            StringBuilder sb = new StringBuilder();
            String accountName = this.account.getAccountName();
            for (int i = 0; i < accountName.length(); i++) {
                char ch = accountName.charAt(i);
                sb.append(Character.isLetterOrDigit(ch) ? (Object) Character.valueOf(ch) : "_");
            }
            sb.append('-');
            sb.append(System.currentTimeMillis());
            File msgFile = new File(Global.getProperty("logpath", System.getProperty("user.home", "")), sb.toString());
            OutputStream fos = new FileOutputStream(msgFile);
            try {
                message.writeTo(fos);
            } finally {
                fos.close();
            }
            return msgFile.toString();
        } catch (Exception e) {
            Log.exception(e);
            return "Exception-caught";
        }
    }

    /**
     * Renders the stack trace into a string using the platform charset; returns "" if printing
     * fails.
     */
    private String printStackTrace(Throwable e) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        PrintWriter pw = new PrintWriter(output);
        try {
            e.printStackTrace(pw);
            pw.flush();
            return new String(output.toByteArray());
        } catch (Exception e1) {
            return "";
        } finally {
            pw.close();
        }
    }

    /**
     * Resolves mbox below the store's default folder. A null at either step becomes a
     * MessagingException, which getEmails logs before going on to its close block.
     */
    private Folder openFolder(Store store, String mbox) throws MessagingException {
        Log.debug("openFolder(Store store, String mbox) Start");
        Folder folder = store.getDefaultFolder();
        if (folder == null) {
            Log.debug("openFolder(Store store, String mbox) exit 1");
            throw new MessagingException("No default folder.Bailing out");
        }
        folder = folder.getFolder(mbox);
        if (folder == null) {
            Log.debug("openFolder(Store store, String mbox) exit 2");
            throw new MessagingException("Invalid folder null. Bailing out");
        }
        // Setting the SEEN and DELETED flags needs a writable folder.
        folder.open(Folder.READ_WRITE);
        Log.debug("openFolder(Store store, String mbox) End");
        return folder;
    }

    /**
     * An empty folder returns false. A negative new-message count also returns false; -1 is
     * JavaMail's value for an unknown count. Zero new messages still returns true, because unseen
     * mail that is no longer marked recent must still be fetched.
     */
    private boolean newMessagesWaiting(Folder folder) throws MessagingException {
        Log.debug("newMessagesWaiting(Folder folder) Start");
        int totalMessages = folder.getMessageCount();
        if (totalMessages == 0) {
            Log.debug("Folder is empty. There are no messages waiting...");
            Log.debug("newMessagesWaiting(Folder folder) return 1");
            return false;
        }
        int newMessages = folder.getNewMessageCount();
        Log.debug("Total messages = " + totalMessages);
        Log.debug("New messages = " + newMessages);
        if (newMessages < 0) {
            Log.debug("newMessagesWaiting(Folder folder) return 2");
            return false;
        }
        Log.debug("newMessagesWaiting(Folder folder) End");
        return true;
    }

    /**
     * Starts at the account's last-seen number plus one, wrapping to 1 when that exceeds the
     * message count, for example after an expunge. It first skips the run of SEEN messages,
     * advancing lastSeen, then collects unseen messages until maxmsg are found, logging every
     * examined message as RECEIVED. It ends by prefetching envelope, flags, content info and
     * X-Mailer in one call. Example: lastSeen 4, ten messages, 5 and 6 seen, 7 unseen, 8 seen, 9
     * unseen, maxmsg 2 gives the batch {7, 9}, and lastSeen becomes 9.
     */
    protected Message[] getMsgHeaders(Store store, String mbox, Folder folder, int maxmsg) throws FolderNotFoundException, MessagingException, Exception {
        Log.debug("getMsgHeaders(Store store, String mbox, Folder folder) START");
        Message[] msgs = null;
        int i = this.account.getLastSeen() + 1;
        if (i > folder.getMessageCount()) {
            i = 1;
        }
        // The do-while reads message i at least once, so the folder must not be empty; getEmails
        // guarantees that through newMessagesWaiting.
        do {
            Message m = folder.getMessage(i);
            if (!m.isSet(Flags.Flag.SEEN)) {
                break;
            }
            this.account.setLastSeen(i);
            i++;
        } while (i <= folder.getMessageCount());
        Vector<Message> v = new Vector<>();
        int j = 0;
        while (j < maxmsg && i <= folder.getMessageCount()) {
            Log.debug("Hole Message Nr. " + j);
            Message m2 = folder.getMessage(i);
            storeIncomingMessage(m2);
            if (!m2.isSet(Flags.Flag.SEEN)) {
                v.add(m2);
                j++;
            }
            i++;
        }
        j = 0;
        msgs = v.toArray(new Message[v.size()]);
        FetchProfile fp = new FetchProfile();
        fp.add(FetchProfile.Item.ENVELOPE);
        fp.add(FetchProfile.Item.FLAGS);
        fp.add(FetchProfile.Item.CONTENT_INFO);
        fp.add("X-Mailer");
        folder.fetch(msgs, fp);
        Log.debug("getMsgHeaders(Store store, String mbox, Folder folder) END");
        this.account.setLastSeen(i - 1);
        return msgs;
    }

    private void storeIncomingMessage(Message m) {
        storeReceiveLog(m, Level.INFO, "RECEIVED", true);
    }

    /**
     * Active only when "receive.log" is "1", and only for levels at or above "receiveLog.level",
     * whose default is the integer value of WARNING. INFO entries such as RECEIVED and MARK
     * DELETED are therefore dropped under the default threshold. The row is written on a separate
     * pooled connection and committed at once, so it survives a rollback of the message's own
     * transaction. Raw MIME data is added only when storeMIME is set and "receive.mime" is "1";
     * for a null message nothing is serialised and the id stays "".
     */
    private void storeReceiveLog(Message message, Level level, String action, boolean storeMIME) {
        if (!"1".equals(Global.getProperty("receive.log", "0"))) {
            return;
        }
        try {
            if (level.intValue() < Integer.valueOf(Global.getProperty("receiveLog.level", new StringBuilder().append(Level.WARNING.intValue()).toString())).intValue()) {
                Log.debug("ReceiveLog:> No DB insert: " + level.getName() + ": " + action);
                return;
            }
            int projekt = this.project.getId();
            int konto = this.account.getId();
            String lvl = level.getLocalizedName();
            String sender = "INTERNAL MESSAGE";
            byte[] dataArray = new byte[0];
            if (storeMIME && "1".equals(Global.getProperty("receive.mime", "0"))) {
                try {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    message.writeTo(baos);
                    baos.flush();
                    dataArray = baos.toByteArray();
                } catch (Exception e) {
                    Log.exception(e);
                    Log.exception("No MIME Data created", e, true);
                }
            }
            String messageid = "";
            if (message != null && (message instanceof MimeMessage)) {
                MimeMessage m = (MimeMessage) message;
                messageid = m.getMessageID();
            }
            IConnectionPool pool = DBConnectionPoolFactory.getPool();
            Connection con = pool.getCon();
            try {
                con.setAutoCommit(false);
                storeReceiveLog(con, konto, projekt, lvl, messageid, action, sender, dataArray);
                con.commit();
                if (con != null) {
                    pool.releaseCon(con);
                }
            } catch (Throwable th) {
                if (con != null) {
                    pool.releaseCon(con);
                }
                throw th;
            }
        } catch (Exception exc) {
            Log.exception(exc);
        }
    }

    /**
     * True when a RECEIVED row already exists for this message id.
     */
    private static boolean checkReceiveLogEntry(Connection con, String messageid) throws SQLException {
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT count(*) as c FROM receive_log WHERE messageid=? and aktion='RECEIVED'");
        PreparedStatement existencePs = con.prepareStatement(sb.toString());
        existencePs.setString(1, messageid);
        ResultSet existenceRs = existencePs.executeQuery();
        int c = 0;
        if (existenceRs.next()) {
            c = existenceRs.getInt("c");
        }
        DbUtils.closeQuietly(existenceRs);
        DbUtils.closeQuietly(existencePs);
        return c > 0;
    }

    /**
     * A second RECEIVED for the same message id is stored as "RECEIVED AGAIN " without data, so
     * the MIME bytes are kept only once per id. A null id never matches in SQL and is always
     * logged as RECEIVED. The data is always gzip-compressed, even when empty, and passed to the
     * blob handler with the project and timestamp. Failures are only logged, and nothing is
     * committed here; the caller commits.
     */
    public static void storeReceiveLog(Connection con, int konto, int projekt, String lvl, String messageid, String action, String sender, byte[] data) {
        String action2;
        byte[] data2;
        try {
            if (action.equals("RECEIVED") && checkReceiveLogEntry(con, messageid)) {
                action2 = "RECEIVED AGAIN ";
                data2 = new byte[0];
            } else {
                action2 = action;
                data2 = data;
            }
            PreparedStatement ps = con.prepareStatement("INSERT INTO receive_log (tsp, projekt, konto, loglevel, aktion, sender, messageid, mimedata) VALUES (?, ?, ?, ?, ?, ?, ?, ?)");
            try {
                long currentTimeMillis = System.currentTimeMillis();
                ps.setTimestamp(1, new Timestamp(currentTimeMillis));
                ps.setInt(2, projekt);
                ps.setInt(3, konto);
                ps.setString(4, lvl);
                ps.setString(5, action2);
                ps.setString(6, sender);
                ps.setString(7, messageid);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                GZIPOutputStream go = new GZIPOutputStream(baos);
                go.write(data2);
                go.finish();
                baos.flush();
                BlobHandlerFactory.getBlobHandler().insertBlob(ps, 8, baos.toByteArray(), projekt, currentTimeMillis, "RTH");
                ps.executeUpdate();
            } finally {
                DbUtils.closeQuietly(ps);
            }
        } catch (Exception exc) {
            Log.exception(exc);
        }
    }

    /**
     * Verarbeitet eine empfangene Nachricht und speichert sie in der Datenbank
     *
     * @param header Welche Nachricht
     * @param inbox Ordner, an dem die Nachricht haengt
     */
    public void getMessageBody(Message header, Folder inbox) throws Throwable {
        boolean DELETE_FLAG = true;
        Log.debug("getMessageBody(Message header) START");
        Subproject tmptp = null;
        // Receives the sender's name and address from storeEnvelope and serves as the template for
        // a new customer in createNewKunde.
        Customer tempNewKunde = new Customer();
        Question newQuestion = null;
        Customer newKunde = null;
        Case newVorgang = null;
        Question frageZuID = null;
        Answer antwortZuID = null;
        Question tempFrageZuAntwort = null;
        // Set only when the message ends up as a stored question or a service-center reply; the
        // finally block uses it for the incoming report.
        int subProjektID = 0;
        // Lets the finally block tell success from failure. Only a successful pass releases the
        // locks, sends the reports and commits; after a failure the rollback is left to getEmails.
        boolean exception = false;
        try {
            // storePart returns null when the mail is to be dropped, such as a duplicate
            // Message-ID or a delivery-failure notice handled as such.
            Email newEmail = storePart(header, tempNewKunde);
            setTypes(newEmail);
            demonMessageObject.setEmail(newEmail);

            // setEmail has already received null at this point. The message is flagged deleted
            // without storing anything; without a folder (DistributionJob) there is none to flag.
            if (newEmail == null) {
                int msgNum = header.getMessageNumber();
                if (inbox != null) {
                    inbox.setFlags(msgNum, msgNum, new Flags(Flags.Flag.DELETED), true);
                }
                storeReceiveLog(header, Level.INFO, "MARK DELETED", false);
                Log.debug("getMessageBody(Message header) return ");
                return;
            }

            // The rule result becomes ruleParameter; with five entries it overrides sender,
            // subject, reply path and names in createNewKunde and createNewVorgang.
            ruleParameter = messageChange(header, newEmail);
            // With "messagechange.alter_mime" set to "1", the rule may also hand back a
            // replacement message. As a sixth entry it is removed, leaving the five parameters. As
            // the only entry it is removed and the list cleared, so no parameters apply. An entry
            // of the wrong type is logged and the original message is kept.
            if ("1".equals(Global.getProperty("messagechange.alter_mime", "0"))) {
                try {
                    if (ruleParameter != null) {
                        if (ruleParameter.size() == 6) {
                            header = (Message) ruleParameter.remove(5);
                        } else if (ruleParameter.size() == 1) {
                            header = (Message) ruleParameter.remove(0);
                            ruleParameter.clear();
                        }
                    }
                } catch (Exception e) {
                    Log.exception(e);
                }
            }

            // The raw header block of the message, possibly replaced above, is put in front of any
            // headers already stored on the email.
            newEmail.setHeaders(getAllHeaders(header) + newEmail.getHeaders());
            // With SMTP dates enabled, the email date is taken from the Received header.
            updateEmailDate(newEmail);

            prepareInternalChannels(newEmail, header);

            // Collects the filter options from the multichannel rule; createNewFrage and
            // createNewKunde read a "language" entry from it.
            Map fax = new HashMap();

            Map<?, ?> filterOpt = prepareForFilter(newEmail, header);
            if (filterOpt != null) {
                fax.putAll(filterOpt);
            }

            // An answer-account mail from an operator address is fully handled in
            // checkAnswerAccount. This return still passes through the finally block, so that work
            // is committed.
            if (!checkAnswerAccount(header, newEmail, fax)) {
                return;
            }

            // True when the earlier question was found through the id in the subject; such replies
            // are handled as replies even without the default Reply-To setting.
            boolean weiterleitungRA = false;
            if (Global.isDefaultReplyTo()) {//sonst nur wenn Betreff die Antwortliefer-ID enthaelt
                // With default Reply-To enabled, the last referenced Message-ID is matched against
                // stored questions of this sender.
                frageZuID = findFrageZurID(header, newEmail.getFrom(), account.getAccountName(), true); //aus Message-ID Blatt suchen
            }
            if (frageZuID == null) {//nicht gefunden->endgueltige Antwort?
                String[] referencesLines = header.getHeader("References");
                // If the last reference is one of our autoreplies, the lookup is repeated without
                // the sender restriction. When a question is found and the subject carries an id
                // tag, the tag is cut from the subject.
                if (Global.isDefaultReplyTo()
                        && findMessageIDAutoReply(referencesLines, newEmail.getFrom())) { //endgueltige Antwort auf erzeugte Antwortliefer-ID?
                    frageZuID = findFrageZurID(header, null, account.getAccountName(), false); //aus Message-ID Blatt suchen
                    if (frageZuID != null && findFromSubject(newEmail.getSubject()) != null) {
                        cutSubjectID(newEmail);
                    }
                }

                if (frageZuID == null) {
                    // A subject tag "<.:|EmailID=123>" yields question 123. It is accepted only
                    // for the same account, or, with "extreply.ignorekonto" set to "1", for any
                    // account of the same project. A tag without digits yields "", whose parse
                    // failure is only logged.
                    String subjectId = findFromSubject(newEmail.getSubject()); //aus Subject auslesen
                    if (subjectId != null) {
                        try {
                            int id = Integer.parseInt(subjectId);
                            Question tempFr = API.getServerAPI().getQuestionAPI().load(con, id, false);
                            if (tempFr != null) {
                                if (account.getAccountName().equals(tempFr.getAccountName())
                                        || (Global.getProperty("extreply.ignorekonto", "0").equals("1")
                                        && account.getProjectId() == tempFr.getProjectId())) {
                                    frageZuID = tempFr;
                                    weiterleitungRA = true;
                                }
                            }
                        } catch (NumberFormatException ex) {
                            Log.debug("subject id " + subjectId + "isn't a number in the subject :" + newEmail.getSubject());
                        }
                    }
                }
            }

            antwortZuID = findAntwortZuID(header);
            // A matched question that is a copy of another one (orginal > 0) is always handled as
            // a reply, whatever the Reply-To setting.
            boolean dontUseDefaultReplyTo = frageZuID != null && frageZuID.getOrginal() > 0;

            // Reply branch, taken when a question or answer was matched and replies are accepted;
            // otherwise the mail becomes a normal new question below.
            if (dontUseDefaultReplyTo
                    || ((frageZuID != null || antwortZuID != null) && (Global.isDefaultReplyTo() || weiterleitungRA))) {// Wir haben eine Frage fuer die Antwort gefunden
                // A question matched and no answer did: the mail is a reply to that question.
                if ((frageZuID != null) && (antwortZuID == null)) {//verweis auf Frage
                    demonMessageObject.setSubprojectId(frageZuID.getSubprojectId());
                    // Service-center question: if the sender is no longer a customer of this
                    // project, the mail starts a new customer, question and case; otherwise
                    // createServiceCenterReply adds it to the existing case.
                    if (frageZuID.isServicecenter()) {
                        Customer oldKunde = API.getServerAPI().getCustomerAPI().getCustomer(con, newEmail.getFrom(), project.getId()); //Ermittle vorhandenen Kontakt mit Bezug auf Projekt
                        if (oldKunde == null) {//ist Kunde nicht mehr Teil von diesem Projekt,dann wird aus eingehender Nachricht ein neuer Vorgang und Kontakt angelegt
                            newKunde = createNewKunde(tempNewKunde, newEmail, fax, true, header);
                            newQuestion = createNewFrage(newEmail, fax, header);
                            newVorgang = createNewVorgang(newQuestion, newKunde, header);
                        } else {
                            createServiceCenterReply(newEmail, frageZuID, oldKunde);
                            subProjektID = frageZuID.getSubprojectId();
                        }
                    } else {
                        // Reply to one of our questions: the mail becomes an answer, and its
                        // internal "temp.tmp" attachments (index other than -1) are dropped.
                        int frageID = frageZuID.getOrginal();
                        Answer newAntwort = createNewAntwort(newEmail);
                        Iterator<Attachment> iterator = newAntwort.getAttachments().iterator();
                        while (iterator.hasNext()) {
                            Attachment att = iterator.next();
                            if (att.getFilename().toLowerCase().equals("temp.tmp")) {
                                if (att.getIndex() != -1) {
                                    iterator.remove();
                                }
                            }
                        }

                        newAntwort.setQuestionId(frageZuID.getId());
                        newAntwort.setReturnPath(clearQP(newAntwort.getFrom()));

                        Question orginFrage = null;
                        // For a copy question (orginal != 0), the answer is stored as completed
                        // right away, and the original question is loaded for the checks below.
                        if (frageZuID.getOrginal() != 0) {
                            newAntwort.setStatus("erledigt");
                            newAntwort.setSendTime(System.currentTimeMillis());
                            API.getServerAPI().getAnswerAPI().store(con, newAntwort);
                            API.getServerAPI().getAnswerAPI().storeAttachments(con, newAntwort);
                            orginFrage = API.getServerAPI().getQuestionAPI().load(con, frageID, false);
                        }

                        newAntwort.setTo(clearQP(frageZuID.getFrom()));

                        /* EXTERNE WEITERLEITUNG */
                        Log.debug("##> newEmail.getFrom()=" + newEmail.getFrom());
                        // The sender differs from the original question's sender, so an external
                        // party answered a forwarded copy. The original is marked
                        // "extern-beantwortet", its external and escalation times are set, and a
                        // reply report is queued. A "fragment" answer copy is attached to the
                        // original, sent from the original subproject's addresses.
                        if (orginFrage != null && !newEmail.getFrom().equals(orginFrage.getFrom())) {
                            cutSubjectID(newAntwort);
                            Log.debug("##> orginFrage.getFrom()=" + orginFrage.getFrom());

                            //Zeit setzen, wann externer Antwort einging
                            long currentTime = System.currentTimeMillis();
                            long externeZeit = API.getServerAPI().getQuestionAPI().setExternalTime(con, orginFrage.getId(), currentTime);
                            if (externeZeit > 0) {
                                API.getServerAPI().getLockAPI().setSubprojectExternalTime(con, orginFrage.getId(), externeZeit, orginFrage.getType());
                            }

                            cutSubjectID(orginFrage);
                            orginFrage.setStatus("extern-beantwortet");
                            reports.put(1, orginFrage.getSubprojectId());

                            API.getServerAPI().getQuestionAPI().store(con, orginFrage, true, currentTime);
                            API.getServerAPI().getQuestionAPI().setEscalationStart(con, orginFrage.getId(), currentTime);
                            orginFrage.setEscalationStart(currentTime);

                            Answer secondAntwort = new Answer();
                            secondAntwort.copy(newAntwort);
                            secondAntwort.setStatus("fragment");
                            secondAntwort.setQuestionId(orginFrage.getId()); //haengt an Orginalfrage
                            secondAntwort.setEmailId(0);
                            newAntwort.setEmailDate(System.currentTimeMillis());
                            secondAntwort.setId(0); //Neue Antwort

                            //CC/BCC leeren
                            secondAntwort.setCC("");
                            secondAntwort.setBCC("");
                            Subproject orginalSubproject = API.getServerAPI().getSubprojectAPI().load(con, orginFrage.getSubprojectId());
                            secondAntwort.setFrom(orginalSubproject.getSenderAnswerAddress());
                            secondAntwort.setReturnPath(orginalSubproject.getReplyAddress());

                            // The fragment's comment carries the external sender and the full
                            // header block, appended after any comment copied from the answer.
                            StringBuffer anmerkungbuffer = new StringBuffer(secondAntwort.getComment());
                            anmerkungbuffer.append("\n\n");
                            anmerkungbuffer.append(newEmail.getFrom());
                            anmerkungbuffer.append("\n\n");
                            anmerkungbuffer.append(newEmail.getHeaders());
                            secondAntwort.setComment(anmerkungbuffer.toString());

                            //Neuen Filter fuer die externe Antwort erzeugen
                            Filter extanswer = new Filter();
                            extanswer.setName("__EXT_ANSWER__");
                            extanswer.setSubprojectId(0);
                            extanswer.setPriority(1);
                            extanswer.setFolder(0); //kein Ordner
                            // Filter auf Originalfrage setzen
                            foundFilter(extanswer, orginFrage);
                            // Attachment and email ids are zeroed, as for the answer itself, so
                            // they are stored as new records.
                            List<Attachment> attac = secondAntwort.getAttachments();
                            for (Attachment item : attac) {
                                item.setId(0);
                                item.setEmailId(0);
                            }

                            API.getServerAPI().getQuestionAPI().writeLog(con, 2, orginFrage.getId(), secondAntwort.getId(), 18, bundle.getString("emailDemon.TX349"), false);
                            API.getServerAPI().getQuestionAPI().writeLog(con, 2, orginFrage.getId(), secondAntwort.getId(), 48, bundle.getString("emailDemon.TX355"), false);
                            API.getServerAPI().getAnswerAPI().store(con, secondAntwort);
                            API.getServerAPI().getAnswerAPI().storeAttachments(con, secondAntwort);
                            try {
                                // The rule hook for external replies gets the original question
                                // and the fragment answer; its failures are only logged.
                                Rule rule = API.getServerAPI().getRuleAPI().getActiveRule(con, account.getProjectId(), RuleHelper.getLongName(IServerEmailDemon.class));
                                ServerRuleInvoker.ServerEmailDemon_externalReplyReceived(rule, con, orginFrage, newQuestion, secondAntwort);
                            } catch (Exception e) {
                                Log.exception(e);
                            }
                        }

                        // The copy question is closed and its subject tag removed.
                        if (frageZuID.getOrginal() != 0) {
                            frageZuID.setStatus("erledigt");
                            cutSubjectID(frageZuID);
                            API.getServerAPI().getQuestionAPI().store(con, frageZuID, true);
                        }

                        // Unless an external party answered, the mail is also stored as a new
                        // question with customer and case.
                        if (orginFrage == null || (orginFrage != null && newEmail.getFrom().equals(orginFrage.getFrom()))) {
                            newKunde = createNewKunde(tempNewKunde, newEmail, fax, true, header);
                            newQuestion = createNewFrage(newEmail, fax, header);
                            newVorgang = createNewVorgang(newQuestion, newKunde, header);
                        }
                    }

                    // Only messages with a server number are flagged here; getEmails flags
                    // in-memory copies, which have number 0.
                    int msgNum = header.getMessageNumber();
                    if (msgNum > 0) {
                        inbox.setFlags(msgNum, msgNum, new Flags(Flags.Flag.DELETED), true);
                    }
                    storeReceiveLog(header, Level.INFO, "MARK DELETED", false);
                } else {// Antwort auf Verweis
                    tempFrageZuAntwort = API.getServerAPI().getQuestionAPI().load(con, antwortZuID.getQuestionId(), false);
                    newVorgang = API.getServerAPI().getCaseAPI().load(con, tempFrageZuAntwort.getCaseId());

                    newQuestion = createNewFrage(newEmail, fax, header);
                    /* Speziallfall: Antwort auf Verweisbrief, dann wird eingehende Mail nicht nochmal gefiltert
                     * sondern erhaelt den Wert des Originals
                     */
                    newQuestion.setSubprojectId(tempFrageZuAntwort.getSubprojectId());
                    newQuestion.setIncomingSubproject(tempFrageZuAntwort.getSubprojectId());
                    newQuestion.setPriority(tempFrageZuAntwort.getPriority());
                    if (EmailDemon.FILTER) {
                        Log.message(logmsgid + "Filter: Antwort gefunden -> " + tempFrageZuAntwort.getSubprojectId());
                    }
                }
            } else {//normale Frage
                newKunde = createNewKunde(tempNewKunde, newEmail, fax, true, header);
                newQuestion = createNewFrage(newEmail, fax, header);
                newVorgang = createNewVorgang(newQuestion, newKunde, header);
            }

            // newQuestion stays null for service-center replies and external answers, which then
            // go straight to the finally block.
            if (newQuestion != null) {//Nur wenn Frage von vorherigen Schritten gueltig ist

                if (newQuestion.getCaseId() == 0) {
                    newQuestion.setCaseId(newVorgang.getId());
                }

                // frageFiltern may also reload the project's subproject list.
                Filter zielFilter = frageFiltern(con, newQuestion, project, account, EmailDemon.FILTER, parent);
                if (zielFilter != null) {
                    logEverymail(newQuestion, zielFilter);
                    if (project.getSubprojects().isEmpty())
                    {
                        project.setSubprojects(API.getServerAPI().getProjectAPI().loadSubprojects(con, project.getId(), true));
                    }
                    int stdTp = -1;
                    StringBuffer sb = new StringBuffer();
                    sb.append("ERROR in Destination Filter {n");
                    sb.append("project " + project.getId() + "n");
                    sb.append("destination " + zielFilter.getSubprojectId() + "n");

                    // With "ignorefilterproject" set to "1", a target subproject of another
                    // project is accepted when both projects carry the same non-blank alias.
                    if (Global.getProperty("ignorefilterproject", "0").equals("1")
                            && zielFilter.getProjectId() != project.getId()) {
                        Project aliasp = API.getServerAPI().getProjectAPI().load(con, zielFilter.getProjectId(), true);
                        if (aliasp != null && aliasp.getAlias() != null && !aliasp.getAlias().trim().isEmpty()
                                && aliasp.getAlias().equals(project.getAlias())) {
                            stdTp = zielFilter.getSubprojectId();
                        }
                    }

                    // Otherwise the target must be one of this project's subprojects. An exact
                    // match wins; failing that, the last default receiver in the list is used.
                    // With subprojects A (default), B and C, target C gives C and target X gives
                    // A; with no default and no match the result is -1.
                    if (stdTp == -1) {
                        for (Subproject subproject : project.getSubprojects()) {
                            sb.append("Found subproject " + subproject.getId());
                            sb.append("nStandardreceiver " + subproject.isDefaultReceiver() + "n");
                            if (subproject.isDefaultReceiver()) {
                                stdTp = subproject.getId();
                            }
                            if (subproject.getId() == zielFilter.getSubprojectId()) {
                                stdTp = subproject.getId();
                                break;
                            }
                        }
                    }
                    zielFilter.setSubprojectId(stdTp);
                    sb.append("} destination " + stdTp + "n");
                    tmptp = API.getServerAPI().getSubprojectAPI().load(con, zielFilter.getSubprojectId(), true);

                    // The collected diagnostic text is logged only when the chosen subproject
                    // cannot be loaded.
                    if (tmptp == null) {
                        Log.debug(sb.toString());
                    }

                    // A reply to one of our answers keeps the original question's subproject and
                    // project, whatever the filter chose.
                    if (tempFrageZuAntwort != null) {
                        if (tempFrageZuAntwort.getSubprojectId() != zielFilter.getSubprojectId()) {
                            zielFilter.setSubprojectId(tempFrageZuAntwort.getSubprojectId());
                            zielFilter.setProjectId(tempFrageZuAntwort.getProjectId());
                            Log.message(logmsgid + "Reply: fr.id=" + tempFrageZuAntwort.getId() + "check");
                        }
                    }
                }

                newQuestion.setStatus(zielFilter.getStatus());
                newQuestion.setSubprojectId(zielFilter.getSubprojectId());
                newQuestion.setProjectId(zielFilter.getProjectId());

                boolean reportErledigt = false;
                // Filtered straight to completed: a completed report is queued, the processing end
                // is set one millisecond after the mail date, and the waiting time is set to 0.
                if (zielFilter.getStatus().equals("erledigt")) {
                    reportErledigt = true;
                    reports.put(2, newQuestion.getSubprojectId());
                    if (Global.isLogEveryMail()) {
                        API.getServerAPI().getQuestionAPI().storeMailComplete(con, newQuestion, "06-FILTER", true);
                    }
                    API.getServerAPI().getQuestionAPI().updateQuestion(con, newQuestion.getId(), "bearbeitungsende", newQuestion.getEmailDate() + 1);
                    API.getServerAPI().getQuestionAPI().updateQuestion(con, newQuestion.getId(), "liegezeit", 0);
                }
                newQuestion.setIncomingSubproject(zielFilter.getSubprojectId());
                // A filter folder that does not exist falls back to folder 0.
                de.zalronix.mediatrix.data.Folder test = API.getServerAPI().getFolderAPI().load(con,
                        zielFilter.getFolder());
                if (test != null) {
                    newQuestion.setFolderId(zielFilter.getFolder());
                } else {
                    newQuestion.setFolderId(0);
                }

                if (newQuestion.getCaseId() == 0) {
                    newQuestion.setCaseId(newVorgang.getId());
                }
                newQuestion.setEscalationDate(0);

                // The case's customer may belong to a project other than the target subproject's;
                // then a customer with the same address in the question's project is used instead.
                // Any exception here, including a target subproject that could not be loaded, is
                // only logged.
                Customer kunde = API.getServerAPI().getCustomerAPI().load(con, newVorgang.getCustomerId());

                try {
                    if (kunde.getProjectId() != tmptp.getProjectId()) {
                        Customer kundep = null;
                        //Kontakt ermitteln in anderem Projekt
                        kundep = API.getServerAPI().getCustomerAPI().findCustomer2(con, newQuestion.getFrom(), newQuestion.getProjectId());
                        if (kundep != null) {
                            newVorgang.setCustomerId(kundep.getId());
                            kunde = kundep;
                        }
                    }
                } catch (Exception e) {
                    Log.exception(e);
                }

                // The higher of the filter and question priorities is combined with the customer's
                // priority, or with 1 when no customer was loaded.
                int maxPriority = Math.max(zielFilter.getPriority(), newQuestion.getPriority());
                if (kunde != null) {
                    newQuestion.setPriority(maxPriority, kunde.getPriority());
                } else {
                    newQuestion.setPriority(maxPriority, 1);
                }

                //Anrede
                resolveSalutation(con, kunde, newQuestion);

                // An empty sender is filled from the return path, or else from the first "<...>"
                // in the From header line.
                if (newQuestion.getFrom().length() == 0 && newQuestion.getReturnPath().length() > 0) {
                    newQuestion.setFrom(clearQP(newQuestion.getReturnPath()));
                }
                if (newQuestion.getFrom().length() == 0) {
                    try {
                        String headersFrom = getSender(newQuestion.getHeaders(), "[<](.*)[>]", "from:");
                        if (headersFrom.length() > 0) {
                            newQuestion.setFrom(clearQP(headersFrom));
                        }
                    } catch (Exception e) {
                        Log.exception(e);
                    }
                }

                // The question is stored before flagging and sending, so the autoreply and
                // forwarding work with its stored id and status.
                API.getServerAPI().getQuestionAPI().store(con, newQuestion, true);
                API.getServerAPI().getEmailAPI().storeAttachments(con, newQuestion);
                parent.exportToExternalCategorizer(con, newQuestion, kunde, project, header);
                subProjektID = newQuestion.getSubprojectId();

                // Flagging only marks the message; the message leaves the server when getEmails
                // closes the folder with expunge.
                if (header.getMessageNumber() > 0) {
                    header.setFlag(Flags.Flag.DELETED, true);
                    storeReceiveLog(header, Level.INFO, "MARK DELETED", false);
                }

                //Verschiedene Antworten verschicken wie z.B. Antwort auf Servicecenter, etc.
                sendExternal(tmptp, newQuestion, reportErledigt, kunde, header.getHeader("References"));
                sendAutoreply(newQuestion, kunde, tmptp, header.getHeader("References"), newVorgang);

                // Nachbearbeitung
                postProcessing(tmptp, newQuestion);
                storeInExtension(newQuestion);
            }
            Log.debug("getMessageBody(Message header) End");
        } catch (Throwable ex) {
            // The flag keeps the finally block from committing. The exception goes on to
            // getEmails, which resets the server flags and rolls back.
            exception = true;
            throw ex;
        } finally {
            // After success: the incoming report for the chosen subproject is queued, the locks
            // set during creation are released, the queued reports are sent, and the transaction
            // is committed. ruleParameter is cleared in every case, so the next message starts
            // without rule overrides.
            if (!exception) {
                if (subProjektID > 0) {
                    reports.put(3, subProjektID);
                }
                correct(newQuestion, newKunde, newVorgang);
                updateEmailReport();
                if (!con.getAutoCommit()) {
                    con.commit();
                }
            }
            if (ruleParameter != null) {
                ruleParameter.clear();
            }
        }
    }

    /**
     * Prueft, ob die Nachricht an ein Antwort-Konto von einem bekannten Absender
     * kommt. Falls ja, wird sie fuer jeden Empfaenger (To/CC) als Antwort zur
     * passenden Frage oder, wenn keine Frage gefunden wird, als Servicecenter-Frage
     * gespeichert und zum Loeschen markiert.
     *
     * @return false, wenn die Nachricht damit erledigt ist und nicht
     * weiterverarbeitet werden soll, sonst true.
     */
    private boolean checkAnswerAccount(Message header, IEmail newEmail, Map<?, ?> fax) throws SQLException, MessagingException {
        // Recipients come from getToAndCC, so To, CC and BCC addresses all count, lowercased and
        // without duplicates. The DELETED flag is set once per recipient. A mail without
        // recipients stores nothing but still returns false, so getMessageBody stops.
        if (account.isAnswerAccount() && checkAbsender(newEmail.getFrom())) {
            Log.debug("##> Antwort-Konto");
            String[] tocc = getToAndCC(header, newEmail);
            for (int i = 0; i < tocc.length; i++) {
                Vector<String> action = new Vector<String>();
                Question frg = findePassendeFrage(header, tocc[i], action);
                Log.debug("##> Identifizierte Frage:" + frg);
                if (frg != null) {
                    speichereAntwort(header, newEmail, frg, action);
                } else {
                    speichereSCFrage(header, newEmail, tocc[i], fax, action);
                }
                header.setFlag(Flags.Flag.DELETED, true);
                storeReceiveLog(header, Level.INFO, "MARK DELETED", false);
            }
            if (ruleParameter != null && tocc.length > 0) {
                ruleParameter.clear();
            }
            return false;
        }
        return true;
    }

    /**
     * Clears the locks set while the records were created and rewrites their deleted-at values;
     * records without an id are skipped.
     */
    private void correct(Question newQuestion, Customer newKunde,
            Case newVorgang) throws SQLException {
        correctFrage(newQuestion);
        correctVorgang(newVorgang);
        correctKunde(newKunde);
    }

    /**
     * The email gets the type of a social channel whose type name equals the account protocol,
     * ignoring case; with several matches, the last one wins.
     */
    private void setTypes(IEmail email) {
        if (email != null) {
            List<ISSocialChannel> extensions = ExtensionDirectory.INSTANCE.getSocialChannelServerExtensions();
            for (ISSocialChannel channel : extensions) {
                if (account.getProtocol().toLowerCase().equals(Email.getType(channel.getType()).toLowerCase())) {
                    email.setType(channel.getType());
                }
            }
        }

    }

    private void logEverymail(Question newQuestion, Filter zielFilter) throws SQLException {
        if (Global.isLogEveryMail()) {
            API.getServerAPI().getQuestionAPI().storeMailInput(con, newQuestion, account, zielFilter, newQuestion.getEmailDate());
        }
    }

    /**
     * External forwarding applies when the subproject has a forwarding address, except for replies
     * whose last reference is one of our autoreplies.
     */
    private boolean isExternal(Subproject subproject, Question newQuestion, String[] referencesLines) throws MessagingException, SQLException {
        boolean external = !subproject.getExternalEmail().trim().isEmpty();
        if (external && findMessageIDAutoReply(referencesLines, newQuestion.getFrom())) {
            external = false;
        }

        return external;
    }

    /**
     *
     * Send the email directly to an external side.
     *
     * @param subproject the subproject which has the answer.
     * @param question the question.
     * @param reportCompleted if the answer of the subproject is completed.
     * @param customer the customer.
     * @param referencesLines
     * @throws java.sql.SQLException
     * @throws javax.mail.MessagingException
     */
    private void sendExternal(final Subproject subproject, final Question question, final boolean reportCompleted, final Customer customer, final String[] referencesLines) throws SQLException, MessagingException {
        // Forwarding needs an external address, forwarding enabled for the project, permission
        // from the preExternalSend rule (asked only when the first two hold) and a real subproject
        // id. Once past that check, postExternalSend runs in every case. The question's To is
        // switched to the external address only for the send and restored afterwards.
        final boolean externeStelle = isExternal(subproject, question, referencesLines);
        final String oldTo = question.getTo();
        if (externeStelle && project.isExternalForwarding() && (this.preExternalSend(subproject, question, customer))
                && question.getSubprojectId() > 0) {
            try {
                boolean reserviertFLAG = false;

                // If the forwarding address is one of this project's own addresses, an alarm demon
                // message is raised instead of sending to it.
                if (ReceiveUtil.checkMyAddress(this.con, this.logmsgid, project, subproject.getExternalEmail())) {
                    final Question alarm = new Question();
                    alarm.copy(question);
                    alarm.setSubject(bundle.getString("emailDemon.TX184") + project.getName());
                    final String error = bundle.getString("emailDemon.TX185") + bundle.getString("emailDemon.TX186") + bundle.getString("emailDemon.TX187") + bundle.getString("emailDemon.TX188") + subproject.getName() + ".\n\n" +
                            bundle.getString("emailDemon.TX190") + bundle.getString("emailDemon.TX191") + bundle.getString("emailDemon.TX192") + question.getSubject() + "\n" + question.getBody();
                    createDemonMessageObject(parent.FORWARD_EXTERNAL, alarm, subproject.getName(), "", error);
                } else {
                    // The question is reserved when checkgetWeitergeleitetAnProjekt reports the
                    // forwarding address.
                    if (ReceiveUtil.checkgetWeitergeleitetAnProjekt(this.con, subproject.getExternalEmail())) {
                        reserviertFLAG = true;
                    }

                    question.setForwardedTo(subproject.getExternalEmail());
                    question.setTo(subproject.getExternalEmail());
                    this.reports.put(4, question.getSubprojectId());
                    question.setSendToCC(!subproject.isIgnoreCC_Ext());
                    // Reply expected: the question stays open as "extern-weitergeleitet", and
                    // escalation starts on the original question (for a copy) or on the question
                    // itself. After a successful send, a copy with cleared ids and CC/BCC is
                    // stored under the sent message id, and the id is recorded in the autoreply
                    // table. On failure the question goes back to "neu" with the error text, and a
                    // demon message is raised.
                    if (subproject.isExternalReply()) {
                        question.setReserved(reserviertFLAG);
                        question.setStatus("extern-weitergeleitet");

                        API.getServerAPI().getQuestionAPI().store(this.con, question, true);
                        API.getServerAPI().getQuestionAPI().writeLog(this.con, 2, question.getId(), 0, 11, subproject.getExternalEmail(), false);
                        ReceiveUtil.fakeReportTeilprojektExternStelle(this.con, this.logmsgid, question.getId());
                        int frageid = 0;
                        if (question.getOrginal() != 0) {
                            frageid = question.getOrginal();
                        } else {
                            frageid = question.getId();
                        }
                        API.getServerAPI().getQuestionAPI().setEscalationStart(this.con, frageid, System.currentTimeMillis());
                        if (frageid == question.getId()) {
                            question.setEscalationStart(System.currentTimeMillis());
                        }

                        // The copy is taken while To still holds the external address, so the
                        // stored copy records the forwarding target.
                        final Question fakeFrage = new Question();
                        fakeFrage.copy(question);
                        for (final MetaInformationInt meta : fakeFrage.getMetaInformationList()) {
                            meta.setId(0);
                        }
                        fakeFrage.setId(0);
                        fakeFrage.setEmailId(0);
                        fakeFrage.setCC("");
                        fakeFrage.setBCC("");

                        boolean r = true;
                        final StringBuffer exBuffer = ReceiveUtil.sendDirectly(this.con, question, 0, false, false, true, false, false);
                        question.setTo(oldTo);

                        if (exBuffer.length() > 0) {
                            r = false;
                        }
                        if (r) {
                            fakeFrage.setMessageId(question.getMessageId());
                            API.getServerAPI().getQuestionAPI().store(this.con, fakeFrage, true);
                            try {
                                API.getServerAPI().getAutoReplyAPI().store(this.con, question.getMessageId(), subproject.getExternalEmail(), false);
                            } catch (IllegalArgumentException e) {
                                Log.logwarn(e.getMessage());
                            }
                        } else {
                            question.setStatus("neu");
                            question.setComment("Error while forwarding this question:\n" + exBuffer.toString());
                            API.getServerAPI().getQuestionAPI().store(this.con, question, true);
                            createDemonMessageObject(parent.FORWARDE_EXTERNAL_RESPONSE, question, subproject.getName(), bundle.getString("MonitorThread.TX4"), exBuffer.toString());
                        }
                    } else {
                        // No reply expected: a successful send completes the question and queues a
                        // completed report unless the caller already reported it. A failure only
                        // adds the error text and a demon message, leaving the status as the
                        // filter set it.
                        final StringBuffer exBuffer = ReceiveUtil.sendDirectly(this.con, question, 0, false, false, true, false, false);
                        question.setTo(oldTo);

                        if (exBuffer.length() == 0) {
                            question.setStatus("erledigt");
                            if (!reportCompleted) {
                                reports.put(2, question.getSubprojectId());
                            }
                            ReceiveUtil.fakeReportTeilprojektExternStelle(this.con, this.logmsgid, question.getId());
                        } else {
                            question.setComment("Error while forwarding this question:\n" + exBuffer.toString());
                            createDemonMessageObject(parent.FORWARD_EXTERNAL, question, subproject.getName(), bundle.getString("MonitorThread.TX4"), exBuffer.toString());
                        }
                        API.getServerAPI().getQuestionAPI().store(this.con, question, true);
                    }
                }
            }
            finally {
                this.postExternalSend(subproject, question, customer);
            }
        }
    }

    /**
     * The account name, or "DEFAULT" when there is no account, is written to the question's log.
     */
    private void kontoWriteLog(final Question question) throws SQLException {
        if (question != null) {
            API.getServerAPI().getQuestionAPI().writeLog(con, 2, question.getId(), 0, 20, bundle.getString("emailDemon.TXs4") + " " + ((account != null) ? account.getAccountName() : "DEFAULT"), false);
        }
    }

    /**
     * Variant for questions without a JavaMail message, such as the imported ones, reading
     * References from the stored headers.
     */
    private boolean sendAutoreply(final Question newQuestion, final Customer kunde, final Subproject subproject) throws SQLException, MessagingException {
        final String header = newQuestion.getHeader("References");
        // Only the single References header is passed on; none when the header is absent.
        final String[] referencesLine = header == null ? null : new String[] {header};
        Log.loginfo("sendAutoreply found this references-lines in header-field: " + Arrays.toString(referencesLine));
        return sendAutoreply(newQuestion, kunde, subproject, referencesLine, null);
    }

    /**
     *
     * Sends a simple autoreply to the customer.
     *
     * @param newQuestion the question.
     * @param kunde the customer to reply.
     * @param subproject the subproject that sends this.
     * @param referencesLine
     * @param ccase
     * @return true if the autoreply was sent.
     * @throws java.sql.SQLException
     * @throws javax.mail.MessagingException
     */
    private boolean sendAutoreply(final Question newQuestion, final Customer kunde, final Subproject subproject,
            final String[] referencesLine, final Case ccase) throws SQLException, MessagingException {

        // Returns true only when an autoreply was actually sent without send errors. It requires
        // the acknowledgement mail to be active for the subproject, a real subproject id, and a
        // last reference that is not one of our autoreplies. A customer with autoreply turned off
        // gets only a log entry; otherwise the blacklist decides. postAutoReplySend runs whenever
        // the blacklist passed, even if the rule or the limits then stopped the send.
        boolean r = false;

        final String[] myReferencesLine;
        if (referencesLine == null) {
            myReferencesLine = new String[0];
        } else {
            myReferencesLine = referencesLine;
        }
        if (subproject.getAutoReplyConfiguration().isQuittanceMailActive() //Auto Antwort eingestellt
                && (newQuestion.getSubprojectId() > 0) // keine Selbstgeladene Quittenz
                && !findMessageIDAutoReply(myReferencesLine, newQuestion.getFrom()) //wenn Email sich auf bereits empfangen Mails bezieht, an den selben Absender ...
                ) // .. nicht antworten
        {
            boolean access = false;

            if (!kunde.isAutoAnswer()) {
                try {
                    API.getServerAPI().getQuestionAPI().writeLog(con, 2,
                            newQuestion.getId(), 0, 19, bundle.getString("emailDemon.TXs3") + " " + "_AUTOREPLY_SENT_" + bundle.getString("emailDemon.TXs5"), false);
                } catch (Exception e) {
                    Log.exception(e, true);
                }
                access = false;
            } else {
                access = checkBlacklist(newQuestion);
            }
            if (access) {
                Question autoreply = null;

                final Question tmpmail = new Question();
                // The acknowledgement template, or its out-of-hours alternative, is copied with
                // all ids cleared, so it is stored and sent as a new mail.
                autoreply = this.loadQuittanceMail(subproject);
                tmpmail.copy(autoreply);
                for (final MetaInformationInt meta : tmpmail.getMetaInformationList()) {
                    meta.setId(0);
                }
                tmpmail.setGlobalStatus("in Bearbeitung");
                tmpmail.setId(0);
                tmpmail.setEmailId(0);

                tmpmail.setSubprojectId(subproject.getId());
                // Addressed to the return path when there is one, else to the sender.
                if (newQuestion.getReturnPath().trim().length() > 0) {
                    tmpmail.setTo(clearQP(newQuestion.getReturnPath()));
                } else {
                    tmpmail.setTo(clearQP(newQuestion.getFrom()));
                }

                tmpmail.setFrom(clearQP(subproject.getReplyAddress()));

                tmpmail.setEmailDate(newQuestion.getEmailDate());

                tmpmail.setCaseId(newQuestion.getCaseId());
                tmpmail.setAutoAnswer(true);
                if (newQuestion.getSubject() != null) {
                    tmpmail.setAutoAnswerSubject(newQuestion.getSubject());

                } else {
                    tmpmail.setAutoAnswerSubject("");

                }
                // ForwardedTo mirrors To; CC is copied from the question only when the subproject
                // does not ignore CC.
                tmpmail.setForwardedTo(tmpmail.getTo());
                tmpmail.setSendToCC(!subproject.getAutoReplyConfiguration().isIgnoreCC());
                if (!subproject.getAutoReplyConfiguration().isIgnoreCC()) {
                    tmpmail.setCC(newQuestion.getCC());
                }

                // Checks the per-customer limits first, then lets the rule override the outcome.
                final boolean autoreplysend = this.isAutoReplyAllowed(newQuestion, kunde, subproject, tmpmail);

                if (autoreplysend) {

                    this.resolveAutoReplyMX(tmpmail, newQuestion, kunde);

                    // The autoreply references the incoming Message-ID.
                    final Email em = tmpmail;
                    em.setReferences(newQuestion.getMessageId());
                    em.setOperatorId(0);// System

                    try {
                        r = true;
                        final StringBuffer exBuffer = ReceiveUtil.sendDirectly(con, em, 0, false, false, true, false, false, kunde);

                        if (exBuffer.length() > 0) {
                            r = false;
                        }

                        if (r) {
//Anzahl gesendeter AutoMails an den Kunden erhöhen
                            if ((project.getAutoReplayMaxCount() != 0) || (project.getAutoReplyMaxTime() != 0)) {
                                kunde.setAutoReplyCount(kunde.getAutoReplyCount() + 1);
                                kunde.setAutoReplyTime(System.currentTimeMillis());
                                API.getServerAPI().getCustomerAPI().store(con, kunde, true);
                            }

                            try {
                                // The sent id is recorded in the autoreply table; a failure there
                                // only gives a warning.
                                API.getServerAPI().getAutoReplyAPI().store(con, em.getMessageId(), newQuestion.getFrom(), true);
                            } catch (Exception e) {
                                Log.logwarn(e.getMessage());
                            }

                            final Answer fakeAntwort = new Answer();
                            fakeAntwort.setQuestionId(newQuestion.getId());
                            fakeAntwort.setEmailId(newQuestion.getEmailId());

                            fakeAntwort.setFrom(clearQP(tmpmail.getFrom()));

                            fakeAntwort.setTo(clearQP(tmpmail.getTo()));

                            fakeAntwort.setBody(tmpmail.getBody());

                            fakeAntwort.setEmailDate(System.currentTimeMillis());
                            fakeAntwort.setSendTime(System.currentTimeMillis());
                            try {
                                API.getServerAPI().getQuestionAPI().writeLog(con, 2, newQuestion.getId(), 0, 19, bundle.getString("emailDemon.TXs3") + " " + "_AUTOREPLY_SENT_", false);
                            } catch (Exception e) {
                                Log.exception(e, true);
                            }
                        } else {
                            // A failed send raises a demon message carrying the SMTP error text.
                            final String info = bundle.getString("ReceiveThread.TX3") + bundle.getString("MonitorThread.TX3") + bundle.getString("MonitorThread.TX4");
                            createDemonMessageObject(parent.AUTOREPLY, tmpmail, subproject.getName(), info, exBuffer.toString());
                        }
                    } catch (final Exception ex2) {
                        Log.exception(ex2, true);
                    }
                }

                this.postAutoReplySend(subproject, newQuestion, kunde, tmpmail);
            }
        }
        return r;
    }

    /**
     * The alternative acknowledgement is used only when one is configured and the current time
     * counts as off-hours. With "send off working time" set, that means the subproject has working
     * times and now is outside its escalation week times. Otherwise it means the auto-reply
     * configuration itself reports off-hours now.
     */
    private Question loadQuittanceMail(final Subproject subproject) throws SQLException {
        this.initQuittances(subproject);
        if (subproject.isAlternativeQuittanceFilled()) {
            final long currentTimeMillis = System.currentTimeMillis();
            if (subproject.getAutoReplyConfiguration().isSendOffWorkingTime()) {
                if (subproject.isWorkTime()) {
                    if (!subproject.getEscalationWeekTimes().isWorkingTime(currentTimeMillis)) {
                        return subproject.getAlternativeQuittance();
                    }
                }
            } else {
                if (subproject.getAutoReplyConfiguration().isOffWorkingTime(currentTimeMillis)) {
                    return subproject.getAlternativeQuittance();
                }

            }
        }
        return subproject.getQuittance();
    }

    /**
     * Loads the templates once per subproject object, triggered by a missing main template; an
     * alternative id of -1 means none is configured.
     */
    private void initQuittances(final Subproject subproject) throws SQLException {

        if (subproject.getQuittance() == null) {
            final int alternativeQuittanceMail = subproject.getAutoReplyConfiguration().getAlternativeQuittanceMail();
            if (alternativeQuittanceMail != -1) {
                subproject.setAlternativeQuittance(API.getServerAPI().getQuestionAPI().load(this.con, alternativeQuittanceMail, true));
            }
            subproject.setQuittance(API.getServerAPI().getQuestionAPI().load(this.con, subproject.getAutoReplyConfiguration().getQuittanceMail(), true));
        }
    }

    /**
     * The limit check runs first, and its result is passed to the rule, which can allow or refuse
     * regardless.
     */
    private boolean isAutoReplyAllowed(final Question newQuestion, final Customer kunde,
            final Subproject subproject, final Question tmpmail) throws SQLException {

        final boolean autoreplysend = this.checkProjektAutoReply(kunde);
        // if mail is allowed continue
        return this.preAutoReplySend(subproject, newQuestion, kunde, tmpmail, autoreplysend);
    }

    /**
     * Every extension of this unit gets the question; a failing extension does not stop the
     * others.
     */
    private void storeInExtension(final ErpsData data) {
        try {
            final String unitName = UnitDirectory.getInstance().getUnitInfo().getMXUnitName();
            final Set<IMediatrixExtension> extensions = ExtensionDirectory.INSTANCE.getAndRegisterExtensionRulesByUnit(unitName, false);
            for (final IMediatrixExtension iMediatrixExtension : extensions) {
                try {
                    iMediatrixExtension.store(con, data, 2, 1);
                } catch (Exception e) {
                    Log.exception(e);
                }
            }
        } catch (final Throwable t) {
            Log.exceptionThrowable(t);
        }
    }

    /**
     * A null customer is always allowed. With a limit set, the first autoreply on a new day of the
     * year resets the customer's counter and time to 0, stores them and allows the reply. On the
     * same day, the reply is refused when the count has reached maxCount or when no more than
     * maxTime minutes have passed since the last one. Count setting 1 (5 replies) with 5 already
     * sent today refuses, and time setting 3 (3 minutes) with the last reply 2 minutes ago
     * refuses.
     */
    public boolean checkProjektAutoReply(final Customer kunde) throws SQLException {

        if (kunde == null) {
            return true;
        }

        //Wählt die 'project.getAutoReplyMaxCount()-Zahl' aus dem Array aus
        final int maxCount = countA[project.getAutoReplayMaxCount()];
        final int maxTime = timeA[project.getAutoReplyMaxTime()];
        if ((maxCount != 0) || (maxTime != 0)) {
            Log.message("maxCount: " + maxCount + " maxTime:" + maxTime);
            final int kundeAutoReplySent = kunde.getAutoReplyCount();
            final long kundeAutoReplyTime = kunde.getAutoReplyTime();
            final Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(kundeAutoReplyTime);
            final int lasttimed = cal.get(Calendar.DAY_OF_YEAR);

            final Calendar aktcal = Calendar.getInstance();
            aktcal.setTimeInMillis(System.currentTimeMillis());
            final int aktdayd = aktcal.get(Calendar.DAY_OF_YEAR);
            //Wenn Mail nicht vom selben Datum ist, Setze den Counter auf 0

            if (lasttimed != aktdayd) {
                kunde.setAutoReplyCount(0);
                kunde.setAutoReplyTime(0);
                API.getServerAPI().getCustomerAPI().store(con, kunde, true);
            } //Wenn MaxCount erreicht ist oder MaxTime seit der letzten Auto-Antwort noch nicht vergangen ist
            else if (((maxCount != 0) && (kunde.getAutoReplyCount() >= maxCount)) || ((maxTime != 0) && (System.currentTimeMillis() - kunde.getAutoReplyTime()) <= (maxTime * 60 * 1000))) {
                final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEE d. MMM  yyyy, HH:mm");
                final String time = simpleDateFormat.format(new Date(kundeAutoReplyTime));
                Log.message("KundeID:" + kunde.getId() + " Sent: " + kundeAutoReplySent + " Time:" + time);
                return false;
            }
        }

        return true;
    }

    /**
     * Writes the cleared lock fields directly as column updates, besides resetting them on the
     * object.
     */
    private void correctFrage(final Question newQuestion) throws SQLException {
        if ((newQuestion != null) && (newQuestion.getId() > 0)) {
            Log.debug("update the question: " + newQuestion.getId());
            newQuestion.setLockedAt(0);
            newQuestion.setLockedBy(0);
            API.getServerAPI().getQuestionAPI().updateQuestion(con, newQuestion.getId(), "gesperrtam", new Long(0));
            API.getServerAPI().getQuestionAPI().updateQuestion(con, newQuestion.getId(), "gesperrtvon", new Integer(0));
            API.getServerAPI().getQuestionAPI().updateQuestion(con, newQuestion.getId(), "geloeschtam", newQuestion.getDeletedAt());
        }
    }

    private void correctVorgang(Case newVorgang) throws SQLException {
        if ((newVorgang != null) && (newVorgang.getId() > 0)) {
            Log.debug("update the case: " + newVorgang.getId());
            newVorgang.setLockedAt(0);
            newVorgang.setLockedBy(0);
            API.getServerAPI().getCaseAPI().updateCase(con, newVorgang.getId(), "gesperrtam", new Long(0));
            API.getServerAPI().getCaseAPI().updateCase(con, newVorgang.getId(), "gesperrtvon", new Integer(0));
            API.getServerAPI().getCaseAPI().updateCase(con, newVorgang.getId(), "geloeschtam", newVorgang.getDeletedAt());
        }
    }

    private void correctKunde(final Customer newKunde) throws SQLException {
        if ((newKunde != null) && (newKunde.getId() > 0)) {
            Log.debug("update the customer: " + newKunde.getId());
            newKunde.setLockedAt(0);
            newKunde.setLockedBy(0);
            API.getServerAPI().getCustomerAPI().updateCustomer(con, newKunde.getId(), "gesperrtam", new Long(0));
            API.getServerAPI().getCustomerAPI().updateCustomer(con, newKunde.getId(), "gesperrtvon", new Integer(0));
            API.getServerAPI().getCustomerAPI().updateCustomer(con, newKunde.getId(), "geloeschtam", newKunde.getDeletedAt());
        }
    }

    /**
     * For answer-account mail to a recipient without a matching question. The recipient becomes
     * the customer, created without a search when unknown. The mail is stored as a completed
     * service-center question in the project's default-receiver subproject and the customer's
     * default case.
     */
    private void speichereSCFrage(final Message header, final IEmail newEmail, final String email,
            final Map fax, final Vector<String> action) throws SQLException {
        Customer kunde = API.getServerAPI().getCustomerAPI().findCustomer2(con, email, account.getProjectId());
        if (kunde == null) {
            Log.debug("##> Neuen Kunden anlegen");
            Customer tempKunde = new Customer();
            tempKunde.setEmail(email);
            kunde = this.createNewKunde(tempKunde, newEmail, fax, false, header); // neuen Kunden anlegen
            Log.debug("##> Neuer Kunde angelegt " + kunde.getEmail());
        }

        // Empty options, so the language comes from detection rather than from the filter options.
        final Question scfrage = createNewFrage(newEmail, new HashMap(), header);

        scfrage.setServicecenter(true);
        scfrage.setSubprojectId(getDefaultTP(project).getId());

        scfrage.setCaseId(kunde.getDefaultCaseId());
        scfrage.setStatus("erledigt");

        Log.debug("##>\n##>Als ServiceCenter-Frage gespeichert.");

        API.getServerAPI().getQuestionAPI().store(con, scfrage, true);
        this.kontoWriteLog(scfrage);
        if ((action != null) && (action.size() > 0)) {
            API.getServerAPI().getQuestionAPI().writeLog(this.con, 2, scfrage.getId(), 0, 19, "action : " + action.get(0), false);
        }

        this.correctFrage(scfrage);
        API.getServerAPI().getEmailAPI().storeAttachments(con, newEmail);
    }

    /**
     * The mail is stored as a completed answer to the found question; a question still "neu" or
     * "weitergeleitet" is completed as well.
     */
    private void speichereAntwort(final Message header, final IEmail newEmail, final Question frage, final Vector<String> action) throws SQLException {

        final Answer ans = new Answer();
        //Answer kopieren
        ans.copy(newEmail);
        ans.setQuestionId(frage.getId());
        ans.setSendTime(System.currentTimeMillis());
        ans.setEmailDate(System.currentTimeMillis());
        ans.setStatus("erledigt");
        if ("neu".equals(frage.getStatus())
                || "weitergeleitet".equals(frage.getStatus())
                || "weitergeleitet".equals(frage.getStatus())) {
            frage.setStatus("erledigt");
            API.getServerAPI().getQuestionAPI().store(this.con, frage, false);
            Log.debug("##>\n##>Ursprüngliche Frage erledigt.");
        }
        Log.debug("##>\n##>Als Antwort gespeichert.");

        if ((action != null) && (action.size() > 0)) {
            API.getServerAPI().getQuestionAPI().writeLog(this.con, 2, frage.getId(), 0, 19, "action : " + action.get(0), false);
        }
        API.getServerAPI().getAnswerAPI().store(con, ans);
        API.getServerAPI().getEmailAPI().storeAttachments(con, newEmail);
    }

   /**
    * Returns null when the recipient is not a customer of the project. Otherwise three lookups
    * among the customer's live, non-service-center questions are tried in order, each switchable
    * by a setting that defaults to "1": In-Reply-To, then any References or In-Reply-To id, then
    * the subject. The first hit is loaded, and v receives "replyto", "references" or "subject". A
    * SQL error is logged with its query and rethrown.
    */
   private Question findePassendeFrage(Message msg, String email, Vector<String> v)
           throws MessagingException, SQLException {
      Question frg = null;
      String qry = "";
      java.sql.PreparedStatement ps;
      java.sql.ResultSet rs;
      int fid;

      Log.debug("$$> serverKunde:" + API.getServerAPI().getCustomerAPI());
      Log.debug("$$> konto:" + account);
      Customer kunde = API.getServerAPI().getCustomerAPI().findCustomer2(
              con, email, account.getProjectId());
      if (kunde == null)
         return null;

      try {
         /*
          * getheader("In-Reply-To")
          *
          * Wenn der In-Reply-To-Header gefuellt ist, suche direkt nach einer passenden Referenz
          */
         if (Global.getProperty("antwortkonto.replyto", "1").equals("1")) {
            String[] hdrs = msg.getHeader("In-Reply-To");
            if (hdrs != null && hdrs.length > 0) {
               String inReplyTo = hdrs[0];
               qry = "SELECT f.id FROM frage f "
                    + " INNER JOIN email e ON f.emailid = e.id "
                    + " INNER JOIN vorgang v ON v.id = f.vorgangid "
                    + " INNER JOIN kunde k ON k.id = v.kundenid "
                    + " WHERE "
                    + "    f.geloeschtam = 0 "
                    + "    AND v.geloeschtam = 0 "
                    + "    AND f.servicecenter = 0 "
                    + "    AND k.id = ? ";
               // When several questions share the id, the newest mail (emaildate descending) wins.
               qry += " AND e.messageid  = ? ORDER BY emaildate DESC";
               ps = con.prepareStatement(qry);
               ps.setInt(1, kunde.getId());
               ps.setString(2, inReplyTo);

               rs = ps.executeQuery();
               fid = -1;
               if (rs.next())
                  fid = rs.getInt(1);
               rs.close();
               ps.close();

               if (fid > 0) {
                  frg = API.getServerAPI().getQuestionAPI().load(con,
                          fid, false);
                  Log.debug("KundenId: " + kunde.getId());
                  Log.debug("Reply.to: " + inReplyTo);
                  Log.debug("fid: " + fid);
                  v.add(new String("replyto"));
                  return frg;
               }
            }
         }
         /*
          * .getheader("References")
          *
          * Ansonsten versuche es beim Parsen der Referenzen.
          */
         if (Global.getProperty("antwortkonto.references", "1").equals("1")) {
            Vector<String> vrefs = getReferencesFromMessage(msg);
            if (vrefs != null && vrefs.size() > 0) {
               qry = "SELECT f.id FROM frage f "
                    + " INNER JOIN email e ON f.emailid = e.id "
                    + " INNER JOIN vorgang v ON v.id = f.vorgangid "
                    + " INNER JOIN kunde k ON k.id = v.kundenid "
                    + " WHERE "
                    + "    f.geloeschtam = 0 "
                    + "    AND v.geloeschtam = 0 "
                    + "    AND f.servicecenter = 0 "
                    + "    AND k.id = ? ";
               // One placeholder per reference, numbered after the customer id: three references
               // give "( e.messageid = ? OR e.messageid = ? OR e.messageid = ? )" with parameters
               // 2 to 4.
               if (vrefs.size() > 1) {
                  qry = qry + "AND ( ";
                  for (int i = 0; i < vrefs.size(); i++) {
                     qry = qry + " e.messageid  = ? ";
                     if ((i + 1) < vrefs.size())
                        qry = qry + " OR ";
                  }
                  qry = qry + " ) ";
               } else if (vrefs.size() == 1) {
                  qry = qry + " AND messageid = ? ";
               }
               qry += " ORDER BY emaildate DESC";
               ps = con.prepareStatement(qry);

               ps.setInt(1, kunde.getId());

               for (int i = 0; i < vrefs.size(); i++) {
                  // Parameter 1 is the customer id, so the references start at index 2.
                  ps.setString(2 + i, vrefs.get(i));
                  Log.debug("vrefs: " + vrefs.get(i));
               }

               rs = ps.executeQuery();

               fid = -1;
               if (rs.next())
                  fid = rs.getInt(1);
               rs.close();
               ps.close();

               if (fid > 0) {
                  frg = API.getServerAPI().getQuestionAPI().load(con,
                          fid, false);
                  Log.debug("fid: " + fid);
                  v.add(new String("references"));
                  return frg;
               }
            }
         }
         /*
          * Wenn beides nicht funktioniert, versuchen wir es mit dem Subject
          */
         if (Global.getProperty("antwortkonto.subject", "1").equals("1")) {
            // Reply prefixes are stripped and the rest is matched as a substring with LIKE. This
            // query has no ORDER BY, so the database decides which of several matches comes first.
            String sub = clearReRe(msg.getSubject());

            qry = "SELECT f.id FROM frage f "
                    + " INNER JOIN email e ON f.emailid = e.id "
                    + " INNER JOIN vorgang v ON v.id = f.vorgangid "
                    + " INNER JOIN kunde k ON k.id = v.kundenid "
                    + " WHERE "
                    + "    f.geloeschtam = 0 "
                    + "    AND v.geloeschtam = 0 "
                    + "    AND f.servicecenter = 0 "
                    + "    AND k.id = ? ";
            qry += " AND e.subject LIKE ?";
            ps = con.prepareStatement(qry);

            ps.setInt(1, kunde.getId());
            ps.setString(2, "%" + sub + "%");

            rs = ps.executeQuery();

            fid = -1;
            if (rs.next())
               fid = rs.getInt(1);

            rs.close();
            ps.close();

            if (fid > 0) {
               frg = API.getServerAPI().getQuestionAPI().load(con,
                       fid, false);
               Log.debug("KundeId: " + kunde.getId());
               Log.debug("Sub: " + sub);
               Log.debug("fid: " + fid);
               v.add(new String("subject"));
               return frg;
            }
         }
      } catch (SQLException ex) {
         Log.message("findePassendeFrage: " + qry);
         throw ex;
      }
      return frg;
   }

   /**
    * Entfernt re: fwd: aw: wg: vor dem Subject
    */
   public String clearReRe(String subject) {
      // A null subject becomes "...". Each round removes a leading "re:", "aw:", "wg:" or "fwd:"
      // (any case) plus the one character after the colon: "Re: AW: Hello" becomes "AW: Hello" and
      // then "Hello". The loop stops when nothing would remain after the prefix, so "Re:" is
      // returned as it is.
      if (subject == null)
         subject = "...";

      Pattern pattern = Pattern
              .compile("^((re\\:)|(aw\\:)|(wg\\:)|(fwd\\:)).*");
      Matcher m = pattern.matcher(subject.toLowerCase().trim());
      boolean ok = true;
      while (m.find() && ok) {
         if (m.end(1) + 1 < subject.length()) {
            subject = subject.substring(m.end(1) + 1);
            m = pattern.matcher(subject.toLowerCase().trim());
         } else {
            ok = false;
         }
      }
      return subject.trim();
   }

   /**
    * TO: und CC: Adressen.
    */
   private String[] getToAndCC(Message header, IEmail newEmail) {
      // Collects To, CC and BCC addresses, lowercased and without duplicates, in no fixed order. A
      // message without recipients gives an empty array. If reading the recipients fails, the
      // email's To and CC strings are split at ';' and ',' instead.
      HashSet<String> mails = new HashSet<String>();
      try {
         Address[] adr = header.getAllRecipients();
         if (adr == null)
            return new String[0];
         for (int i = 0; i < adr.length; i++) {
            if (adr[i] instanceof InternetAddress)
               mails.add(((InternetAddress) adr[i]).getAddress()
                       .toLowerCase());
         }
         String ret[] = new String[mails.size()];
         Iterator<String> it = mails.iterator();
         int i = 0;
         Log.debug("##> TO: and CC: ");
         while (it.hasNext()) {
            ret[i++] = it.next();
            Log.debug("##> " + ret[i - 1]);
         }
         return ret;
      } catch (MessagingException e) {
         Log.exception(e);
      }
      StringTokenizer st = new StringTokenizer(newEmail.getTo(), ";,");
      while (st.hasMoreTokens()) {
         mails.add(st.nextToken().toLowerCase());
      }
      st = new StringTokenizer(newEmail.getCC(), ";,");
      while (st.hasMoreTokens())
         mails.add(st.nextToken().toLowerCase());

      {
         String ret[] = new String[mails.size()];
         Iterator<String> it = mails.iterator();
         int i = 0;
         Log.debug("##> TO: and CC: ");
         while (it.hasNext()) {
            ret[i++] = it.next();
            Log.debug("##> " + ret[i - 1]);
         }
         return ret;
      }
   }

   /**
    * Test ob der aktuelle Absender evtl. selbst ein Mitarbeiter ist.
    */
   private boolean checkAbsender(String from) throws SQLException {
      // A null sender is never an operator; the comparison uses the lowercased sender.
      if (from == null)
         return false;

      return parent.getExternalOperatorEmails(con).contains(
              from.toLowerCase());
   }

   /**
    * Ersetzt die MX-Tags im Text der Auto-Reply-Mail.
    */
   private void resolveAutoReplyMX(Question tmpmail, Question frage,
           Customer kunde) {
      // Replaces the tags in the autoreply body with values of the question, its case (built from
      // the id only) and the customer. Any failure leaves the body unchanged without a log entry.
      try {
         MXTagTable mXTagTable = new MXTagTable(Global.getCustomerBasisBundle());

         mXTagTable.clearReplacementsTable();

         mXTagTable.initQuestion(frage, true);
         if (frage.getCaseId() > 0)
            mXTagTable.initCase(new Case(frage.getCaseId()));
         if (kunde != null)
            mXTagTable.initCustomer(kunde);

         MailParser parser = new MailParser();
         parser.setMail(tmpmail.getBody());
         parser.setReplacements(mXTagTable.getReplacementsTable());

         tmpmail.setBody(parser.getMail());
      } catch (Exception e) {

      }

   }

   /**
    * Builds one key from the passphrase and two PBEWithSHA1AndDESede CBC ciphers that share the
    * salt spec; any failure becomes a SecurityException. prepareInternalChannels calls it again
    * for each chat protocol mail.
    */
   public void initEncryption(char[] pass, byte[] salt, int iterations)
           throws SecurityException {
      try {
         PBEParameterSpec ps = new PBEParameterSpec(salt, 20);
         SecretKeyFactory kf = SecretKeyFactory
                 .getInstance("PBEWithSHA1AndDESede");
         SecretKey k = kf.generateSecret(new PBEKeySpec(pass));

         encryptCipher = Cipher
                 .getInstance("PBEWithSHA1AndDESede/CBC/PKCS5Padding");
         encryptCipher.init(Cipher.ENCRYPT_MODE, k, ps);
         decryptCipher = Cipher
                 .getInstance("PBEWithSHA1AndDESede/CBC/PKCS5Padding");
         decryptCipher.init(Cipher.DECRYPT_MODE, k, ps);
      } catch (Exception e) {
         throw new SecurityException("Could not initialize CryptoLibrary: "
                 + e.getMessage());
      }

   }

   /**
    * First, every input channel that applies converts the email in place. Then a mail whose chat
    * header is "Protokoll" is treated as an encrypted chat log: HTML tags are stripped from the
    * body, the rest is base64-decoded and decrypted, and the text is wrapped in a minimal HTML
    * page with type 4. A decryption failure throws SecurityException out of getMessageBody.
    */
   private void prepareInternalChannels(IEmail newEmail, Message header) {
      Iterator<IInputChannel> it = inputChannels.iterator();
      while (it.hasNext()) {
         IInputChannel ic = it.next();
         if (ic.appliesTo(newEmail, header)) {
            ic.handleConversion(con, newEmail, header);
         }
      }

      if (newEmail.getHeader("X-Mediatrix-Chat") != null
              && newEmail.getHeader("X-Mediatrix-Chat").trim().equals(
                      "Protokoll")) {
         // Chat Log importieren!
         newEmail.setType(4);

         // Entschluesseln:
         initEncryption(password, salt, 3); // Initialisiere Crypto mit dem
         // Salt
         // und dem Passwort. Kann Exception schmeissen.

         String b = newEmail.getBody();
         b = b.replaceAll("<[^>]+>", "");

         String body = decrypt(b); // Entschluesseln

         newEmail.setBody("<html><body>" + body + "</body></html>");
         newEmail.setType(4);
      }
   }

   /**
    * Synchronized because the cipher is a shared field; the decrypted bytes are read as UTF-16.
    */
   public synchronized String decrypt(String str) throws SecurityException {
      try { // Decode base64 to get the encrypted bytes
         byte[] dec = Base64.decode(str.getBytes());

         byte[] b = decryptCipher.doFinal(dec);

         return new String(b, "UTF-16");

      } catch (Exception e) {
         throw new SecurityException("Could not decrypt: " + e.getMessage());
      }
   }

   /*
    * Helper functions.
    */
   public static void foundFilter(Connection con, Filter filter,
           Question question, Account konto) {
      // Lets the project's rule adjust a matched filter. Only a result of exactly four values is
      // applied, in the order subproject, folder, status, priority. A value of the wrong type is
      // logged after the values before it have been set.
      try {
         Rule rule = API.getServerAPI().getRuleAPI().getActiveRule(con,
                 konto.getProjectId(),
                 RuleHelper.getLongName(IServerEmailDemon.class));

         Vector filterparam = ServerRuleInvoker
                 .ServerEmailDemon_foundFilter(rule, con, filter, question);

         if (filterparam != null && filterparam.size() == 4) {
            filter.setSubprojectId(((Integer) filterparam.get(0)).intValue());
            filter.setFolder(((Integer) filterparam.get(1)).intValue());
            filter.setStatus((String) filterparam.get(2));
            filter.setPriority(((Integer) filterparam.get(3)).intValue());
         }
      } catch (Throwable ex1) {
         Log.exceptionThrowable(ex1);
      }
   }

   /**
    * Ruft <code>foundFilter</code> auf.
    */
   public void foundFilter(Filter filter, Question question) {
      // Instance form of the static foundFilter, using this thread's connection and account.
      try {
         Rule rule = API.getServerAPI().getRuleAPI().getActiveRule(con,
                 account.getProjectId(),
                 RuleHelper.getLongName(IServerEmailDemon.class));

         Vector filterparam = ServerRuleInvoker
                 .ServerEmailDemon_foundFilter(rule, con, filter, question);

         if (filterparam != null && filterparam.size() == 4) {
            filter.setSubprojectId(((Integer) filterparam.get(0)).intValue());
            filter.setFolder(((Integer) filterparam.get(1)).intValue());
            filter.setStatus((String) filterparam.get(2));
            filter.setPriority(((Integer) filterparam.get(3)).intValue());
         }
      } catch (Throwable ex1) {
         Log.exceptionThrowable(ex1);
      }
   }

   private boolean checkBlacklist(Email newQuestion) throws SQLException {
      /*
       * Blacklistcheck
       */
      List<BlacklistData> result = API.getServerAPI().getBlacklistAPI()
              .loadBlacklistdata(con);
      for (BlacklistData data : result) {
         String buffer = data.getEmail();
         if (buffer == null || buffer.equals(""))
            buffer = ".*";
         Pattern pattern = Pattern.compile(buffer);
         String buffer2 = newQuestion.getFrom();
         if (buffer2 == null)
            buffer2 = "";

         boolean check;
         check = pattern.matcher(buffer2).find();
         if (check) {
            if (newQuestion instanceof Question) {
               Question question = (Question) newQuestion;
               try {
                  API
                          .getServerAPI()
                          .getQuestionAPI()
                          .writeLog(
                                  con,
                                  2,
                                  question.getId(),
                                  0,
                                  19,
                                  bundle.getString("emailDemon.TXs3")
                                  + " "
                                  + "_AUTOREPLY_SENT_"
                                  + bundle.getString("emailDemon.TXs6")
                                  + " (" + buffer + ")", false);
               } catch (Exception e) {
                  Log.exception(e, true);
               }

            }

            return false;
         }
      }

      return true;
   }

   /**
    * Returns the multichannel rule's filter options for this mail, or null after logging any
    * failure.
    */
   private HashMap prepareForFilter(IEmail newEmail, Message message) {
      try {
         Rule rule = API.getServerAPI().getRuleAPI().getActiveRule(con,
                 account.getProjectId(),
                 RuleHelper.getLongName(IServerMultiChannel.class));

         return ServerRuleInvoker.ServerMultiChannel_prepareForFilter(rule,
                 con, (Email) newEmail, account, project);
      } catch (Exception ex) {
         Log.exception(ex, true);
      } catch (Throwable e) {
         Log.exceptionThrowable(e);
      }
      return null;
   }

   /**
    * The rule sees the proposed decision under "autoreplysend" and can override it with a Boolean
    * "action"; a missing result or a failure keeps the proposal.
    */
   private boolean preAutoReplySend(Subproject tmptp, Question newQuestion,
           Customer kunde, Question tmpmail, boolean autoreplysend) {

      try {
         Rule rule = API.getServerAPI().getRuleAPI().getActiveRule(con,
                 account.getProjectId(),
                 RuleHelper.getLongName(IServerEmailDemon.class));

         HashMap<String, Object> paramHM = new HashMap<String, Object>();
         paramHM.put("autoreplysend", new Boolean(autoreplysend));

         HashMap<String, Object> autoreplyparam = ServerRuleInvoker
                 .ServerEmailDemon_preAutoReplySend(rule, con, newQuestion,
                         tmpmail, kunde, tmptp, paramHM);
         if (autoreplyparam != null && (!autoreplyparam.isEmpty())
                 && autoreplyparam.get("action") != null) {
            return ((Boolean) autoreplyparam.get("action")).booleanValue();
         }

      } catch (Throwable ex1) {
         Log.exceptionThrowable(ex1);
         return autoreplysend;
      }
      return autoreplysend;
   }

   /**
    * Called after each autoreply decision; failures are only logged.
    */
   private void postAutoReplySend(Subproject tmptp, Question newQuestion,
           Customer kunde, Question tmpmail) {

      try {
         Rule rule = API.getServerAPI().getRuleAPI().getActiveRule(con,
                 account.getProjectId(),
                 RuleHelper.getLongName(IServerEmailDemon.class));

         try {
            ServerRuleInvoker.ServerEmailDemon_postAutoReplySend(rule, con,
                    newQuestion, tmpmail, kunde, tmptp, null);
         } catch (Throwable ex1) {
            Log.exceptionThrowable(ex1);
         }
      } catch (Exception ex) {
         Log.exception(ex, true);
      }
   }

   /**
    * Returns the rule's Boolean "result"; a missing result or any failure yields true.
    */
   private boolean postProcessing(Subproject tmptp, Question newQuestion) {

      try {
         Rule rule = API.getServerAPI().getRuleAPI().getActiveRule(con,
                 account.getProjectId(),
                 RuleHelper.getLongName(IServerEmailDemon.class));

         try {
            HashMap<String, Object> hm = ServerRuleInvoker
                    .ServerEmailDemon_postProcessing(rule, con, newQuestion,
                            tmptp, null);
            if (hm != null && hm.get("result") != null)
               return ((Boolean) hm.get("result")).booleanValue();
            else
               return true;
         } catch (Throwable ex1) {
            Log.exceptionThrowable(ex1);
            return true;
         }
      } catch (Exception ex) {
         Log.exception(ex, true);
         return true;
      }
   }

   /**
    * The rule receives a list of the message, project id, account id and email, plus the body
    * text. Its returned list becomes ruleParameter; a failure gives null, meaning no overrides.
    */
   private Vector messageChange(Message header, IEmail newEmail) {
      try {
         Rule rule = API.getServerAPI().getRuleAPI().getActiveRule(con,
                 account.getProjectId(),
                 RuleHelper.getLongName(IServerEmailDemon.class));

         try {
            String body = newEmail.getBody();
            Vector vect = new Vector();
            vect.add(header);
            vect.add(new Integer(project.getId()));
            vect.add(new Integer(account.getId()));
            vect.add(newEmail);
            return ServerRuleInvoker.ServerEmailDemon_messageChange(rule,
                    con, vect, body);
         } catch (Throwable ex1) {
            Log.exceptionThrowable(ex1);
            return null;
         }
      } catch (Exception ex) {
         Log.exception(ex, true);
         return null;
      }
   }

   /**
    * Runs only with name search enabled, no salutation yet, a first name present, and
    * "ExpandCustomerTitel" not switched off. If the first name is in the first-name table for the
    * question's language (or in rows with language -1), the woman's salutation is used, otherwise
    * the man's; the customer is then stored. A language outside the salutation arrays throws, and
    * the exception is only logged.
    */
   public void resolveSalutation(Connection conn, Customer kunde,
           Question frage) {
      if (Global.isSearchnames() && kunde != null) {
         String vorname = kunde.getFirstname();
         String anrede = kunde.getSalutation();
         if ((anrede == null || anrede.trim().length() == 0) && vorname != null
                 && vorname.trim().length() > 0 &&
                 Global.getProperty("ExpandCustomerTitel", "1").equals("1")) {
            int sprache = frage.getLanguage();
            try {
               PreparedStatement ps = conn
                       .prepareStatement("SELECT vorname FROM vornamen WHERE (sprache = ? OR sprache = -1) AND vorname = ?");
               ps.setInt(1, sprache);
               ps.setString(2, vorname.toLowerCase());
               ResultSet rs = ps.executeQuery();

               Log.debug("##> Suche Vorname fuer: '" + vorname.toLowerCase()
                       + "'");
               if (rs.next()) {
                  Log.debug("##> Gefunden: "
                          + Language.SALUTATION_WOMAN[sprache] + ": "
                          + rs.getString("vorname"));
                  kunde.setSalutation(Language.SALUTATION_WOMAN[sprache]);
               } else {
                  Log.debug("##> Nicht gefunden: "
                          + Language.SALUTATION_MAN[sprache]);
                  kunde.setSalutation(Language.SALUTATION_MAN[sprache]);
               }
               API.getServerAPI().getCustomerAPI().store(con, kunde, true);
               Log.debug("resolveSalutation: Anrede (" + kunde.getId()
                       + "): " + kunde.getSalutation());

               rs.close();
               ps.close();
            } catch (Exception e) {
               Log.exception(e);
            }
         }
      }

   }

    /**
     * Builds and queues a demon message for a question. The status string joins key, email id,
     * "_", question id and the current milliseconds: email 12 and question 34 give key + "12_34" +
     * millis.
     */
    private void createDemonMessageObject(String key, Question frage,
	    String teilprojectName, String info,
	    String error) {
	IDemonMessage dmo = DemonMessageFactory.getDemonMessage(1,frage,project.getId());
	dmo.setDmoStatus(key + frage.getEmailId() + "_" + frage.getId() + System.currentTimeMillis());
	dmo.setEmailStatus(frage.getStatus());
	dmo.setSubprojectId(frage.getSubprojectId());
	dmo.setProjectName(project.getName());
	dmo.setSubprojectName(teilprojectName);
	if (info.trim().length() > 0) dmo.addInfo(info);
	dmo.appendErrorMessage(error);
	parent.addErrorListe(dmo);
    }

    /**
     * Returns the rule's Boolean "action"; a missing result or any failure allows forwarding.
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
     * Failures are only logged, so sendExternal's finally always completes.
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
     * One "Name: value\r\n" line per header; on a read error the lines collected so far are
     * returned.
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

    /**
     * Uses the last reference, which is the In-Reply-To value when that header is present, wrapped
     * in <> if needed. The lookup is by project with "extreply.ignorekonto" set to "1", else by
     * account name, and a miss falls back to the service-center lookup. With "extreply.fromidonly"
     * set to "1", a hit is discarded when the subject lacks the id tag, and no service-center
     * lookup follows. A null email is passed on unchanged to the lookups.
     */
    private Question findFrageZurID(Message msg, String email, String kontoname,boolean externWL) throws MessagingException, SQLException {
	Log.debug("findFrageZurID(Message msg, String email, String kontoname) Start");

	Question frageZurId = null;
	Vector<String> vrefs = getReferencesFromMessage(msg);

	// es wurde zumindest ein Message-Id conform string in
	// einem References-Header in der mail gefunden
	if (vrefs.size() > 0) {
	    // es wurde eine Referenz gefunden
	    String msgid = vrefs.lastElement();
	    // msgid soll mit <...> verglichen werden
	    if (msgid.length() <= 0 || msgid.charAt(0) != '<') {
		msgid = '<' + msgid + '>';
	    }
	    if (Global.getProperty("extreply.ignorekonto","0").equals("1")) {
		frageZurId = API.getServerAPI().getQuestionAPI().getMsgId(con,msgid,email,account.getProjectId(), externWL,teilProjektIDs);
		Log.debug("##> References "+msgid+": "+frageZurId);
	    } else {
		frageZurId = API.getServerAPI().getQuestionAPI().getMsgId(con,msgid,email,kontoname, externWL,teilProjektIDs);
		Log.debug("##> References "+msgid+": "+frageZurId);
	    }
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

    /**
     * Takes the space-separated tokens of all given References lines and checks only the last one,
     * wrapped in <> if needed, against the autoreply table. Null or empty input gives false.
     */
    private boolean findMessageIDAutoReply(String[] referencesLine,String email ) throws MessagingException, SQLException{
		Log.debug("findMessageIDAutoReply(Message msg, String email) Start");

		Vector<String>vrefs = new Vector<String>();
		if (referencesLine == null) {
		    Log.debug("findMessageIDAutoReply(Message msg, String email) return 1");
		    return false;
		}
		for (int refsLauf = 0; refsLauf < referencesLine.length; refsLauf++) {
		    StringTokenizer st = new StringTokenizer(referencesLine[refsLauf], " ");
		    while (st.hasMoreTokens()) {
		        vrefs.add(st.nextToken());
		    }
		}

		// die letzte MessageId aus den References als Autoantwort pruefen
		if (vrefs.size() > 0) {
			String msgid = vrefs.lastElement();
			String currentref = null;
			if (msgid.length() > 0 && msgid.charAt(0) == '<') {
				currentref = msgid;
			} else {
				currentref = '<'+msgid+'>';
		    }
			if (API.getServerAPI().getAutoReplyAPI().check(con, currentref)) {
			    Log.debug("findMessageIDAutoReply(Message msg, String email) return 2");
			    return true;
			}
		}
		Log.debug("findMessageIDAutoReply(Message msg, String email) End");
		return false;
    }

    /**
     * Looks for one of our answers with the last referenced id (the In-Reply-To value when
     * present) in this project's subprojects.
     */
    private Answer findAntwortZuID(Message msg) throws MessagingException, SQLException {
	Log.debug("findAntwortZuID(Message msg) Start");

	Answer antwortZurId = null;
	Vector<String>vrefs = getReferencesFromMessage(msg);

	// Antwort zur letzten referenzierten MessageId suchen
	if (vrefs.size() > 0) {
	    String currentref = "";
	    String msgid = vrefs.lastElement();
    	if (msgid.length() > 0 && msgid.charAt(0) == '<') {
    		currentref = msgid;
    	}else{
    		currentref = '<'+msgid+'>';
    	}
	    antwortZurId = API.getServerAPI().getAnswerAPI().searchMsgId(con,currentref,false,teilProjektIDs);
	    if (antwortZurId != null) {
	        Log.debug("findAntwortZuID(Message msg) return");
	        return antwortZurId;
	    }
	}
	Log.debug("findAntwortZuID(Message msg) end");
	return null;
    }

    /**
     * References "<a> <b>" and In-Reply-To "<c>" give [<a>, <b>, <c>]; blank tokens from repeated
     * spaces are dropped.
     */
    private Vector<String> getReferencesFromMessage(Message msg) throws MessagingException {
	Vector<String> v = new Vector<String>();

	String[] refLines = msg.getHeader("References");
	if (refLines != null) {
	    for (int i = 0;i < refLines.length;i++) {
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
	if (refLines != null && refLines.length > 0 && refLines[0].trim().length() > 0) {
	    v.add(refLines[0]);
	}
	return v;
    }

    /**
     * Decides what createNewEmail does with an already known Message-ID. If no stored question has
     * that id (optionally limited to this project when "ignoremessageid" is "projekt" or
     * "project"), an id found among flagged autoreplies adds "autoantwort" to set and returns
     * true, so the mail is dropped; otherwise it returns false. A reserved or service-center
     * question returns false, so the id is kept. Any other match returns true, which either drops
     * the mail (IGNORE_MESSAGEID) or, with set left empty, gets the id rewritten. SQL errors
     * return false.
     */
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
		if (Global.getProperty("ignoremessageid", "off").equals("projekt") || Global.getProperty("ignoremessageid", "off").equals("project")){
			st.setInt(2, project.getId());
		}
		rs = st.executeQuery();
	    if (!rs.next()) {
		// keine entsprechende emailid gefunden, also schauen, ob eine autoantwort
		// vorliegt
		rs.close();
		st.close();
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
		if (rs.getInt("reserviert") == 1 || rs.getInt("servicecenter") == 1) {
		    rs.close();
		    Log.debug("findMessageID(String messageID) return 3");
		    return false;
		} else {
		    rs.close();
		    Log.debug("findMessageID(String messageID) return 5");
		    if (IGNORE_MESSAGEID) {
			Log.message(logmsgid+"IGNORE_MESSAGEID "+messageID);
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

    /**
     * Takes the last "<.:|EmailID=" tag, finds the next '>', and walks back from there over digits
     * up to '='. "Re: x <.:|EmailID=4711>" gives "4711". "<.:|EmailID=47a1>" gives null because
     * 'a' stops the walk. "<.:|EmailID=>" gives "", which then fails Integer.parseInt in
     * getMessageBody and is only logged.
     */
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

    /**
     * Removes the last tag from its start through the next '>': "A <.:|EmailID=12> B" becomes "A
     * B".
     */
    private void cutSubjectID(IEmail myEmail) {
	Log.debug("cutSubjectID(Email myEmail) Start");

	String subject = myEmail.getSubject();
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

    /**
     * The return path is set to the decoded sender and the date to now.
     */
    private Answer createNewAntwort(IEmail newEmail) {
	Log.debug("createNewAntwort(Email newEmail) Start");

	Answer newAntwort = new Answer();
	newAntwort.copy(newEmail);
	newAntwort.setReturnPath(clearQP(newAntwort.getFrom()));
	newAntwort.setEmailDate(System.currentTimeMillis());
	Log.debug("createNewAntwort(Email newEmail) End");
	return newAntwort;
    }

    /**
     * Replaces each "=?charset?enc?text?=" encoded word with its decoded text, rescanning from the
     * start after every replacement: "=?ISO-8859-1?Q?caf=E9?= <a@b>" gives "café <a@b>". A word
     * that cannot be decoded stops the loop, and the partly decoded text is returned.
     */
    public static String clearQP(String from) {
	// kodierte Woerter (=?...?=) im Absender dekodieren
	try {
	    Pattern p = Pattern.compile("=\\?.+?\\?=");
	    for (Matcher m = p.matcher(from); m.find(); m= p.matcher(from)) {
	        String replaced = MimeUtility.decodeWord(m.group(0));
	        from = (m.start() > 0 ? from.substring(0,m.start()) : "")+replaced+(m.end() < from.length() ? from.substring(m.end()) : "");
	    }
	} catch (ParseException e) {
	    Log.exception(e);
	} catch (UnsupportedEncodingException e) {
	    Log.exception(e);
	}
	return from;
    }

    /**
     * Input channels get the first chance, and an email supplied by a channel bypasses the
     * duplicate check below. Otherwise the email takes the Message-ID (or a generated one when
     * missing), the account, size and CC, and logmsgid is set. A known id either drops the mail by
     * returning null or gets the id rewritten. A MessagingException is recorded and yields null.
     */
    private Email createNewEmail(final Message msg) throws SQLException {
	try {
	    Log.debug("createNewEmail(Part msg, Konto account) Start");
		for (Iterator<IInputChannel> it = inputChannels.iterator( ); it.hasNext( ); ) {
			IInputChannel ic = it.next();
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
		mid = new String[] {"<"+System.currentTimeMillis()+"Medi@TrixEmaildemon>"};
	    }
	    newEmail.setMessageId(mid[0]);
	    newEmail.setAccountName(account.getAccountName());
	    newEmail.setSize(msg.getSize());
	    logmsgid = "MessageId:"+newEmail.getMessageId()+" ";
	    // For a MIME message, CC is rebuilt from the parsed addresses in Unicode form; other
	    // messages keep the raw CC header values joined by ','.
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
		    newEmail.setCC(mailCC.toString());
		}
	    }


	    // existiert schon eine mit der message-ID - wenn ja, die message-ID modifizieren
	    String mesageID = newEmail.getMessageId();
	    HashSet<String> set = new HashSet<String>();
		if (findMessageID(mesageID, set)) {
		    Log.debug("createNewEmail(Part msg, Konto account) return 2");
		    if (!set.isEmpty()) {
		        return null;
		    }
		    StringBuffer messageIDBuffer = new StringBuffer();
		    messageIDBuffer.append("<");
		    messageIDBuffer.append(System.currentTimeMillis());
		    // The rewritten id is "<" + millis + the old id without its first and last characters
		    // + ">": "<abc@h>" at millis 1234 becomes "<1234abc@h>".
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
			    // With duplicate saving on, each byte becomes one char, up to 65 536 bytes, and
			    // longer mails get a note appended before the text goes into the demon message.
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
		IInputChannel ic = it.next();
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
		for (Iterator<IInputChannel> it = inputChannels.iterator( ); it.hasNext( ); ) {
			IInputChannel ic = it.next();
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

	private Case createNewVorgang(Email newQuestion, Customer newKunde, Message header) throws SQLException {
		Log.debug("createNewVorgang(Frage newQuestion, Kunde newKunde) Start");
		
		// Wir bekommen den Kunden, aber noch keinen Vorgang
		// Check the input channels if one wants to handle this vorgang
		for (Iterator<IInputChannel> it = inputChannels.iterator(); it.hasNext(); ) {
			IInputChannel ic = it.next();
			if (ic.appliesTo(newQuestion, header)) {
				Case v = ic.findCase(con, newQuestion, newKunde, header);
				if (v != null) {
					return v;
				}
			}
		}
		
		// Does not work, create new Vorgang
		Case newVorgang = new Case();
		String title = "";
		// Kein Subject? generische Version nehmen
		title = newQuestion.getSubject();
		if (title.trim().equals("")) {
			title = bundle.getString("emailDemon.TX128");
		}
		if (bruleInitilized()) {
			try {
				String subject = (String) this.ruleParameter.get(1);
				newVorgang.setTitle(subject.equals(checkparameter) ? title : subject);
			} catch (Exception ex) {
				Log.exception(ex, true);
				Log.message("Fehler beim Vorgang (RULE)");
				newVorgang.setTitle(title);
			}
		} else {
			newVorgang.setTitle(title);
		}

		newVorgang.setCustomerId(newKunde.getId());

		newVorgang.setLockedAt(System.currentTimeMillis());
		newVorgang.setLockedBy(2);//SERVER
		Log.message("Case lock: " + newVorgang.getId());
		API.getServerAPI().getCaseAPI().store(con, newVorgang);

		Log.debug("createNewVorgang(Frage newQuestion, Kunde newKunde) End");
		return newVorgang;
	}

	private boolean bruleInitilized() {
		return (this.ruleParameter != null && this.ruleParameter.size() == 5);
	}

	private Customer createNewKunde(Customer tempNewKunde, IEmail newEmail, Map fax, boolean suche, Message header) throws SQLException {
		Log.debug("createNewKunde(Kunde tempNewKunde, Email newEmail) Start");
		Customer newKunde = null;

		if (tempNewKunde == null) {
			tempNewKunde = new Customer();
		}

		String externalId = extractExternalIdFromQuestion(newEmail);

		if (suche) {
			newKunde = findKundeForChannel(con, tempNewKunde, newEmail, project, header);
			if (newKunde == null || newKunde.getId() == 0) {
				//Kunde nicht gefunden, versuch über regeln pro Konto?
				if (bruleInitilized()) {
					String tempFrom = newEmail.getFrom();
					String tempReply = newEmail.getReturnPath();
					String tempSubject = newEmail.getSubject();
					try {
						String absender = (String) this.ruleParameter.get(0);
						String subject = (String) this.ruleParameter.get(1);
						String reply = (String) this.ruleParameter.get(2);

						newEmail.setFrom((absender.equals(checkparameter) ? ReceiveThread.clearQP(tempFrom) : ReceiveThread.clearQP(absender)));
						newEmail.setReturnPath(reply.equals(checkparameter) ? ReceiveThread.clearQP(tempReply) : ReceiveThread.clearQP(reply));
						newEmail.setSubject(subject.equals(checkparameter) ? tempSubject : subject);
					} catch (Exception ex) {
						Log.exception(ex, true);
						Log.message("Fehler beim Kunden (RULE)");
						newEmail.setFrom(ReceiveThread.clearQP(tempFrom));
						newEmail.setReturnPath(ReceiveThread.clearQP(tempReply));
						newEmail.setSubject(tempSubject);
					}
				}

				newKunde = loadCustomerByEmailOrExternalId(externalId, newEmail.getFrom());
			}
		}

		if (newKunde == null) {
			// Wenn der Kunde nicht behandelt wurde...
			newKunde = tempNewKunde;
			newKunde.setProjectId(project.getId());
			if (externalId != null && externalId.length() > 0) {
				newKunde.setExternalId(externalId);
			}
			//Nun legen wir den Kunden an:
			if (newEmail instanceof Question) {
				newKunde.setLanguage(((Question) newEmail).getLanguage());

			} else if (fax != null && fax.containsKey("language")) {
				newKunde.setLanguage(((Integer) fax.get("language")).intValue());

			} else {
				String body = newEmail.getBody();
				body = HTMLDetection.clearHTML(body);

				newKunde.setLanguage(LanguageDetector.detectLanguage(newEmail.getSubject() + " " + body));
			}

			if (bruleInitilized()) {
				// Kunden patchen
				String tempAbsenderAdresse = newKunde.getEmail();
				String tempVorname = newKunde.getFirstname();
				String tempName = newKunde.getName();
				String vorname = (String) this.ruleParameter.get(3);
				String name = (String) this.ruleParameter.get(4);

				try {
					String absender = (String) this.ruleParameter.get(0);
					newKunde.setEmail(absender.equals(checkparameter) ? tempAbsenderAdresse : absender);
					tempNewKunde.setEmail(absender.equals(checkparameter) ? tempAbsenderAdresse : absender);

					newKunde.setFirstname(vorname.equals(checkparameter) ? tempVorname : vorname);
					tempNewKunde.setFirstname(vorname.equals(checkparameter) ? tempVorname : vorname);

					newKunde.setName(name.equals(checkparameter) ? tempName : name);
					tempNewKunde.setName(name.equals(checkparameter) ? tempName : name);

					newKunde.setEmail(absender.equals(checkparameter) ? tempAbsenderAdresse : absender);
					tempNewKunde.setEmail(absender.equals(checkparameter) ? tempAbsenderAdresse : absender);

					API.getServerAPI().getCustomerAPI().store(con, newKunde, true);
				} catch (Exception ex) {
					Log.exception(logmsgid, ex, true);
					Log.message(logmsgid + "Fehler beim Kunden (RULE)");
					newKunde.setFirstname(tempVorname);
					newKunde.setName(tempName);
					newKunde.setEmail(tempAbsenderAdresse);
					tempNewKunde.setEmail(tempAbsenderAdresse);
					// Der Kunde muss trotzdem angelegt/gespeichert werden!
					API.getServerAPI().getCustomerAPI().store(con, newKunde, true);
				}
			} else {
				// Kunde anlegen
				API.getServerAPI().getCustomerAPI().store(con, newKunde, true);
			}

			// Vorgang für den Neukunden erstellen
			Case standardVorgang = new Case();
			standardVorgang.createServiceCenter(newKunde.getId());
			API.getServerAPI().getCaseAPI().store(con, standardVorgang);

			newKunde.setDefaultCaseId(standardVorgang.getId());
			newKunde.setLockedAt(System.currentTimeMillis());
			newKunde.setLockedBy(2);//SERVER
			Log.message("SperreKunde: " + newKunde.getId());
			API.getServerAPI().getCustomerAPI().store(con, newKunde, true);
		} else {
			// Leere Vor- und Nachnamen ergänzen
			boolean changed = false;
			if (newKunde.getFirstname().trim().length() == 0 && tempNewKunde.getFirstname().trim().length() > 0) {
				newKunde.setFirstname(tempNewKunde.getFirstname());
				changed = true;
			}
			if (newKunde.getName().trim().length() == 0 && tempNewKunde.getName().trim().length() > 0) {
				newKunde.setName(tempNewKunde.getName());
				changed = true;
			}
			if (externalId != null && externalId.length() > 0) {
				newKunde.setExternalId(externalId);
			}
			if (changed) {
				API.getServerAPI().getCustomerAPI().store(con, newKunde, true);
			}
		}

		//Falls die Regeln (Brule) gesetzt sind, nun entsprechend modifizieren
		if (bruleInitilized()) {
			// Kunden patchen
			String vorname = (String) this.ruleParameter.get(3);
			String name = (String) this.ruleParameter.get(4);

			//Nur wenn Vorname oder Name belegt ist
			if (!(vorname.equals(checkparameter) && name.equals(checkparameter))) {
				if (newKunde.getFirstname().length() == 0 && newKunde.getName().length() == 0) {
					newKunde.setFirstname(vorname.equals(checkparameter) ? newKunde.getFirstname() : vorname);
					newKunde.setName(name.equals(checkparameter) ? newKunde.getName() : name);
				}
			}
			if (externalId != null && externalId.length() > 0) {
				newKunde.setExternalId(externalId);
			}
			API.getServerAPI().getCustomerAPI().store(con, newKunde, true);
		}

		Log.debug("createNewKunde(Kunde tempNewKunde, Email newEmail) End");
		return newKunde;
	}

	private Customer loadCustomerByEmailOrExternalId(String externalId, String emailAddress) throws SQLException {
		Customer newKunde;
		ISCustomer customerAPI = API.getServerAPI().getCustomerAPI();
		if (externalId != null && externalId.length() > 0) {
			newKunde = customerAPI.loadExtID(con, externalId);
		} else {
			newKunde = customerAPI.getCustomer(con, emailAddress, project.getId());
		}
		return newKunde;
	}

	private String extractExternalIdFromQuestion(IEmail newEmail) {
		// externen Kunden Fremdschlüssel einlesen
		try {
			List<Object> parameter = new LinkedList<Object>();
			parameter.add(new Integer(account.getProjectId()));
			parameter.add(RuleHelper.getLongName(IServerEmailDemon.class));
			Rule rule = API.getServerAPI().getRuleAPI().getActiveRule(con, parameter);
			try {
				return ServerRuleInvoker.ServerEmailDemon_getExternalId(rule, con, newEmail);
			} catch (Throwable ex) {
				Log.exceptionThrowable(ex);
				return null;
			}
		} catch (Exception ex) {
			Log.exception(logmsgid, ex, true);
			return null;
		}
	}

	private Customer findKundeForChannel(Connection con2, Customer tempNewKunde, IEmail newEmail, Project projekt, Message msg) {
		try {
			Rule rule = API.getServerAPI().getRuleAPI().getActiveRule(con, account.getProjectId(), RuleHelper.getLongName(IServerMultiChannel.class));
			try {
				return ServerRuleInvoker.ServerMultiChannel_findKundeForChannel(rule, con, tempNewKunde, (Email)newEmail, projekt);
			} catch (Throwable ex) {
				Log.exceptionThrowable(ex);
				return null;
			}
		} catch (Exception ex) {
			Log.exception(logmsgid, ex, true);
			return null;
		}
	}

	private void createServiceCenterReply(IEmail newEmail, Question frageZurId, Customer oldKunde) throws SQLException {
		Log.debug("createServiceCenterReply(Email newEmail, Frage frageZurId, Kunde oldKunde) Start");
		if (oldKunde != null) {

			// holen der ursprünglichen Vorgangsnummer
			Question newFrage;
			newFrage = new Question();
			newFrage.copy(newEmail);
			newFrage.setStatus("neu");
			newFrage.setSubprojectId(frageZurId.getSubprojectId());// Wieder in den ursprünglichen Eingang
			newFrage.setIncomingSubproject(frageZurId.getSubprojectId());// Wieder in den ursprünglichen Eingang
			int vorgangid = API.getServerAPI().getQuestionAPI().getCaseToQuestion(con, frageZurId.getId());

			if (vorgangid == -1) {
				System.out.println("ReceiveThread.createServiceCenterReply()");

				// sicherheitshalber automatischen Vorgang
				Case frageVorgang = new Case();
				// Kein Subject? generische Version nehmen
				String title = frageZurId.getSubject();
				if (title.trim().equals("")) {
					title = bundle.getString("emailDemon.TX131");
				}
				frageVorgang.setTitle(title);
				frageVorgang.setCustomerId(oldKunde.getId());
				frageVorgang.addQuestion(newFrage);

				API.getServerAPI().getQuestionAPI().store(con, newFrage, true);
				API.getServerAPI().getQuestionAPI().storeAttachments(con, newFrage);
				API.getServerAPI().getCaseAPI().store(con, frageVorgang);
				newFrage.setCaseId(frageVorgang.getId());
				API.getServerAPI().getQuestionAPI().store(con, newFrage, true);
				API.getServerAPI().getQuestionAPI().storeQuestionCase(con, frageZurId, frageVorgang);

			} else {
				Case extVorgang = API.getServerAPI().getCaseAPI().load(con, vorgangid);
				int newvorgangID = vorgangid;
				if (extVorgang != null && extVorgang.getDeletedAt() == 0) {
					extVorgang.addQuestion(newFrage);
					newFrage.setCaseId(newvorgangID);
					API.getServerAPI().getCaseAPI().store(con, extVorgang);
					API.getServerAPI().getQuestionAPI().storeQuestionCase(con, frageZurId, extVorgang);
				} else {
					// Problem: Vorgang gelöscht, neuen anlegen...
					Case frageVorgang = new Case();
					// Kein Subject? generische Version nehmen
					String title = frageZurId.getSubject();
					if (title.trim().equals("")) {
						title = bundle.getString("emailDemon.TX133");
					}
					frageVorgang.setTitle(title);
					frageVorgang.setCustomerId(oldKunde.getId());
					frageVorgang.addQuestion(newFrage);
					API.getServerAPI().getCaseAPI().store(con, frageVorgang);
					API.getServerAPI().getQuestionAPI().storeQuestionCase(con, frageZurId, frageVorgang);
					newFrage.setCaseId(frageVorgang.getId());
					API.getServerAPI().getQuestionAPI().store(con, newFrage, true);
				}

				//Jetzt die Rules ansprechen...
				try {
					Rule rule = API.getServerAPI().getRuleAPI().getActiveRule(con, account.getProjectId(), RuleHelper.getLongName(IServerEmailDemon.class));
					try {
						ServerRuleInvoker.ServerEmailDemon_foundServiceCenterReply(rule, con, newFrage, oldKunde, null);
					} catch (Throwable ex) {
						Log.exceptionThrowable(ex);
					}
				} catch (Exception ex) {
					Log.exception(ex, true);
				}

				API.getServerAPI().getQuestionAPI().store(con, newFrage, true);
				API.getServerAPI().getQuestionAPI().storeAttachments(con, newFrage);
			}
		}
		Log.debug("createServiceCenterReply(Email newEmail, Frage frageZurId, Kunde oldKunde) End");
	}

	public static Filter frageFiltern(Connection con, Question question, Project project, Account account, boolean filterLog, EmailDemon parent) throws SQLException {

		Log.debug("frageFiltern (Frage question) START");
		// Wichtig: ProjektID in der Frage setzen
		question.setProjectId(project.getId());
		//Wenn eine TPID gesetzt ist, dann einfach diese übernehmen
		if (question.getSubprojectId() != 0) {

			if (filterLog) {
				Log.message("FILTER: PTME hat bereits TeilprojektID!");
			}

			Log.debug("frageFiltern (Frage question) return 1");

			// Übernahme der Reply-To: Info
			if (Global.isDefaultReplyTo()) {
				return ReceiveThread.fakeFilter(con,
						account, question, question.getSubprojectId(), question.getPriority(),
						project);
			} else {
				Log.message("Reply-To wird wie neue Anfrage gerouted");
				question.setSubprojectId(0);
			}

		}

		project.setSubprojects(API.getServerAPI().getProjectAPI().loadSubprojects(con, project.getId(), true));
		// the prefrageFiltern method already returns a Filter object if something has been found
		Filter returnedFilter = preFrageFiltern(con, question, project, account);
		if (returnedFilter != null) {
			return returnedFilter;
		}

		returnedFilter = FilterEngine.doFilter(con, question, project, account, parent);
		
		// Ankommende eMail vermerken
		API.getServerAPI().getQuestionAPI().store(con, question);

		return returnedFilter;
	}

	private static Filter preFrageFiltern(Connection con, Question question, Project projekt, Account konto) {
		try {
			// Regelsystem einsetzen
			Rule rule = API.getServerAPI().getRuleAPI().getActiveRule(con, konto.getProjectId(), RuleHelper.getLongName(IServerEmailDemon.class));
			List filterparam;
			try {
				filterparam = ServerRuleInvoker.ServerEmailDemon_preFrageFiltern(rule, con, question, projekt, konto, null);

				if (filterparam != null && filterparam.size() > 0) {

					Filter result = (Filter) filterparam.get(0);
					boolean useFoundFilter = true;

					// gefundenen Filter bestätigen lassen
					if (filterparam.size() > 1) {
						useFoundFilter = ((Boolean) filterparam.get(1)).booleanValue();
					}

					if (useFoundFilter) {

						Vector foundFilterResult = ServerRuleInvoker.ServerEmailDemon_foundFilter(rule, con, result, question);
						// Werte nur übernehmen, wenn alle vier geliefert wurden
						if (foundFilterResult != null && foundFilterResult.size() == 4) {
							result.setSubprojectId(((Integer) foundFilterResult.get(0)).intValue());
							result.setFolder(((Integer) foundFilterResult.get(1)).intValue());
							result.setStatus((String) foundFilterResult.get(2));
							result.setPriority(((Integer) foundFilterResult.get(3)).intValue());
						}
					}

					return result;
				}
			} catch (Throwable ex) {
				Log.exceptionThrowable(ex);
			}

		} catch (Throwable ex1) {
			Log.exceptionThrowable(ex1);
		}
		return null;
	}

	private static Subproject getDefaultTP(Project projekt) {
		List<Subproject> v = projekt.getSubprojects();
		for (Subproject item : v) {
			if (item.isDefaultReceiver()) {
				return item;
			}
		}
		return null;
	}

	public Filter frageFilterPTME(Connection con, Email question, Project projekt, EmailDemon parent) throws SQLException {

		Log.debug("frageFilterPTME(Frage question) START");

		String body = question.getBody();
		String title = question.getSubject();
		//Hier muss der Standardempfänger gefunden werden
		Subproject standardReceiver = EmailDemon.getStandardReceiver(con, projekt);
		int std = standardReceiver != null ? standardReceiver.getId() : 0;

		try {

			PTMEClient client = PTMEClient.getClient("emaildemon");
			if (client == null) {
				Log.debug("frageFilterPTME(Frage question) return 1");
				return null;
			}

			//PTME gibt als Teilprojekt einen negativen Wert zurück, wenn nichts gefunden wurde
			int result = (int) client.categorizeEmail(projekt.getId(), question.getEmailId(), title, body);
			if (result >= 0) {

				boolean found = false;
				for (Subproject tp : projekt.getSubprojects()) {
					if (tp.getId() == result) {
						found = true;
						break;
					}
				}

				if (!found) {
					//Fehlerausgabe
					String fehler = "FEHLER IN PTME!!!!\n" +
									"Es wurde versucht eine eMail einem nicht existenten Teilprojekt zuzuordnen\n" +
									"Das aktuelle Projekt ist: " + projekt.getName() + " (" + projekt.getId() + ")\n" +
									"Die Id des gefundenen Teilprojekts ist: " + result + "\n" +
									"Die eMail wurde dem Standardempfänger zugeordnet!";
					demonMessageObject.appendErrorMessage(fehler);
					Log.debug(fehler);
					Log.message(fehler);
					// Fallback auf den Standardempfänger
					result = std;
				}

				Filter f = new Filter();
				f.setName("PTME");
				f.setSubprojectId(result);
				f.setStatus("neu");


				Log.debug("frageFilterPTME(Frage question) return 2");
				return f;
			}
		} catch (Exception e) {
			Log.exception(e, true);
		   	Log.message("frageFilterPTME(Frage question) Exception");
		}
		Log.debug("frageFilterPTME(Frage question) end");
		return null;
	}

	private static void writeFrageLog(Connection con, Question question, int aktionAccount, String name) {
		try {
			if (question.getId() > 0) {
				API.getServerAPI().getCommonAPI().writeLog(con, 2, question.getId(), 0, aktionAccount, name, false);
			}
		} catch (SQLException e) {
			Log.exception(e);
		}
	}

	private final static Filter fakeFilter(Connection con, Account konto,
			Question question, int tpId, int prioritaet, Project project) {
		// ghost filter
		Log.debug("fakeFilter(int tpId, int prioritaet) Start");
		Filter fake = new Filter();
		fake.setName("__REPLY_TO_EMAIL__");
		fake.setSubprojectId(tpId);
		fake.setPriority(prioritaet);
		fake.setStatus("neu");
		Log.debug("fakeFilter(int tpId, int prioritaet) End");

		// Kontoname im Logbuch vermerken
		if (konto != null) {
			writeFrageLog(con, question, 20, konto.getName());
		}

		writeFrageLog(con, question, 18, "__REPLY_TO_EMAIL__");

		// Regeln auch auf Reply-To-Fragen anwenden
		Filter resultFilter = ReceiveThread.preFrageFiltern(con, question, project, konto);
		if (resultFilter != null) {
			fake.setSubprojectId(resultFilter.getSubprojectId());
			fake.setFolder(resultFilter.getFolder());
			fake.setStatus(resultFilter.getStatus());
			fake.setPriority(resultFilter.getPriority());
		}

		return fake;
	}

    /**
     * Speichert eine einzelne Mail samt Umschlag, Body und Anhaengen ab.
     * Nicht zustellbare Mails (SMTP failed) werden gesondert behandelt.
     */
    public Email storePart(Message p, Customer newKunde) throws SQLException, Throwable {
        Log.debug("storePart(Message p, Kunde newKunde) Start");
        Object o;
        boolean smtpFailed = false;
        StringBuffer finalRecipient = new StringBuffer();
        Vector<String> smtpFailedMessageID = new Vector<String>();
        Email question = createNewEmail(p);
        if (question == null) {
            Log.debug("storePart(Message p, Kunde newKunde) return 1");
            return null;
        }
        try {
            o = p;
            try {
                while (o instanceof Message) {
                    String mimeType = ((Message) o).getContentType().toLowerCase();
                    DataContentHandler handler = CommandMap.getDefaultCommandMap().createDataContentHandler(mimeType);
                    if (handler == null && mimeType.startsWith("multipart/")) {
                        multipart_mixed contentHandler = new multipart_mixed();
                        o = contentHandler.getContent(((Message) o).getDataHandler().getDataSource());
                    } else {
                        //Falls Mail S/MimeTypisiert ist 
                        if (mimeType.startsWith("application/pkcs7-mime") || mimeType.startsWith(
                                "application/x-pkcs7-mime")) {
                            SMIMESigned smime = new SMIMESigned(p);
                            o = smime.getContent();
                        } else {
                            o = ((Message) o).getContent();
                            Log.debug("Content geladen");
                        }
                    }
                }
            } catch (IOException ioe) {
                String message = ioe.getMessage();


                if (message.startsWith("Unknown encoding")) {
                    Log.message("Unknown encoding found, try to recover: Message was: " + message);

                    //Backup original message as string
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    ((Message) o).writeTo(baos);
                    String string = new String(baos.toByteArray());

                    //Split message into lines
                    String[] split = string.split("\r\n");

                    //Repair Content-Transfer-Encoding header lines up to the first empty line
                    for (int i = 0; i < split.length; i++) {
                        String s = split[i];
                        System.out.println(s);
                        if (s.length() == 0) {
                            break;
                        }
                        if (s.matches(
                                "Content-Transfer-Encoding:.*?")) {
                            if (s.matches(
                                    "Content-Transfer-Encoding: \".*?\".*")) {
                                Log.debug(
                                        "Content-Transfer-Encoding contains double-quotes. They will be removed");
                                split[i] = s.replaceFirst("(Content-Transfer-Encoding: )\"(.*)\"(.*)",
                                        "$1$2$3");
                            } else if (s.trim().matches(
                                    "Content-Transfer-Encoding:$")) {
                                Log.debug(
                                        "Content-Transfer-Encoding has no value. 8 bit value is set.");
                                split[i] = s.replaceFirst("Content-Transfer-Encoding:",
                                        "Content-Transfer-Encoding: 8bit");
                            }
                        }
                    }
                    //Write message back to string
                    StringBuilder sb = new StringBuilder();
                    for (String string2 : split) {
                        sb.append(string2).append("\r\n");
                    }
                    string = sb.toString();

                    //Create message from changed string and put as content
                    MimeBodyPart mbp = new MimeBodyPart(new ByteArrayInputStream(string.getBytes()));
                    o = mbp.getContent();
                } else {
                    Log.exception(ioe);
                    ByteArrayOutputStream bos = writeTo((Message) o);
                    o = new String(bos.toByteArray(), "UTF-8");
                }
            } catch (Exception ex) {
                Log.exception(logmsgid, ex, true);
                try {
                    ByteArrayOutputStream bos = writeTo((Message) o);
                    o = new String(bos.toByteArray(), "UTF-8");
                } catch (UnsupportedEncodingException ignore) {
                }
                Log.message(logmsgid + "storePart(Message p, Kunde newKunde) NullPointerException");
            }

            if (p instanceof Message) {
                storeEnvelope(p, question, newKunde);
            }
            boolean wasEmpty = false;
            String contentType = p.getContentType();
            if (contentType != null && contentType.trim().length() > 0) {
                contentType = contentType.toLowerCase();
            } else {
                wasEmpty = true;
                contentType = "application/octet-stream";
            }
            //Content-Type ohne Medientyp, nur mit charset
            if (contentType.toLowerCase().trim().startsWith("charset")) {
                contentType = "text/plain ;" + contentType;
            }
            StringTokenizer st = new StringTokenizer(contentType, ";");
            if (st.hasMoreTokens()) {
                contentType = st.nextToken();
            }
            question.setContentType(contentType.toLowerCase());
            if (o == null) {
                Log.debug("storePart(Message p, Kunde newKunde) throw Exception");
                throw new Exception(logmsgid + "Content of eMail is null!");

            }
            //bei EMAILS vom typ text/plain ist o ein String, bei MULTIPART typ ist 
            //o ein Javamail-Multipart
            if (o instanceof String) {
                String convertedBody = convertMessage(p);
                if (contentType.startsWith("text/html")) {
                    if (convertedBody.toLowerCase().indexOf("<html") < 0) {
                        convertedBody = new StringBuffer("<HTML><BODY>").append(
                                convertedBody).append("</BODY></HTML>").
                                toString();
                    }
                }
                question.setBody(convertedBody);
                //bei S/MIME mails vom Typ pkcs7 ist nur ein BodyPart enthalten
            } else if (o instanceof MimeBodyPart && (contentType.startsWith(
                    "application/pkcs7-mime") || contentType.startsWith(
                    "application/x-pkcs7-mime"))) {
                MimeBodyPart mp = (MimeBodyPart) o;
                smtpFailed = setBodyFromMimePart(p, smtpFailed, finalRecipient, smtpFailedMessageID, question, mp);

            } else if (!(o instanceof Multipart) && !contentType.startsWith("text/")) {
                String body = "-- leer --";
                try {
                    if (wasEmpty) {
                        body = convertMessage(p);
                    }
                } catch (Exception argh) {
                }
                question.setBody(body);
                storeMultiPart(p, question);
            } else if (o instanceof Multipart) {
                Multipart mp = (Multipart) o;
                smtpFailed = setBodyFromMimePart(p, smtpFailed, finalRecipient, smtpFailedMessageID, question, mp);

            } else if (o instanceof InputStream) {
                InputStream is = (InputStream) o;
                StringBuffer container = new StringBuffer();
                int c;
                while ((c = is.read()) != -1) {
                    container.append((char) c);
                }
                question.setBody(container.toString());
                IOUtils.closeQuietly(is);
            }
        } catch (Throwable ex) {
            Log.exceptionThrowable(logmsgid, ex);
            demonMessageObject.setMessageId(logmsgid);
            demonMessageObject.appendErrorMessage(ex.getLocalizedMessage());

            try {
                ByteArrayOutputStream baos = writeTo(p);
                if (baos != null) {
                    demonMessageObject.appendErrorMessage(new String(baos.toByteArray()));
                }
                baos = null;
            } catch (Exception ignore) {
            }
            API.getServerAPI().getEmailAPI().deletePhysically(con, question);
            Log.debug("storePart(Message p, Kunde newKunde) Exception");
            throw ex;
        }
        if (smtpFailed) {
            if (finalRecipient != null && finalRecipient.length() > 0) {
                setKundeEmailUngueltig(con, finalRecipient.toString().trim());
            }

            Subproject standard = EmailDemon.getStandardReceiver(con, project);
            IDemonMessage dmo = DemonMessageFactory.getDemonMessage(1, question,
                    project.getId());

            Log.debug(
                    "---------------------------------------------");
            Log.debug("failed :" + new java.util.Date(
                    System.currentTimeMillis()).toString());
            Log.debug("From :" + question.getFrom());
            Log.debug("To :" + question.getTo());
            Log.debug("Subject :" + question.getSubject());
            Log.debug("Body :" + question.getBody());
            Log.debug("Projekt id :" + project.getId());
            Log.debug("Projekt Name :" + project.getName());
            if (!smtpFailedMessageID.isEmpty()) {
                Question found_question = null;
                Answer found_answer = null;

                try {
                    found_question = API.getServerAPI().getQuestionAPI().getServiceCenterMsgId(con,
                            smtpFailedMessageID.get(0),
                            finalRecipient.toString(), teilProjektIDs);
                    if (found_question != null) {
                        requeue_question(dmo, found_question,
                                question.getBody());
                    } else {
                        found_answer = API.getServerAPI().getAnswerAPI().searchMsgId(con, smtpFailedMessageID.get(0),
                                false, teilProjektIDs);
                        if (found_answer != null) {
                            requeue_answer(dmo, found_answer, question.getBody());
                        } else {
                            //ansonsten normal ausgeben
                            smtpFailed = false;
                        }
                    }
                    smtpFailed = checkInformationMessages(question, found_question, found_answer, smtpFailed);
                } catch (Exception ex) {
                    Log.exception(logmsgid, ex, true);
                }
            }


            dmo.setDmoStatus("failed");
            dmo.setType(5);
            dmo.setEmailStatus(parent.FAILED);

            dmo.setProjectName(project.getName());

            if (standard != null) {
                dmo.setSubprojectId(standard.getId());
                dmo.setSubprojectName(standard.getName());
                Log.debug("Teilprojekt id :" + standard.getId());
                Log.debug("Teilprojekt Name :" + standard.getName());
            }
            Log.debug(
                    "---------------------------------------------");
            parent.addErrorListe(dmo);
            Log.debug("storePart(Message p, Kunde newKunde) return 2");
            if (smtpFailed && Global.getProperty("showsmtpfailed", "0").equals("0")) {
                return null;
            }
        }
        API.getServerAPI().getEmailAPI().store(con, question);
        Log.debug("storePart(Message p, Kunde newKunde) End");
        return question;
    }

    //Sonderbehandlung für Multiparts
    private boolean setBodyFromMimePart(Message p, boolean smtpFailed,
            StringBuffer finalRecipient, Vector<String> smtpFailedMessageID, IEmail question, Object mp) throws IOException, MessagingException {
        Vector v;
        BodyWrapper bodyWrapper = new BodyWrapper();
        try {
            v = getFlatParts(mp, question, bodyWrapper, p);
        } catch (Exception ex) {
            Log.logwarn("Exception bei Multipart.writeTo() abgefangen. Versuche mit InputStream",
                    true);
            //Etwas Text, warum der Body nur den Originalinhalt enthaelt
            StringBuffer sb2 = new StringBuffer();
            sb2.append("Fehler im Aufbau der Mail:\n");
            sb2.append("Nicht korrekte Einhaltung des MIME-Standards.\n");
            sb2.append("Die einzelnen Mail-Parts konnten nicht separiert werden!\n");
            sb2.append("Im nachfolgenden erscheint der Originalinhalt der fehlerhaften Mail:\n\n\n");
            InputStream is = p.getInputStream();
            StringBuffer sb = new StringBuffer();
            for (int ch = is.read(); ch != -1; ch = is.read()) {
                sb.append((char) ch);
            }
            sb2.append(sb.toString());
            question.setBody(sb2.toString());
            v = new Vector();

        }

        if (v.isEmpty()) {
            InputStream is = p.getInputStream();
            StringBuffer sb = new StringBuffer();
            for (int ch = is.read(); ch != -1; ch = is.read()) {
                sb.append((char) ch);
            }
        }

        int mainPartNo = -1;
        if (bodyWrapper.BODY != null) {
            mainPartNo = v.indexOf(bodyWrapper.BODY);
        } else if (bodyWrapper.FIRST_TEXT != null) {
            mainPartNo = v.indexOf(bodyWrapper.FIRST_TEXT);
        }
        //wenn der Hauptteil noch nicht gefunden wurde, ueber die Parts ermitteln
        if (mainPartNo < 0) {
            mainPartNo = getMainPartNo(v);

        }
        if (mainPartNo < 0) {
            question.setBody("-- kein Text --");
        }
        for (int i = 0; i < v.size(); i++) {
            //Parts einer SMTP-Zustellungsmeldung auf failed/delayed pruefen
            if (checkSMTPDelivery(p)) {
                if (isActionField_failed_OR_delayed(((Part) v.elementAt(i)), finalRecipient,
                        smtpFailedMessageID)) {
                    smtpFailed = true;
                }

            }


            if (i == mainPartNo) {
                String pContentType = ((Part) v.elementAt(i)).getContentType().toLowerCase();

                String convertedBody = convertMessage((Part) v.elementAt(i));
                if (pContentType.startsWith("text/html")) {
                    if (convertedBody.toLowerCase().indexOf("<html") < 0) {
                        convertedBody = new StringBuffer("<HTML><BODY>").append(
                                convertedBody).append("</BODY></HTML>").
                                toString();
                    }
                }

                question.setBody(convertedBody);
            } else {
                storeMultiPart((Part) v.elementAt(i), question);
            }
        }
        return smtpFailed;
    }

    private boolean checkInformationMessages(IEmail orgin, Question found_question, Answer found_answer, boolean action) {
        Vector parameter = new Vector();
        parameter.add(new Integer(
                account.getProjectId()));
        parameter.add(
                RuleHelper.
                getLongName(IServerEmailDemon.class));

        try {
            Rule rule = API.getServerAPI().getRuleAPI().getActiveRule(con, parameter);
            action = ServerRuleInvoker.
                    ServerEmailDemon_checkInformationMessages(rule, con, orgin, found_question, found_answer);
        } catch (Throwable ex) {
            Log.exceptionThrowable(ex);
        }
        return action;
    }

    private void requeue_answer(IDemonMessage dmo, Answer answer, String errorMessage) throws SQLException {
        Log.debug("Antwort id :" + answer.getId());
        Log.debug("Mitarbeiter id:" + Math.abs(answer.getOperatorId()));
        dmo.setOperatorId(Math.abs(answer.getOperatorId()));
        dmo.setId(answer.getId());
        dmo.setObjectType(1);
        dmo.addInfo(bundle.getString("ReceiveThread.TX2"));
        dmo.addInfo(bundle.getString("MonitorThread.TX3"));
        answer.setComment(addInfo(dmo));

        Question question = API.getServerAPI().getQuestionAPI().load(con, answer.getQuestionId(), false);
        if (question != null) {
            question.setRequeueTime(System.currentTimeMillis());
            question.setReservedFor(Global.getRequeueModeOnSMTPFailure() ? Math.abs(answer.getOperatorId()) : 0);
            question.setStatus("wiedervorlage");
            question.setComment(bundle.getString("emailDemon.TX356") + errorMessage);
            try {
                API.getServerAPI().getQuestionAPI().writeLog(con, 2, question.getId(), 0, 19,
                        bundle.getString("emailDemon.TXs3") + " " + "_SMTP_FAILED_REQUEUE_", false);
            } catch (Exception e) {
                Log.exception(e, true);
            }
            API.getServerAPI().getQuestionAPI().store(con, question, true);
            API.getServerAPI().getAnswerAPI().store(con, answer);
        }
    }

    private IEmail requeue_question(IDemonMessage dmo, Question question, String errorMessage) throws SQLException {
        Log.debug("Question id :" + question.getId());
        Log.debug("Operator id:" + Math.abs(question.getOperatorId()));
        dmo.setId(question.getId());
        dmo.setOperatorId(Math.abs(question.getOperatorId()));
        dmo.addInfo(bundle.getString("ReceiveThread.TX1"));
        dmo.addInfo(bundle.getString("MonitorThread.TX3"));
        question.setRequeueTime(System.currentTimeMillis());
        question.setReservedFor(Global.getRequeueModeOnSMTPFailure() ? Math.abs(question.getOperatorId()) : 0);
        question.setStatus("wiedervorlage");
        question.setComment(bundle.getString("emailDemon.TX356") + errorMessage);
        try {
            Case vorg = API.getServerAPI().getCaseAPI().load(con, question.getCaseId());
            vorg.setComment(("_SMTP_FAILED_REQUEUE_\n " + vorg.getComment()) + "\n" + addInfo(dmo));
            API.getServerAPI().getCaseAPI().store(con, vorg);
            API.getServerAPI().getQuestionAPI().writeLog(con, 2, question.getId(), 0, 19,
                    bundle.getString("emailDemon.TXs3") + " " + "_SMTP_FAILED_REQUEUE_", false);
        } catch (Exception e) {
            Log.exception(e, true);
        }
        API.getServerAPI().getQuestionAPI().store(con, question, true);
        API.getServerAPI().getQuestionAPI().storeAttachments(con, question);
        return question;
    }

    private String addInfo(IDemonMessage dmo) {
        StringBuffer buffer = new StringBuffer();
        buffer.append(bundle.getString("emailDemon.TX345"));

        buffer.append("\n-----------------------------------------------------\n");

        SimpleDateFormat sdf = new SimpleDateFormat("EEE d. MMM  yyyy, HH:mm ", Locale.getDefault());
        String date = sdf.format(new java.util.Date(dmo.getLastErrorTime()));

        buffer.append(dmo.getMessageId());
        buffer.append(bundle.getString("emailDemon.TX333") + dmo.
                getEmailSubject());
        buffer.append(dmo.getBody());

        buffer.append(bundle.getString("emailDemon.TX334") + dmo.getEmailFromAddress());
        buffer.append(bundle.getString("emailDemon.TX335") + dmo.getEmailToAddress());
        buffer.append(bundle.getString("emailDemon.TX336") + dmo.getEmailStatus());

        buffer.append(bundle.getString("emailDemon.TX337") + date);
        buffer.append(bundle.getString("emailDemon.TX339") + dmo.
                getErrorMessage());

        buffer.append("\n-----------------------------------------------------\n");
        buffer.append(dmo.toString());
        return buffer.toString();
    }

    public String storeEnvelope(Message m, IEmail question,
            Customer newKunde)
            throws Exception {
        Log.debug("storeEnvelope(Message m, Email question, Kunde newKunde) Start");

        Address adresses[] = null;

        try {
            adresses = m.getFrom();
        } catch (Exception e) {
            Log.exception(this.logmsgid, e, true);
        }

        if (adresses != null && adresses.length > 0) {
            parseKundenName(newKunde, adresses);

            try {
                newKunde.setEmail(clearQP(getAddress(adresses)));
            } catch (AddressException ex) {
                Log.exception(this.logmsgid, ex, true);
                if (adresses[0] instanceof InternetAddress) {
                    newKunde.setEmail(clearQP(getAddress(adresses)));
                } else {
                    newKunde.setEmail(clearQP(adresses[0].toString()));
                }
                Log.message(this.logmsgid + newKunde.getEmail());
            }

            Log.debug("FROM: " + clearQP(getAddress(adresses)));

            try {
                if (adresses[0] instanceof InternetAddress) {
                    question.setFrom(clearQP(getAddress(adresses)));
                } else {
                    question.setFrom(clearQP(new InternetAddress(adresses[0].toString()).getAddress()));
                }
            } catch (AddressException ex) {
                Log.exception(this.logmsgid, ex, true);
                question.setFrom(clearQP(adresses[0].toString()));
                Log.message(this.logmsgid + question.getFrom());
            }
        }

        try {
            adresses = m.getReplyTo();
            if (adresses != null && adresses.length > 0) {
                try {
                    question.setReturnPath(clearQP(getAddress(adresses)));
                    Log.debug("replyTo: " + adresses[0].toString());
                } catch (Exception ex) {
                    Log.exception(this.logmsgid, ex, true);

                    question.setReturnPath(clearQP(adresses[0].toString()));
                    Log.message(this.logmsgid + question.getFrom());
                }
            } else {
                question.setReturnPath(clearQP(question.getFrom()));
            }
        } catch (Exception replyex) {
            question.setReturnPath(clearQP(question.getFrom()));
            Log.exception(this.logmsgid, replyex, true);
        }

        try {
            adresses = m.getRecipients(Message.RecipientType.TO);
            if (adresses != null && adresses.length > 0) {
                StringBuffer sb = new StringBuffer();
                for (int i = 0; i < adresses.length; ++i) {
                    sb.append(clearQP(((InternetAddress) adresses[i]).getAddress().trim()));
                    if (i < adresses.length - 1) {
                        sb.append(',');
                    }
                }
                question.setTo(sb.toString());
                Log.debug("TO: " + sb.toString());
            }
        } catch (Exception ex) {
            Log.exception(this.logmsgid, ex, true);
        }

        question.setSubject(decodeQP(getSubjectFromHeaders(m)));

        Email.changeTypeFromSubject(question);

        Flags f = m.getFlags();
        StringBuffer sb = new StringBuffer();
        Flags.Flag sf[] = f.getSystemFlags();

        boolean first = true;
        for (int i = 0; i < sf.length; i++) {
            String flag;
            Flags.Flag business = sf[i];

            if (business == Flags.Flag.ANSWERED) {
                flag = "\\Answered";
            } else if (business == Flags.Flag.DELETED) {
                flag = "Deleted";
            } else if (business == Flags.Flag.DRAFT) {
                flag = "Draft";
            } else if (business == Flags.Flag.FLAGGED) {
                flag = "Flagged";
            } else if (business == Flags.Flag.RECENT) {
                flag = "Recent";
            } else if (business == Flags.Flag.SEEN) {
                flag = "Seen";
                Log.debug("storeEnvelope(Message m, Email question, Kunde newKunde) return 1");
                return flag;
            } else {
                continue;
            }

            if (first) {
                first = false;
            } else {
                sb.append(' ');
            }
            sb.append(flag);
        }

        String userflags[] = f.getUserFlags();
        for (int i = 0; i < userflags.length; i++) {
            if (first) {
                first = false;
            } else {
                sb.append(' ');
            }
            sb.append(userflags[i]);
        }

        Log.debug("storeEnvelope(Message m, Email question, Kunde newKunde) End");
        return "";
    }

    private String getAddress(Address adresses[]) throws AddressException {
        String address = ((InternetAddress) adresses[0]).getAddress().trim();
        // Wenn die FROM Adresse ein Name trägt und als Personal eine Mail-Adresse hat, das ist dann wohl die richtige FROM
        if (((InternetAddress) adresses[0]).getPersonal() != null
                && ((InternetAddress) adresses[0]).getPersonal().indexOf("@") > 0
                && address.indexOf("@") == -1) {
            address = ((InternetAddress) adresses[0]).getPersonal();
        }
        return address;
    }

    public static void parseKundenName(Customer newKunde, Address adresses[]) {
        // parst Kundennamen aus InternetAddress.getPersonal() nach Nachname und Vorname

        String vorName = "";  // kann mehr als 1 Wort haben
        String name = "";     // genau ein Wort
        String fullName;

        try {
            if (adresses[0] instanceof InternetAddress) {
                fullName = ((InternetAddress) adresses[0]).getPersonal();
            } else {
                fullName = (new InternetAddress(adresses[0].toString())).getPersonal();
            }
        } catch (AddressException ignore) {
            Log.exception(ignore, true);
            fullName = "";
        }

        if (fullName == null) // Keinen Namen geliefert worden
        {
            fullName = "";
        }

        int p;
        p = fullName.indexOf(","); // bedeutet Nachname,Vorname
        if (p != -1) {
            name = (fullName.substring(0,p)).replaceAll("\"", "").trim();
            vorName = (fullName.substring(p + 1)).replaceAll("\"", "").trim();
        } else { // bedeutet Vorname Nachname
            StringTokenizer token = new StringTokenizer(fullName);
            int count = token.countTokens();

            int i;
            for (i = 0; i < count - 1; i++) { // alle Wörter bis auf das letzte bilden den Vornamen
                if (token.hasMoreElements()) {
                    vorName = vorName + token.nextElement() + " ";
                }
            }

            if (token.hasMoreElements()) {
                name = (name + (token.nextElement()));
            }
        }

        newKunde.setFirstname(vorName.trim());
        newKunde.setName(name.trim());
    }

    private String getSubjectFromHeaders(Message m) throws MessagingException {
        Log.debug("getSubjectFromHeaders (Message m) Start");

        Enumeration en = m.getAllHeaders();

        while (en.hasMoreElements()) {
            Header h = (Header) en.nextElement();
            if (h.getName().equalsIgnoreCase("Subject")) {
                Log.debug("getSubjectFromHeaders (Message m) return");
                return h.getValue();
            }
        }

        Log.debug("getSubjectFromHeaders (Message m) End");

        return "(none given)";
    }

    public String decodeQP(String s) {
        Log.debug("decodeQP(String s) Start");

        if (s == null || s.length() == 0) {
            Log.debug("decodeQP(String s) return 1");
            return "";
        }

        StringBuffer sb = new StringBuffer();
        boolean wasNl = true;

        for (int i = 0; i < s.length(); i++) {
            switch (s.charAt(i)) { // drop whitespace at line starts, join lines
                case '\n':
                    wasNl = true;
                    sb.append(" ");
                    break;
                case '\r':
                    wasNl = true;
                    break;
                case ' ':
                case '\t':
                    if (!wasNl) {
                        sb.append(s.charAt(i));
                    }
                    break;
                default:
                    wasNl = false;
                    sb.append(s.charAt(i));
            }
        }
        s = sb.toString();

        Matcher m = QP_HeaderRegEx.matcher(s);
        String dPrefix = null;
        String charset = null;
        String scheme = null;
        String decoded = null;
        String dPostfix = null;

        if (m.matches()) {
            dPrefix = m.group(1);
            charset = m.group(3);
            scheme = m.group(4);
            decoded = m.group(6);
            dPostfix = m.group(8);

            if (scheme.equalsIgnoreCase("q")) {
                decoded = decoded.replace('_', ' '); // nach RFC sind Blanks immer
                // QP-codiert
                decoded = dPrefix + filterQuotedPrintable(decoded, charset) + decodeQP(dPostfix);
            } else if (scheme.equalsIgnoreCase("b")) {
                String binDecoded = "";
                try {
                    if (Charset.forName(charset).equals(Charset.forName("GB2312"))) {
                        charset = Charset.forName("GB18030").name();
                    }
                    binDecoded = new String(Base64.decode(decoded.getBytes(charset)), charset);
                } catch (UnsupportedEncodingException | IllegalArgumentException ex) {
                    try {
                        binDecoded = new String(Base64.decode(decoded.getBytes()), "UTF-8");
                    } catch (UnsupportedEncodingException ignore) {
                    }
                }
                decoded = dPrefix + binDecoded + decodeQP(dPostfix);
            } else {
                decoded = s;
            }
            return decoded;
        }
        return s;
    }

    private String filterQuotedPrintable(String s, String charset) {
        Log.debug("filterQuotedPrintable(String input, boolean isUTF8) Start");

        byte b[] = new byte[s.length()];
        char c; // working character
        int p = 0;
        int q;
        byte x;
        byte y;

        for (q = 0; q < s.length(); q++) {
            c = s.charAt(q);

            if (c != '=') {
                b[p++] = (byte) c;
            } else { // process special
                q++; // skip the '='
                if (q >= s.length()) {
                    break;
                }

                if (s.charAt(q) == '\r' || s.charAt(q) == '\n') { // soft newline?
                    for (; q < s.length(); q++) { // skip subsequent control chars
                        if (s.charAt(q) >= 32) {
                            break;
                        }
                    }
                    if (q < s.length()) {
                        q--; // pushback to next char
                    }
                    continue;
                }
                c = s.charAt(q);

                // high nibble
                x = (byte) c;
                if ('0' <= x && x <= '9') {
                    x = (byte) (x - '0');
                } else if ('A' <= x && x <= 'F') {
                    x = (byte) (x - 'A' + 10);
                } else if ('a' <= x && x <= 'f') {
                    x = (byte) (x - 'a' + 10);
                } else {
                    b[p++] = '=';
                    b[p++] = (byte) s.charAt(q);
                    continue;
                }
                q++; // next byte
                if (q >= s.length()) {
                    break;
                }
                c = s.charAt(q);

                // low nibble
                y = (byte) c;
                if ('0' <= y && y <= '9') {
                    y = (byte) (y - '0');
                } else if ('A' <= y && y <= 'F') {
                    y = (byte) (y - 'A' + 10);
                } else if ('a' <= y && y <= 'f') {
                    y = (byte) (y - 'a' + 10);
                } else {
                    b[p++] = '=';
                    b[p++] = (byte) s.charAt(q - 1);
                    b[p++] = (byte) s.charAt(q);
                    continue;
                }
// set the decoded byte
                byte decoded = (byte) (((x) << 4) + y);
                if (charset.toUpperCase().startsWith("ISO-") && (decoded == -109 || decoded == -124)) {
                    decoded = 0x22;
                }
                b[p++] = decoded;
            }
        }
        try {
            Log.debug("filterQuotedPrintable(String input, boolean isUTF8) End");
            convertNulls(b, charset.toUpperCase());

            return convertQuadrads(new String(b, 0, p, charset.toUpperCase()));
        } catch (UnsupportedEncodingException ex) {
            Log.message(this.logmsgid + "filterQuotedPrintable(String input, boolean isUTF8) "
                    + "UnsupportedEncodingException: " + charset.toUpperCase());
            try {
                return convertQuadrads(new String(b, 0, p, "UTF-8"));
            } catch (UnsupportedEncodingException ignore) {
            }
            return s;
        }
    }

    protected String convertMessage(Part p) throws MessagingException, IOException {
        Log.debug("convertMessage(Part p) Start");

        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        p.writeTo(bos);
        String mailContent = new String(bos.toByteArray(), getCharset(p.getContentType()));

        StringBuffer mData = new StringBuffer();
        String[] lines = mailContent.split("\\r?\\n");
        Vector<String> header = new Vector<>();
        boolean in_header = true;

        for (int i = 0; i < lines.length; i++) {
            if (in_header == true) {
                String line = lines[i];
                if (line.startsWith("\t") || line.startsWith(" ")) {
                    String prevLine = header.lastElement();
                    header.removeElement(prevLine);
                    line = prevLine + line.replace('\t', ' ');
                }
                header.add(line);
            } else {
                mData.append(lines[i] + "\r\n");
            }
            if (in_header == true && lines[i].length() == 0 && i != 0) {
                in_header = false;
            }
        }

        String transfertype = "";
        String charset = "UTF-8";
        for (String headerline : header) {
            if (headerline.toLowerCase().startsWith("content-transfer-encoding:")) {
                Matcher m = TRANSFERTYPE_REGEX.matcher(headerline);
                if (m.find()) {
                    transfertype = m.group(2);
                }
            } else if (headerline.toLowerCase().startsWith("content-type:")) {
                charset = getCharset(headerline);
            }
        }

        String newText = mData.toString();
        byte[] writeContent;

        if (transfertype.equalsIgnoreCase("quoted-printable")) {
            newText = filterQuotedPrintable(newText, charset);
        } else if (transfertype.equalsIgnoreCase("base64")) {
            writeContent = Base64.decode(newText.getBytes());
            convertNulls(writeContent, charset);
            newText = convertQuadrads(encodedMessageBody(writeContent, charset));
        } else {
            writeContent = newText.getBytes(charset);
            convertNulls(writeContent, charset);
            newText = convertQuadrads(encodedMessageBody(writeContent, charset));
        }

        Log.debug("convertMessage(Part p) End");

        return newText;
    }

    private String encodedMessageBody(byte[] writeContent, String charset) {
        String newText = "";

        try {
            newText = new String(writeContent, charset);
        } catch (UnsupportedEncodingException ex) {
            try {
                newText = new String(writeContent, "UTF-8");
            } catch (UnsupportedEncodingException ignore) {
            }
        }
        return newText;
    }

    private void convertNulls(byte[] b, String charset) {
        if (charset.trim().length() == 0 || charset.toUpperCase().startsWith("ISO-8859")) {
            for (int i = 0; i < b.length; ++i) {
                switch (b[i]) {
                    case -124:
                        b[i] = 0x1c;
                        break;
                    case -111:
                        b[i] = 0x1e;
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private String convertQuadrads(String s) {
        Log.debug("ReceiveThread.convertQuadrads(buffer) Start");

        try {
            StringBuffer sb = new StringBuffer((int) (s.length() * 1.2));
            for (int i = 0; i < s.length(); ++i) {
                char c = s.charAt(i);
                switch (c) {
                    case 0x1c: // FILE SEPARATOR (INFORMATION SEPARATOR 4)
                        sb.append('\u201C');
                        break;
                    case 0x1e: // RECORD SEPARATOR (INFORMATION SEPARATOR 2)
                        sb.append('\u201D');
                        break;
                    case 0x80:
                        sb.append('\u20AC');
                        break;
                    default:
                        sb.append(c);
                        break;
                }
            }

            Log.debug("ReceiveThread.convertQuadrads(buffer) Return");
            return sb.toString();
        } catch (OutOfMemoryError ex) {
            Log.exception(this.logmsgid, new RuntimeException("OutOfMemory caught", ex), true);
            Log.message(this.logmsgid + "ReceiveThread.convertQuadrads(buffer) Exception caught and return");
            return s;
        }
    }

    public Object storeMultiPart(Part p, IEmail question) {
        Log.debug("storeMultiPart(Part p, Email question, Kunde newKunde, int i) Start");

        try {
            if (p != null) {
                if ((Global.getProperty("storeattheaders", "0")).equals("1")) {
                    StringWriter sw = new StringWriter();
                    PrintWriter pw = new PrintWriter(sw);
                    Enumeration<Header> e = p.getAllHeaders();
                    pw.println("==ATTACHMENT==");
                    while (e.hasMoreElements()) {
                        Header head = e.nextElement();
                        pw.println(head.getName() + ": " + head.getValue());
                    }
                    pw.flush();

                    Log.message(sw.getBuffer().toString());
                    Log.message("MessageID: " + question.getMessageId()
                            + "Header: " + question.getHeaders() + sw.getBuffer().toString());
                    question.setHeaders(question.getHeaders() + sw.getBuffer().toString());
                }

                Attachment newattachment = new Attachment();

                if (p.getHeader("Content-Disposition") != null) {
                    newattachment.setContentDisposition("Content-Disposition: " + p.getHeader("Content-Disposition")[0]);
                }

                if (p.getHeader("Content-ID") != null) {
                    newattachment.setContentTransferEncoding("Content-ID: " + p.getHeader("Content-ID")[0]);
                } else if (p.getHeader("Content-Location") != null) {
                    newattachment.setContentTransferEncoding("Content-Location: " + p.getHeader("Content-Location")[0]);
                }

                String fname = "";
                try {
                    if (p.getFileName() != null) {
                        fname = (p.getFileName()).trim();
                        if (fname.equalsIgnoreCase("temp.tmp")) {
                            newattachment.markNoInternal();
                        }
                    } else {
                        fname = getTempNameFromContentType(p);
                    }
                } catch (Exception exn) {
                    Log.exception(this.logmsgid, exn, true);
                    Log.message(this.logmsgid + "fname");
                    fname = "temp.tmp";
                }

                try {
                    if (fname != null) {
                        fname = decodeQP(fname);
                        fname = MimeUtility.decodeText(fname).trim();
                    }
                } catch (Exception ex) {
                    Log.exception(this.logmsgid, ex, true);
                }

                if (fname.equals("")) {
                    fname = "temp.tmp";
                }

                if (fname.equalsIgnoreCase("temp.tmp")
                        && p != null
                        && p.getContentType().toLowerCase().indexOf("text/html") == -1 && newattachment.getContentDisposition().indexOf("filename=\"") >= 0) {
                    fname = correctTempName(newattachment.getContentDisposition(), p.getContentType().toLowerCase());
                }

                newattachment.setFilename(fname);

                String mycontentType = p.getContentType().toLowerCase();

                if (mycontentType != null) {
                    StringTokenizer stringTokenizer = new StringTokenizer(mycontentType, ";");

                    if (stringTokenizer.hasMoreTokens()) {
                        mycontentType = stringTokenizer.nextToken();
                    }
                } else {
                    mycontentType = "application/octet-stream";
                }

                if (newattachment.getFilename().trim().length() == 0 && mycontentType.equalsIgnoreCase("text/html")) {
                    newattachment.setFilename("Attachment.html");
                }

                // Ist es ein rfc822 Anhang und der Dateiname fehlt, dann diesen kreieren
                if ((newattachment.getFilename().equalsIgnoreCase("temp.tmp")
                        || newattachment.getFilename().equalsIgnoreCase("attachment.att")) && mycontentType.equalsIgnoreCase("message/rfc822")) {
                    // Endung aus message.rfc822.suffix, sonst msg
                    String attachment_suffix = Global.getProperty("message.rfc822.suffix", "msg");
                    try {
                        MimeMessage subMessage = new MimeMessage(Session.getInstance(System.getProperties()), p.getInputStream());

                        String subject = subMessage.getSubject();

                        newattachment.setFilename(subject + "." + attachment_suffix);
                    } catch (Exception fath) {
                        newattachment.setFilename(String.valueOf(this.n++) + "." + attachment_suffix);
                    }
                }

                try {
                    newattachment.setContentType(mycontentType.toLowerCase());
                } catch (IllegalArgumentException ex) {
                    newattachment.setContentType("application/octet-stream");
                }

                question.addAttachment(newattachment);

                try {
                    InputStream tstream = p.getInputStream();

                    ByteArrayOutputStream output=new ByteArrayOutputStream();
                    
                    int read=0;
                    byte [] barray=new byte[4096];
                    while ((read=tstream.read(barray))!=-1) {
                        output.write(barray,0,read);
                    }
                    output.flush();

                    if ((p.getContentType().toLowerCase().startsWith("text/html")
                            || p.getContentType().toLowerCase().startsWith("text/rtf")
                            || p.getContentType().toLowerCase().startsWith("text/plain"))
                            && p.getContentType().toLowerCase().indexOf("charset=") > 0) {
                        String charSet = getCharset(p.getContentType());
                        try {
                            String text = null;
                            try {
                                text = new String(output.toByteArray(),charSet);
                            } catch (UnsupportedEncodingException ex) {
                                try {
                                    text = new String(output.toByteArray(),charSet.toUpperCase());
                                } catch (UnsupportedEncodingException ignore) {
                                    text = new String(output.toByteArray(), "UTF-8");
                                }
                            }
                            newattachment.setBuffer(text.getBytes("UTF-8"));
                        } catch (Exception utf8ex) {
                            newattachment.setBuffer(output.toByteArray());
                        }
                    } else {
                        newattachment.setBuffer(output.toByteArray());
                    }

                    newattachment.setLength(newattachment.getBuffer().length);
                    output.close();
                } catch (Exception ex) {
                    Log.exception(this.logmsgid, ex, true);
                    this.demonMessageObject.setMessageId(this.logmsgid);
                    this.demonMessageObject.appendErrorMessage(ex.getLocalizedMessage());
                    Log.message(this.logmsgid + "storeMultiPart(Part p, Email question, Kunde newKunde, int i) Exception 1");
                }
            } else {
                Log.message(this.logmsgid + "Part p is empty");
            }
        } catch (Exception ex) {
            Log.exception(this.logmsgid, ex, true);
            this.demonMessageObject.setMessageId(this.logmsgid);
            this.demonMessageObject.appendErrorMessage(ex.getLocalizedMessage());
            Log.message(this.logmsgid + "storeMultiPart(Part p, Email question, Kunde newKunde, int i) Exception 2");
        }

        Log.debug("storeMultiPart(Part p, Email question, Kunde newKunde, int i) End");

        return null;
    }

    private String getTempNameFromContentType(Part p) {
        String t = ".tmp";
        String name = "attachment_" + (num++);
        try {

            if (p.getContentType() == null) {
                t = ".tmp";
            } else {
                String ct = p.getContentType().toLowerCase();
                if (ct.indexOf("application/pdf") != -1) {
                    t = ".pdf";
                } else if (ct.indexOf("image/jpg") != -1) {
                    t = ".jpg";
                } else if (ct.indexOf("text/html") != -1) {
                    return "temp.tmp";
                } else if (ct.indexOf("message/delivery-status") != -1) {
                    return "message.txt";
                }else if (ct.indexOf("message/rfc822") != -1) {
                    return "message."+Global.getProperty("message.rfc822.suffix","msg");
                } else {
                    t = "." + ct.substring(ct.indexOf("/") + 1, ct.indexOf("/") + 4);
                }
            }

        } catch (MessagingException e) {
            Log.exception(e);
        } catch (Exception ex) {
            Log.exception(ex);
            t=".tt";
        }

        Log.logdebug("Created filename for attachment " + name + t);

        return name + t;
    }

    private String correctTempName(String contentdisposition, String contenttype) {

        String fname = "temp.tmp";
        int start = 0;
        int end = 0;
        try {
            start = contentdisposition.indexOf("filename=\"") + 10;
            end = contentdisposition.indexOf("\"", start);
            if (end != -1) {
                fname = contentdisposition.substring(start, end);
            }


            if (fname.equals("temp.tmp")) {
                start = contentdisposition.indexOf("filename='") + 10;
                end = contentdisposition.indexOf("'", start);
                if (end != -1) {
                    fname = contentdisposition.substring(start, end);
                }
            }

            if (fname.equals("temp.tmp")) {
                start = contentdisposition.indexOf("filename=");
                if (start != -1) {
                    fname = contentdisposition.substring(start + 9, contentdisposition.length());
                }
            }

            if (fname.equals("temp.tmp") && contenttype.indexOf("/") > 0 && contenttype.indexOf("-") == -1) {
                fname = "attachment." + contenttype.substring(contenttype.indexOf("/") + 1, contenttype.length());
            }

            if (fname.equals("temp.tmp")) {
                fname = "attachment.att";
            }

        } catch (Exception ex) {

            if (fname.equals("temp.tmp")) {
                fname = "attachment.att";
            }

            Log.exception(ex);
        }

        return fname;
    }

    private Vector getFlatParts(Object p,IEmail question, BodyWrapper bodyWrapper, Message msg)
                                                throws MessagingException, IOException {
           
        Log.debug("getFlatParts(Object p) Start");
        Vector v = new Vector();
        try{        
        if (p == null){
            Log.debug("getFlatParts(Object p) return ");
            return v;
        }      
        if(p instanceof MimeBodyPart)
        {   try{
                String contentType = ((MimeBodyPart)p).getContentType().trim().toLowerCase();
                if (contentType.endsWith(";")){
                    contentType = contentType.substring(0,contentType.length()-1);
                    ((MimeBodyPart)p).removeHeader("Content-Type");
                    ((MimeBodyPart)p).setHeader("Content-Type",contentType);
                }
                if (contentType.indexOf("charset=\"x-user-defined\"") > 0){
                    contentType = contentType.replaceAll("charset=\"x-user-defined\"", "charset=\"UTF-8\"");                
                    ((MimeBodyPart)p).removeHeader("Content-Type");
                    ((MimeBodyPart)p).setHeader("Content-Type",contentType);                   
                }
                ((MimeBodyPart)p).getContent();              
            }catch(Exception ex){
                Log.exception(logmsgid,ex,true);
                ByteArrayOutputStream baos = writeTo((MimeBodyPart)p);
                ByteArrayInputStream bis = new ByteArrayInputStream(baos.toByteArray());
                p = new MimeBodyPart(bis);
                if (ex instanceof NullPointerException || ex instanceof UnsupportedEncodingException){
                    Log.message("getContent (): Nullpointer gefangen, setzte Content-Type");
                    Log.message("alter Content-Type: " + ((MimeBodyPart)p).getContentType());
                    ((MimeBodyPart)p).setHeader("Content-Type", "text/plain");
                    Log.message("getFlatParts(Object p) NullPointerException");
                    if (ex instanceof NullPointerException) Log.exception(logmsgid,ex,true);

                    else{
                        String exstr = ex.toString();
                        int pos = exstr.indexOf("UnsupportedEncodingException");
                        if (pos > 0) try{
                            Log.message(exstr.substring(0, exstr.indexOf("at", pos)));
                        }catch(Exception e){
                        }
                    }
                    bis = null;
                }
                else if (ex instanceof IOException){
                    Log.message("getContent (): IOException");
                    Log.message("Fehler in Content-Type und/oder Content-TransferEncoding");
                    Log.message("alter Content-Type: " + ((MimeBodyPart)p).getContentType());
                    String[] TransferEncoding = ((MimeBodyPart)p).getHeader("Content-Transfer-Encoding");
                    Log.message("altes Content-TransferEncoding: " + (TransferEncoding != null && TransferEncoding.length > 0 ? TransferEncoding[0] : "<leer>"));

                    ((MimeBodyPart)p).setHeader("Content-Type", "text/plain");
                    ((MimeBodyPart)p).removeHeader("Content-Transfer-Encoding");
                    Log.message("getFlatParts(Object p) IOException");
                } else if (ex instanceof StringIndexOutOfBoundsException) {
                    StringBuffer sb = new StringBuffer();
                    sb.append("Fehler im Aufbau der Mail:\n");
                    sb.append("Die MIME-Parts konnten nicht korrekt eingelesen werden.\n");
                    sb.append("Die einzelnen Mail-Parts konnten nicht separiert werden!\n");
                    sb.append("Im nachfolgenden erscheint der Originalinhalt der fehlerhaften Mail:\n\n\n");
                    sb.append(new String(baos.toByteArray(),"UTF-8"));
                    Log.message(sb.toString());
                    Log.message("getFlatParts(Object p) StringIndexOutOfBoundsException)");
                }
                else {
                    throw ex;
                }
            }
        }
        if((p instanceof MimeBodyPart) && (((MimeBodyPart)p).getContent() instanceof Multipart))
        {
            // Special Part (Multipart within Part)
            Vector u = getFlatParts(((MimeBodyPart)p).getContent(), question, bodyWrapper, msg);
            v.addAll(u);
        }
        else if(p instanceof Multipart)
        {
            try{
                markAlternative(p, bodyWrapper, question);               
                for(int i=0;i<((Multipart)p).getCount();i++)
                {
                    try{
                        Vector u = getFlatParts(((Multipart)p).getBodyPart(i), question, bodyWrapper, msg);
                        v.addAll(u);
                    }catch(Exception exc){
                        Log.exception(logmsgid,exc,true);
                        try{
                            Log.message(logmsgid + "Multipart Nr:" + i);
                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            ((Multipart)p).writeTo(baos);
                            StringBuffer sb = new StringBuffer();
                            sb.append("Fehler im Aufbau der Mail:\n");
                            sb.append("Nicht korrekte Einhaltung des MIME-Standards.\n");
                            sb.append("Die einzelnen Mail-Parts konnten nicht separiert werden!\n");
                            sb.append("Im nachfolgenden erscheint der Originalinhalt der fehlerhaften Mail:\n\n\n");
                            sb.append(new String(baos.toByteArray(),"UTF-8"));
                            Log.message(sb.toString());
                            baos = null;
                        }catch(Exception ex){
                            try{
                                Log.exception(ex,true);                                
                                Log.logwarn("Exception bei Multipart.writeTo() abgefangen. Versuche mit InputStream",true);
                                StringBuffer sb = new StringBuffer();
                                sb.append("Fehler im Aufbau der Mail:\n");
                                sb.append("Nicht korrekte Einhaltung des MIME-Standards.\n");
                                sb.append("Die einzelnen Mail-Parts konnten nicht separiert werden!\n");
                                sb.append("Im nachfolgenden erscheint der Originalinhalt der fehlerhaften Mail:\n\n\n");
                                InputStream is = msg.getInputStream();
                                StringBuffer sb2 = new StringBuffer();
                                for(int ch = is.read(); ch != -1; ch = is.read()){
                                    sb2.append((char)ch);
                                }
                                sb.append(sb2.toString());
                                Log.message(sb.toString());
                            }catch(Exception e){                            
                                Log.exception(e,true);
                            }
                        }                    
                    }
                }
            }catch(Exception ex){
                Log.exception(ex,true);
            }
        }
        else
        {
            // Part (no Multipart)
            markBody(p, bodyWrapper);         
            v.add(p);
        }
        }catch(Exception ex){
            Log.exception(logmsgid,ex,true);
            demonMessageObject.setMessageId(logmsgid);
            demonMessageObject.appendErrorMessage(ex.getLocalizedMessage());
            Log.message("getFlatParts(Object p) Exception");
        }finally{
            Log.debug("getFlatParts(Object p) End");
        }
        return v;
    }

    private void markAlternative(Object p, BodyWrapper bodyWrapper, IEmail email) {
              
        String contentType = ((Multipart)p).getContentType().toLowerCase();        
        if(contentType != null){
            if(contentType.startsWith("multipart/alternative") == true){
                bodyWrapper.ALTERNATIVE = true;  
                email.setOriginalHTML(true);
            }
        }             
    }

    private void markBody(Object p, BodyWrapper bodyWrapper) throws MessagingException {
          
        String contentType = ((Part)p).getContentType().toLowerCase();
        if(contentType != null){
            if(bodyWrapper.ALTERNATIVE && contentType.startsWith("text/") == true){
                if(bodyWrapper.BODY == null && contentType.startsWith("text/plain") == true){
                    bodyWrapper.BODY = p;
                }
                else if(bodyWrapper.FIRST_TEXT == null){
                    bodyWrapper.FIRST_TEXT = p;
                }
            }else{
                if(contentType.startsWith("text/") == true && bodyWrapper.BODY == null){
                    bodyWrapper.BODY = p;
                }
            }
        }        
    }

//    Returns the index of the first text/plain part, or else of the first
//    text/* part; a String element is returned at once; -1 if no text part is found.
    private int getMainPartNo(Vector<Object> v) throws MessagingException {
        Log.debug("getMainPartNo(Vector v) Start");
       int firstTextFound=-1;
       for(int i=0; i<v.size(); i++){
           if(v.elementAt(i) instanceof MimeBodyPart){
               String s = ((MimeBodyPart)v.elementAt(i)).getContentType();
               if(s.toLowerCase().startsWith("text/plain")){
                   return i;
               }else{
                  if(firstTextFound==-1){
                      if(s.toLowerCase().startsWith("text/") == true){
                          firstTextFound=i;
                      }
                  }
               }
           }else if (v.elementAt(i) instanceof String){
               Log.debug("getMainPartNo(Vector v) return");
               return i;
           }
       }

       Log.debug("getMainPartNo(Vector v) end");
       return firstTextFound;

    }

    private boolean checkSMTPDelivery(Message msg){
        Log.debug("checkSMTPDelivery(Message msg) Start");
        boolean result = false;
        Hashtable<String,String> content = this.getContentTypeHeader(msg);
        String contentType = content.get("content-type");
        if(contentType != null){
            if(contentType.toLowerCase().equals("multipart/report")){
                String reportType = content.get("report-type");
                if(reportType != null){
                    if(reportType.toLowerCase().equals("delivery-status")){
                        result = true;
                    }
                }
            }
        }
        Log.debug("checkSMTPDelivery(Message msg) End");
        return result;
    }

    private Hashtable<String,String> getContentTypeHeader(Message msg){
        Log.debug("getContentTypeHeader(Message msg) Start");
        Hashtable<String,String> content = new Hashtable<>();
        try{
            String[] cType = msg.getHeader("Content-Type");
            if(cType != null){
                for(int i = 0; i < cType.length; i++){
                    String headerValue = cType[i];
                    StringTokenizer token = new StringTokenizer(headerValue.trim(),";");
                    if(token != null){
                        while(token.hasMoreTokens()){
                            StringTokenizer tok2 = new StringTokenizer(token.nextToken().trim(),"=");
                            if(tok2 != null){
                                if(tok2.countTokens() == 1){
                                    content.put("content-type",tok2.nextToken().trim());
                                }else if(tok2.countTokens() == 2){
                                    content.put(tok2.nextToken().trim(),tok2.nextToken().trim());
                                }
                            }
                        }
                    }
                }
            }
        }catch(MessagingException ex){
            Log.exception(ex,true);
            Log.message("getContentTypeHeader(Message msg) MessagingException");
        }
        Log.debug("getContentTypeHeader(Message msg) End");
        return content;
    }

    private boolean isActionField_failed_OR_delayed(Part p, StringBuffer finalRecipient, Vector<String> smtpfailedmessageID){
        Log.debug("isActionField_failed(Part p) Start");
        boolean result = false;
        try{
            String message = this.convertMessage(p);
            if(message != null){
                StringTokenizer action = new StringTokenizer(message,"\n");
                while(action.hasMoreTokens()){
                    String line = action.nextToken().toLowerCase().trim();                   
                    if(line.startsWith("action")){ //Action oder action
                        if(line.endsWith("failed")){ //failed
                            result = true;
                        }else if(line.endsWith("delayed")){ //delayed
                            result = true;
                            int end = finalRecipient.length();
                            if(end > 0){
                                finalRecipient.delete(0,end);
                            }
                        }
                    }else if(line.startsWith("final-recipient")){ //Final-Recipient oder final-recipient
                        String resipient = "";
                        int index = line.indexOf(";");
                        if(index > 0 && index < line.length()){
                            resipient = line.substring(index+1).trim();
                        }
                        finalRecipient.append(resipient);
                    }else if(line.startsWith("message-id")){ //Message-ID oder message-id
                        int index = line.indexOf(":");
                        if(index > 0 && index < line.length()){
                            smtpfailedmessageID.addElement(line.substring(index+1).trim());
                        }
                    }
                }
            }
        }catch(MessagingException ex){
            Log.exception(logmsgid,ex,true);
            Log.message(logmsgid+"isActionField_failed(Part p) MessagingException");
        }catch(IOException ex){
            Log.exception(logmsgid,ex,true);
            Log.message(logmsgid+"isActionField_failed(Part p) IOException");
        }
        Log.debug("isActionField_failed(Part p) End");
        return result;
    }

    private void setKundeEmailUngueltig(Connection con, String finalRecipient) {
        if( finalRecipient == null || finalRecipient.trim().length() == 0 ){
            return;
        }
        try{
            //Wenn ein Kunde gefunden wurde wird die Emailflag auf ungueltig gesetzt
            //ansonsten nicht.
            List<Customer> kunden =  API.getServerAPI().getCustomerAPI().findCustomerInEmails(con,finalRecipient);
            if(kunden == null || kunden.isEmpty()){
                return;  
            }
            for(Customer kunde: kunden) {
                API.getServerAPI().getCustomerAPI().setCustomerEmailFlags(con,kunde,finalRecipient,true);
            }
        }catch(SQLException ex){
            Log.exception(logmsgid,ex,true);
        }
    }

    @Override
    public boolean isRunning() {
       return this.running;
    }

    private ByteArrayOutputStream writeTo(Part o) throws IOException, MessagingException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        InputStream is = null;
        try {

            if(o instanceof MimeBodyPart) is = ((MimeBodyPart)o).getRawInputStream();
            else if(o instanceof javax.mail.Message) is = ((Message)o).getInputStream();
            else if(o instanceof javax.mail.Part) is = o.getInputStream();
            else Log.debug("writeTo Parameter not FOUND");

            if (is != null) {

                try {

                    int i=0;
                    while ((i=is.read()) != -1) {
                        baos.write(i);
                    }

                } catch (IOException ex) {
                    throw ex;
                }

            }

            return baos;

        }catch(MessagingException ex){
            throw ex;
        }
    }

    protected static Date getReceivedDate(Email email) throws IOException {
        if (email == null) { return null; }
        String tag = "Received";
        String headerline = email.getHeader(tag);
        if (StringUtils.isEmpty(headerline)) {
            return null;
        }
        try {
            if (headerline != null) { 
                String [] li = headerline.split(";");
                for(int i = 0;i<li.length;i++) {
                    MailDateFormat mdf = new MailDateFormat();
                    Date d = null;
                    d = mdf.parse(li[i].trim());
                    if (d != null) {
                        return d;
                    }
                }
                return null;
            }
            else {
                return null;
            }
        }
        catch (java.text.ParseException e) {
            Log.exception(e);
            return null;
        }
    }

    protected static String getSender(String headers,String reg,String tag) throws IOException {
        BufferedReader br = new BufferedReader(new StringReader(headers.toLowerCase()));
        Pattern pat = null;
        Matcher mat = null;
        String regexpr = reg;  
        String line = br.readLine();
        while (line != null) {          
            if (line.toLowerCase().startsWith(tag)) {
                break;
            }
            line = br.readLine();
        }
        while (line != null) {            
            String [] li = line.split(";");
            for(int i = 0;i<li.length;i++) {
                try {
                    pat = Pattern.compile(regexpr,Pattern.CASE_INSENSITIVE);
                    mat = pat.matcher(li[i].trim());
                    mat.find();
                    return mat.group(1); 
                }
                catch(Exception e) {
                    Log.exception(e);
                }               
            }      
            line = br.readLine();
        }
        return "";    
    }

    public void addInputChannel(IInputChannel ic) {
        if (!inputChannels.contains(ic)) {
            inputChannels.add(ic);
        }
    }

    public static String getCharset(String s) {
        return getCharset(s,"UTF-8");
    }

    public static String getCharset(String s,String fallback) {
        if (StringUtils.isBlank(s)) {
            return fallback;
        }
        Matcher m = charsetPattern.matcher(s);
        if (m.find()) {
            String charset = m.group(1).trim().replace("\"", "");
            if (Charset.forName(charset).equals(Charset.forName("GB2312"))) {
                charset = Charset.forName("GB18030").name();
            }
            return charset;
        }
        return fallback;
    }

    private void updateEmailDate(Email email) {
        if( email != null && Global.isSmtpDate() ) {
            try {
                Date d = getReceivedDate(email);
                email.setEmailDate(d != null ? d.getTime() : System.currentTimeMillis());
            } catch (Exception ex) {
                Log.exception(ex);
            }
        }
    }

    private void updateEmailReport() throws SQLException{
        if(reports.containsKey( 1 )){
            API.getServerAPI().getEmailReport().reply(con, reports.get( 1 ).intValue());
        }
        
        if(reports.containsKey( 2 ))
        {
            API.getServerAPI().getEmailReport().completed(con, reports.get( 2 ).intValue());
        }
       
        if(reports.containsKey( 3 )){
            API.getServerAPI().getEmailReport().incoming(con, reports.get( 3 ).intValue());
        } 

        if(reports.containsKey( 4 )){
            API.getServerAPI().getEmailReport().forwarded_auto(con, reports.get( 4 ).intValue());
        }

        reports.clear();
    }

}
