package de.zalronix.mediatrix.server.demon;

import de.zalronix.base.Global;
import de.zalronix.base.MediatrixServerBundle;
import de.zalronix.base.UnitDirectory;
import de.zalronix.base.dbpooling.DBConnectionPoolFactory;
import de.zalronix.base.tools.encoder.PWDEngine;
import de.zalronix.mediatrix.api.API;
import de.zalronix.mediatrix.api.factories.DemonMessageFactory;
import de.zalronix.mediatrix.api.interfaces.IConnectionPool;
import de.zalronix.mediatrix.api.interfaces.channel.social.ISSocialChannel;
import de.zalronix.mediatrix.api.interfaces.demon.IDemonMessage;
import de.zalronix.mediatrix.api.interfaces.demon.input.IInputChannel;
import de.zalronix.mediatrix.api.interfaces.demon.input.IInputProcessor;
import de.zalronix.mediatrix.api.interfaces.extensions.IMediatrixExtension;
import de.zalronix.mediatrix.data.Account;
import de.zalronix.mediatrix.data.Customer;
import de.zalronix.mediatrix.data.Project;
import de.zalronix.mediatrix.data.Question;
import de.zalronix.mediatrix.data.Subproject;
import de.zalronix.mediatrix.modules.businessrules.ExtensionDirectory;
import de.zalronix.mediatrix.modules.tools.logger.Log;
import de.zalronix.monitoring.Monitoring;
import de.zalronix.monitoring.MonitoringStatus;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Pattern;
import javax.mail.AuthenticationFailedException;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.URLName;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Thread that fetches the e-mails of one account of a project.
 */
public class ReceiveThread extends Thread implements EmailDemonThread, IInputProcessor {

	private static final String VHS_FTH_SUFFIX = "RTH";

	private static final int[] countA = { 0, 5, 10, 15, 20, 25, 30 };
	private static final int[] timeA = { 0, 1, 2, 3, 4, 5, 15, 30, 60, 120 };
	private final boolean IGNORE_MESSAGEID = Global.isIgnoreMessageID();
	private boolean running;
	private static int MAX_MESSAGES;
	private static final String findMesaggeIdEMailText = "SELECT frage.reserviert, servicecenter FROM email, frage WHERE email.messageid=? AND frage.emailid=email.id AND frage.orgin=0 ";
	private static final String findMesaggeIdAutoText = "SELECT msgid FROM autoreply WHERE msgid = ? and autoflag = 1";
	private static final Pattern TRANSFERTYPE_REGEX;
	private final EmailDemon parent;
	private final Account account;
	private final Project project;
	private final Set<String> badUids;
	private int[] teilProjektIDs = { 0 };
	private int num = 0;

	protected Connection con;

	public void setCon(Connection con) {
		this.con = con;
	}

	protected Vector<IInputChannel> inputChannels = new Vector<IInputChannel>();

	private final boolean importEflow;

	private final ResourceBundle bundle = MediatrixServerBundle.getBundle("de/zalronix/mediatrix/server/demon/Demon");

	private final IDemonMessage demonMessageObject;
	private static final String SMTP_FAILED = "_SMTP_FAILED_REQUEUE_";
	private static final String AUTOREPLY_SENT = "_AUTOREPLY_SENT_";
	private final String checkparameter = Global.getProperty("checkparameter", ".");
	private Vector<Object> ruleParameter = null;
	private String logmsgid = "";
	private Session session;

	private final Map<Integer, Integer> reports = new HashMap<Integer, Integer>();

	private int n = 1;
	private static final transient char[] password;

	/** Konstruktoren **/
	public ReceiveThread(Project newProject, Account newAccount,
			Set<String> newBadUids, EmailDemon newParent,
			boolean importEFlow) {
		super("Receive:" + newProject.getName() + '.' + newAccount.getName());
		// External import is enabled only when it was requested and the project has a categorizer
		// type other than NONE.
		importEflow = importEFlow && newProject.getCategorizerType() != Project.ExternalCategorizerType.NONE;

		Log.debug("ReceiveThread (Projekt, Konto, EmailDemon) START");
		parent = newParent;
		account = newAccount;
		project = newProject;
		badUids = newBadUids;
		running = false;
		demonMessageObject =
			DemonMessageFactory.getDemonMessage(
				1,
				project.getId());
		demonMessageObject.setProjectName(project.getName());
		Log.debug("ReceiveThread (Projekt, Konto, EmailDemon) END");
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
		// "host[Archive]" yields {"host", "Archive"}. A missing "]" or no "[" returns the whole
		// string with folder "inbox".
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

	    // This strategy is a static setting of SecurityContextHolder, so it applies to every
	    // thread in the JVM: threads started later inherit the security context of the thread that
	    // creates them.
	    SecurityContextHolder.setStrategyName(SecurityContextHolder.MODE_INHERITABLETHREADLOCAL);
		final Monitoring monitoring = Monitoring.getMonitoring();
		MonitoringStatus mstatus = null;
		final IConnectionPool pool = DBConnectionPoolFactory.getPool();
		try {
			running = true;
			Log.message("Starte Receive!");
			mstatus =
				new MonitoringStatus(
					"ReceiveThread_" + project.getName(),
					"",
					2,
					"");
			monitoring.addMonitoringStatus(mstatus);

			con = pool.getCon();
			// has to set here
			try {
				// Auto-commit is off, so the work done for each imported question is committed
				// together further down.
				con.setAutoCommit(false);
			} catch (SQLException ex) {
				Log.exception(ex, true);
			}

			/* Input Channels der Extensions registrieren */
			try {
				final String unitName = UnitDirectory.getInstance().getUnitInfo().getMXUnitName();
				final Set<IMediatrixExtension> extensions = ExtensionDirectory.INSTANCE
						.getAndRegisterExtensionRulesByUnit(unitName, false);
				for (final IMediatrixExtension me:extensions) {
					me.registerChannels(con, this);
				}
			} catch (final Throwable t) {
				Log.exceptionThrowable(t);
			}

			// If no subprojects are loaded, the standard receiver is ensured first and the list is
			// reloaded from the database.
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
				// Returning here still runs the finally block, which releases the connection. The
				// final monitoring update after the try is skipped.
				return;
			}

			final List<Subproject> tps = project.getSubprojects();
			// IDs are kept in the same order as the project's subproject list.
			teilProjektIDs = new int[tps.size()];
			for (int i = 0; i < teilProjektIDs.length; i++)
				teilProjektIDs[i] = tps.get(i).getId();
			if (importEflow) {
				List<Question> importedQuestions =
					parent.importFromExternalCategorizer(con, project);
				try {
				    // Caches customers by sender address, so each distinct sender is looked up
				    // only once per run.
				    HashMap<String, Customer> hmCustomer = new HashMap<String, Customer>();
					for (Question question : importedQuestions) {
						// The put overwrites, so key 3 holds the subproject of the last question
						// processed.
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
						sendAutoreply(question, kunde, tpro);
						sendExternal(
							tpro,
							question,
							question.getStatus().equals("erledigt"),
							kunde,
							question.getAllHeader("References"));

						updateEmailReport();
						// Commits after each question, so questions already handled stay stored if
						// a later one fails. Any exception abandons the remaining questions.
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
			lpassword = PWDEngine.decodeString(account.getPassword());
			final String[] serverAndFolder = getServerAndFolder (account.getServer());
			emailServer = serverAndFolder[0];

			//Protokoll aus Account auslesen.
			protocol = account.getProtocol();
			mbox = serverAndFolder[1];

			// A null or blank protocol falls back to pop3.
			if (protocol == null || protocol.trim().equals("")) {
				protocol = "pop3";
				Log.debug(
					"Protocol of Account "
						+ account.getName()
						+ " was manually set to pop3. It was missing!");
			}

			// "host:995" becomes server "host" and port 995. A colon at position 0 is ignored, and
			// mstor keeps the whole string because it is used as a URL. A non-numeric port throws
			// here, outside the mail try, so the outer catch ends the run without fetching.
			if (emailServer.indexOf(':') > 0 && !"mstor".equalsIgnoreCase(protocol)) {
				// Porttrenner
				String varServer[] = emailServer.split(":");
				// effektiven Emailserver aus Teil 0 beziehen
				emailServer = varServer[0];
				port = Integer.parseInt(varServer[1]);
			}
			final boolean popDebug = Global.isPOPDebug();
			// With POP debug on and a proxy setting "host:port" whose host equals the mail server,
			// the connection goes to localhost:2626 instead. The port part of the proxy setting is
			// not used.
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
				// These are the JVM-wide system properties, so the timeouts and auth flags below
				// also affect every other mail session in the process. All timeouts are 60000 ms,
				// i.e. 60 s.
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

				boolean ibox = true;
				int tries = 0;

				if ("mstor".equalsIgnoreCase(protocol)) {
					url = protocol + ":" + emailServer;
				}
				// Retries while getEmails reports false or the server answers "[IN-USE]". tries++
				// < 100 allows up to 101 attempts. Each "[IN-USE]" attempt sleeps 10 s, so the
				// worst case is about 1010 s of waiting. A new Session is built on every attempt.
				do {
					try {
						session = Session.getInstance(props, null);
						session.setDebug(popDebug);
						registerProviders(session, project.getId());

						if (url != null) {
							URLName urlname = new URLName(url);
							store = session.getStore(urlname);
							store.connect();
						} else {
							store = session.getStore(protocol);
							Log.debug("connect: " + emailServer + " " + user);
							// Connects with explicit credentials if any of server, user or
							// password is set. The no-argument connect is used only when all three
							// are null.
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
						final String message = ex.getMessage();
						if ((message != null) && (message.indexOf("[IN-USE]") != -1)) {
							ibox = false;
							try {
								Thread.sleep(10000);
							} catch (final InterruptedException ignore) {};
						} else {
							// Any other authentication failure ends the loop and is recorded as an
							// error by the catch below.
							throw ex;
						}
					}
				} while (
					ibox == false && tries++ < 100);

			} catch (Exception ex) {
				demonMessageObject.appendErrorMessage(ex);
				Log.exception(ex, true);
				Log.message("run () Exception");
			} finally {
				// The store is closed only if it is still connected; close failures are logged and
				// not rethrown.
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
			// The message is added to the parent's error list only when some error text was
			// appended during the run.
			if (demonMessageObject.getErrorMessage().trim().length() > 0)
				parent.addErrorListe(demonMessageObject);
			// The connection is always returned to the pool, even after an early return or an
			// exception.
			pool.releaseCon(con);
		}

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
	 * Adds the provider of each social channel extension to this session, so getStore can resolve
	 * their protocols. This uses the con field, so it must run after con has been obtained.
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

}
