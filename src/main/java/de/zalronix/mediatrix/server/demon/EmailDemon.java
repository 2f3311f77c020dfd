/*
 * Runs the mail service process: main reads flags and a minute interval, and the constructor
 * checks the license, registers a shutdown hook, clears stale locks, starts the remote logger and
 * then loops forever. Each pass loads all projects with their subprojects, queues one
 * MonitorThread per project and one ReceiveThread per active account whose own interval has
 * passed, and starts queued threads up to a limit before sleeping until the next pass. Error
 * messages from fetching, filters and threads go into errorListe, are grouped by project and type,
 * and are mailed to project administrators when the hour matches or the list grows past 200. The
 * class also offers external categorizer hooks: export blocks a question, and import restores
 * subproject, customer fields and tag matches, with business rules asked before and after each
 * step. A second constructor handles one project once, without the loop.
 */
package de.zalronix.mediatrix.server.demon;

import de.zalronix.base.Global;
import de.zalronix.base.MediatrixServerBundle;
import de.zalronix.base.UnitDirectory;
import de.zalronix.base.UnitInfo;
import de.zalronix.base.dbpooling.DBConnectionPoolFactory;
import de.zalronix.base.tools.connect.ServerSequencer;
import de.zalronix.base.tools.logger.RemoteLogger;
import de.zalronix.contex.impl.document.CDocumentContainer;
import de.zalronix.contex.impl.document.CDocumentFactory;
import de.zalronix.contex.interfaces.document.CDocument;
import de.zalronix.contex.interfaces.extag.TagMatch;
import de.zalronix.license.client.License;
import de.zalronix.license.client.LicenseHolder;
import de.zalronix.mediatrix.api.API;
import de.zalronix.mediatrix.api.factories.DemonMessageFactory;
import de.zalronix.mediatrix.api.factories.MetaInformationFactory;
import de.zalronix.mediatrix.api.interfaces.IConnectionPool;
import de.zalronix.mediatrix.api.interfaces.IEmail;
import de.zalronix.mediatrix.api.interfaces.IFilterProcessListener;
import de.zalronix.mediatrix.api.interfaces.businessrules.server.IServerEmailDemon;
import de.zalronix.mediatrix.api.interfaces.demon.IDemonMessage;
import de.zalronix.mediatrix.api.interfaces.demon.IEmailDemon;
import de.zalronix.mediatrix.api.interfaces.demon.IServiceListener;
import de.zalronix.mediatrix.data.Account;
import de.zalronix.mediatrix.data.AlarmSettings;
import de.zalronix.mediatrix.data.Answer;
import de.zalronix.mediatrix.data.Attachment;
import de.zalronix.mediatrix.data.Case;
import de.zalronix.mediatrix.data.Customer;
import de.zalronix.mediatrix.data.Email;
import de.zalronix.mediatrix.data.Filter;
import de.zalronix.mediatrix.data.Folder;
import de.zalronix.mediatrix.data.Operator;
import de.zalronix.mediatrix.data.OperatorShort;
import de.zalronix.mediatrix.data.Permission;
import de.zalronix.mediatrix.data.Project;
import de.zalronix.mediatrix.data.Question;
import de.zalronix.mediatrix.data.ServiceCenter;
import de.zalronix.mediatrix.data.Subproject;
import de.zalronix.mediatrix.data.metainformation.MetaInformationInt;
import de.zalronix.mediatrix.data.rule.Rule;
import de.zalronix.mediatrix.modules.businessrules.tools.RuleHelper;
import de.zalronix.mediatrix.modules.businessrules.tools.ServerRuleInvoker;
import de.zalronix.mediatrix.modules.documentfactory.DocumentFactoryClient;
import de.zalronix.mediatrix.modules.rmi.servicecontrol.ServiceControlClient;
import de.zalronix.mediatrix.modules.tools.eflow.ExternalCategorizer;
import de.zalronix.mediatrix.modules.tools.logger.Log;
import de.zalronix.mediatrix.server.util.ServerObjectsControlRules;
import de.zalronix.mediatrix.util.Utils;
import de.zalronix.monitoring.Monitoring;
import de.zalronix.monitoring.MonitoringStatus;

import java.io.IOException;
import java.net.URI;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.StringTokenizer;

import javax.mail.Message;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.dbutils.DbUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.mail.EmailException;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * The instance serves as the callback object for its worker threads and filters: it is passed as
 * "this" to MonitorThread, ReceiveThread and ReceiveThread.frageFiltern, and it registers itself
 * with the RemoteLogger as a service listener.
 */
public class EmailDemon implements IFilterProcessListener, IEmailDemon,
        IServiceListener {
    /**
     * Supplies every localized label and alarm mail text used below; ResourceBundle.getString
     * throws MissingResourceException for an absent key, and because the label fields further down
     * are read during construction, such a key would fail the constructor.
     */
    private final ResourceBundle bundle = MediatrixServerBundle
            .getBundle("de/zalronix/mediatrix/server/demon/Demon");

    /** Sleep Zeit 60.000 msec => 1 min */
    private static final double SLEEP_TIME = 60000.0;

    /**
     * Command line switches that main compares case-insensitively; each one only flips a static
     * flag and is dropped from the positional arguments.
     */
    private static final String PARAM_TRACE = "-trace";

    private static final String PARAM_INFO = "-info";

    private static final String PARAM_DEBUG = "-debug";

    private static final String PARAM_NOALARM = "-noalarm";

    private static final String PARAM_NODUPES = "-nodupes";

    private static final String PARAM_FILTER = "-filter";

    /**
     * Set by main before construction and handed to Log.setTrace and Log.setDebug, so they change
     * log output only.
     */
    private static boolean TRACE_METHODS = false;

    private static boolean DEBUG = false;

    /**
     * When cleared by -noalarm, preperateAlarmMail still groups the errors and logs those of
     * project 0, but no alarm mail is sent, and the start and end debug lines are skipped.
     */
    private static boolean ALARM = true;

    /**
     * Read only through isDupes; -nodupes sets it to false.
     */
    private static boolean DUPES = true;

    /**
     * Passed as-is to ReceiveThread.frageFiltern when a question is filtered again after the
     * external categorizer; -filter sets it.
     */
    static boolean FILTER = false;

    /** Global verfügbare Variablen */
    private static int maxThreads = 8;

    /**
     * Minutes between two loop passes; loop multiplies it by SLEEP_TIME, and
     * isAccountInIntervalToReceive multiplies it by an account's own interval.
     */
    protected double interval;

    /**
     * Gates only the SQLException messages that loop builds per project; errors reported through
     * errorOccured or directly through addErrorListe are collected whatever its value.
     */
    protected boolean exceptionByFetching;

    /**
     * Ein Vekor um fehler Mails zu sammeln und sie dann per Alarmmail zu
     * verschicken.
     */
    private final List<IDemonMessage> errorListe = Collections
            .synchronizedList(new ArrayList<IDemonMessage>());

    /** Hashtable mit Vectoren, um die Fehlermails nach Projekt zu sortieren */
    private final Map<Integer, HashMap<Integer, List<IDemonMessage>>> projectTable = Collections
            .synchronizedMap(new HashMap<Integer, HashMap<Integer, List<IDemonMessage>>>());

    /** Verwaltung der horchenden Threads */
    private final HashMap<Integer, EmailDemonThread> monitorThreads = new HashMap<Integer, EmailDemonThread>();

    /**
     * Keyed by account id, mirroring monitorThreads; an entry is replaced only under the same
     * condition used for monitor threads, so an account gets no second receive thread while the
     * first one counts as busy.
     */
    private final HashMap<Integer, EmailDemonThread> receiveThreads = new HashMap<Integer, EmailDemonThread>();

    /**
     * FIFO of created but not yet started threads; loop and the single-project constructor take
     * from index 0, so within a pass a project's monitor thread starts before its receive threads.
     */
    private final List<Thread> threadQueue = new ArrayList<Thread>();

    /**
     * Threads started by this instance; it is never cleared but replaced by a list of the ones
     * still alive whenever the thread limit is hit.
     */
    private List<Thread> runningThreads = new ArrayList<Thread>();

    /**
     * The label fields are resolved once per instance from the bundle when the object is built.
     */
    final String POP = bundle.getString("emailDemon.TX1");

    final String MONITORED = bundle.getString("emailDemon.TX2");

    final String AUTOREPLY = bundle.getString("emailDemon.TX3");

    final String FORWARDE_EXTERNAL_RESPONSE = bundle.getString("emailDemon.TX4");

    final String FORWARD_EXTERNAL = bundle.getString("emailDemon.TX5");

    final String FAILED = bundle.getString("emailDemon.TX6");

    /** run-Flag, auf zum Beenden des Serverprozesses */
    private static boolean running = false;

    /**
     * Static and shared by all instances; getMonitorPro fills it lazily with one lock object per
     * project id.
     */
    protected static Hashtable<Integer, Object> proMonitor = new Hashtable<Integer, Object>();

    private static boolean contex = false;

    /**
     * Cache of alarm recipients per project id, filled by getAdminsEmailAddresses and emptied by
     * flushCache.
     */
    private final Map<Integer, Set<String>> adminEmails = new HashMap<Integer, Set<String>>();

    /**
     * Null means not loaded yet; getExternalOperatorEmails builds it on first use and flushCache
     * resets it to null.
     */
    private List<String> externalOperatorEmails = null;

    /** Bearbeitet einmalig das uebergebene Projekt. */
    public EmailDemon(final Project projekt) throws Exception {
        // Passing doloop false runs the license check and registers the shutdown hook, but skips
        // database initialization, initThreadsSize and the endless loop, so maxThreads keeps its
        // default of 8 here and interval is 0.
        this(0, false, false);
        UnitDirectory.getInstance().getUnitInfo();

        /** DatenbankPool holen */
        final IConnectionPool pool = DBConnectionPoolFactory.getPool();

        Connection con = null;

        try {

            /** Verbindung zur Datenbasis */
            con = pool.getCon();

            // Kept in the same order as in loop: monitor thread first, then receive threads, so
            // both end up queued in that order before the drain below starts them.
            initServerAccess();
            sendMonitoredAnswers(projekt);

            receiveQuestions(con, projekt);

        } catch (final SQLException error) {
            // Only SQLException is caught here; other exceptions from the two calls leave the
            // constructor, and the finally block still releases the connection.
            Log.exception(error);
        } finally {

            /** Verbindung freigeben */
            pool.releaseCon(con);
        }

        // Unlike loop, this drain has no deadline: it blocks until every queued thread has been
        // started, polling every 100 ms while maxThreads threads are still alive.
        if (LicenseHolder.getInstance().hasFunctionGroup("MEDIATRIX")) {
            while (threadQueue.size() > 0) {
                if (runningThreads.size() < EmailDemon.maxThreads) {
                    final Thread mt = threadQueue.get(0);
                    threadQueue.remove(0);
                    Log.debug("Starte Thread: " + mt);
                    mt.start();
                    runningThreads.add(mt);
                } else {
                    Log.debug("Anzahl der maximalen Threads ueberschritten !!!!!!!!!!");
                    try {
                        Thread.sleep(100);
                    } catch (final InterruptedException ignore) {
                    }
                    // Dead threads are pruned by building a fresh list of live ones rather than
                    // removing during iteration, which would need Iterator.remove.
                    final List<Thread> stillRunning = new ArrayList<Thread>();
                    for (final Iterator<Thread> j = runningThreads.iterator(); j
                            .hasNext();) {
                        final Thread item = j.next();
                        if (item.isAlive()) {
                            stillRunning.add(item);
                        }
                    }
                    runningThreads = stillRunning;
                }
            }
        } else {
            Log.debug("EmailDemon(Project projekt): Functionality not licensed. Please contact your sales person.");
        }
    }

    /** Konstruktor der Klasse emailDemon */
    protected EmailDemon(final double interval,
            final boolean fehlermeldungBeimAbholen) {
        // The public-style protected constructor always enters the loop; main uses it, so
        // construction does not return under normal operation.
        this(interval, fehlermeldungBeimAbholen, true);
    }

    protected EmailDemon(final double interval,
            final boolean fehlermeldungBeimAbholen, final boolean doloop) {
        // Spring Security's inheritable mode lets threads started from here, such as the monitor
        // and receive threads, see the security context of the creating thread; it must be set
        // before those threads exist.
        SecurityContextHolder
                .setStrategyName("MODE_INHERITABLETHREADLOCAL");

        License.initialize();
        final LicenseHolder licenseHolder = LicenseHolder.getInstance();

        // A missing MEDIATRIX function group stops construction with a VerifyError, so no hook,
        // pool access or loop happens without it.
        if (!licenseHolder.hasFunctionGroup("MEDIATRIX")) {
            throw new VerifyError(
                    "Checksum of Socket-Connection does not match current timestamp");
        }

        this.interval = interval;
        this.exceptionByFetching = fehlermeldungBeimAbholen;

        /** Beim Beenden der JRE werden gesammelte Fehler noch verschickt */
        Runtime.getRuntime().addShutdownHook(new ShutdownHook());

        // Only the looping path touches the database at start-up; the single-project constructor
        // does its own pool work afterwards.
        if (doloop) {

            final IConnectionPool pool = DBConnectionPoolFactory.getPool();

            Connection con = null;

            try {
                Log.debug("emailDemon() START");
                con = pool.getCon();
                // The sequencer and control rules are set up before any worker thread can run;
                // clearLocks then frees locks left in the database, and the release-lock scheduler
                // keeps freeing them during operation.
                ServerSequencer.Initialize();
                ServerObjectsControlRules.init(con);
                initServerAccess();
                initRemoteLogger();

                EmailDemonUtils.clearLocks(con);
                ReleaseLockScheduler.startReleaseLockThread();
            } catch (final Exception ex) {
                // On any init failure the JVM exits with status 0 unless de.zalronix.silent is "true",
                // in which case the loop starts anyway. System.exit runs shutdown hooks, including
                // ShutdownHook, and does not return, so the finally block does not run in that
                // case.
                Log.exception(ex, true);
                Log.message("emailDemon() Exception 1");
                if (!System.getProperty("de.zalronix.silent", "false").equals(
                        "true")) {
                    System.exit(0);
                }
            } finally {
                // Runs on success and when the silent property lets the process continue, so the
                // start-up connection is always given back before the loop opens its own ones.
                pool.releaseCon(con);
            }

            // Thread limit is read only after start-up, from the global configuration, and only on
            // this path.
            initThreadsSize();

            Log.debug("emailDemon() END");

            if (doloop) {
                // Only logs start markers; the inner doloop test repeats the outer one and is
                // always true here.
                initializeLogFile();
                loop();
            }
        }
    }

    /**
     * Reads emaildemon.threads.count with default "8"; a value that does not parse is logged and
     * the previous maxThreads stays, so a bad setting keeps 8 on first start.
     */
    private void initThreadsSize() {
        try {
            maxThreads = Integer.parseInt(Global.getProperty(
                    "emaildemon.threads.count", "8"));
        } catch (final Exception e) {
            Log.exception(e);
        }
    }

    /** Derzeit temporär nicht benötigt */
    private void initServerAccess() {
        Log.debug("initServerAccess () START");
        Log.debug("initServerAccess () END");
    }

    /**
     * Despite the name this writes only debug lines; the log file itself is set up by initLogFile
     * from main.
     */
    private void initializeLogFile() {
        Log.debug("initializeLogFile () START");

        try {
            Log.debug("Ich bin gestartet!");
        } catch (final Exception ex) {
            Log.exception(ex, true);
            Log.message("emailDemon() Exception");
        }
        Log.debug("initializeLogFile () END");
    }

    /**
     * Die Schleife von EmailDemon, hier werden die ausgehenden Mails
     * verschickt und die eingehenden abgeholt.
     * 
     */
    private void loop() {
        Log.debug("loop () Start");

        // The client is pinged once per pass with an empty string, before any database work, so a
        // pass that hangs later still has pinged.
        final ServiceControlClient scc = new ServiceControlClient("ityxemail");

        // Static flag: the loop ends only when it is cleared, which in this code happens when the
        // thread join below is interrupted.
        running = true;
        while (running) {
            scc.ping("");
            Log.debug("Start loop");

            /** DatenbankPool holen */
            final IConnectionPool pool = DBConnectionPoolFactory.getPool();

            /** Verbindung zur Datenbasis */
            final Connection con = pool.getCon();

            // Deadline of the current pass, fixed before the work starts. With interval 1.5 it is
            // now plus 90,000 ms; the thread drain stops at this time and the sleep afterwards
            // waits out whatever is left.
            final long nextStart = System.currentTimeMillis()
                    + (long) (this.interval * SLEEP_TIME);

            try {

                // A fresh project list with subprojects is loaded every pass, so projects added or
                // changed in the database are picked up on the next pass.
                final List<Project> projekte = getProjects(con);

                for (final Project pro : projekte) {

                    try {

                        Log.debug("Aktuelles Projekt: " + pro.getName());

                        // A nonzero locked-by value means another party holds the project; it is
                        // skipped for the whole pass, neither sending nor receiving.
                        if (pro.getLockedBy() != 0) {
                            Log.debug("Projekt " + pro
                                    + " ist gesperrt und wird nicht abgearbeitet!");
                            continue;
                        }

                        sendMonitoredAnswers(pro);

                        receiveQuestions(con, pro);

                    } catch (final SQLException ex) {
                        // Fehler mitgeben
                        Log.exception(ex, true);
                        // Type 0 message carrying the failing project; setDmoStatus stores
                        // "id_name", e.g. "7_Support" for project 7 named Support.
                        final IDemonMessage dmo = DemonMessageFactory
                                .getDemonMessage(
                                        0,
                                        pro.getId());
                        dmo.appendErrorMessage(ex);
                        dmo.setDmoStatus(pro.getId() + "_" + pro.getName());
                        // Kept only when the daemon was started with sendError 1, the default;
                        // otherwise the error is just logged.
                        if (this.exceptionByFetching) {
                            addErrorListe(dmo);
                        }
                    }

                }

                // Runs once per pass after all projects, so errors from this pass can be mailed in
                // the same pass if the hour or size condition holds.
                clearErrorTable(con);
            } catch (final Exception ex) {
                // Any other failure, including from getProjects, ends only this pass's project
                // work; thread starting and sleeping below still happen.
                Log.exception(ex, true);
            } finally {
                pool.releaseCon(con);
            }

            Log.debug("threadQueue = " + threadQueue.size()
                    + "runningThreads = " + runningThreads.size()
                    + "receiveThreads = " + receiveThreads.size()
                    + "monitorThreads = " + monitorThreads.size());
            Log.debug("ERROR SIZE: " + this.errorListe.size());

            Log.debug("Anzahl der aktuellen Threads: " + threadQueue.size());

            if (LicenseHolder.getInstance().hasFunctionGroup("MEDIATRIX")) {
                // Threads still queued at the deadline stay in threadQueue; the next pass starts
                // them first, and because the maps still hold them, no duplicate thread is created
                // for the same project or account.
                while (threadQueue.size() > 0
                        && System.currentTimeMillis() < nextStart) {

                    Log.debug("Anzahl der aktiven Threads: "
                            + runningThreads.size() + " " + runningThreads);
                    // maxThreads limits threads alive at once, not threads per pass; a full list
                    // is pruned only after a 100 ms wait.
                    if (runningThreads.size() < maxThreads) {
                        final Thread mt = threadQueue.get(0);
                        threadQueue.remove(0);
                        Log.debug("Starte Thread: " + mt);
                        mt.start();
                        runningThreads.add(mt);
                    } else {
                        Log.debug("Anzahl der maximalen Threads ueberschritten !!!!!!!!!!");
                        try {
                            Thread.sleep(100);
                        } catch (final InterruptedException ignore) {
                        }

                        final List<Thread> stillRunning = new ArrayList<Thread>();
                        for (final Iterator<Thread> j = runningThreads
                                .iterator(); j.hasNext();) {
                            final Thread item = j.next();
                            if (item.isAlive()) {
                                stillRunning.add(item);
                            }
                        }
                        runningThreads = stillRunning;
                    }

                }
            } else {
                Log.debug("EmailDemon_loop(): Functionality not licensed. Please contact your sales person.");
            }

            // Time left after the drain is slept off so each pass starts roughly interval minutes
            // after the previous one; an interrupt just ends the sleep early.
            final long actualTime = System.currentTimeMillis();
            if (actualTime < nextStart) {
                try {
                    Thread.sleep(nextStart - actualTime);
                } catch (final InterruptedException ignore) {
                }
            }

            // When contex is set and an index update is wanted, every live worker is given up to
            // 120 seconds to finish before the next pass; an interrupt during a join clears
            // running so the loop exits after this pass.
            if (contex && needsIndexUpdate()) {
                Log.loginfo("Contex Update init");
                for (final Iterator<Thread> i = runningThreads.iterator(); i
                        .hasNext();) {
                    final Thread t = i.next();
                    if (t.isAlive()) {
                        Log.loginfo("Waiting for Thread " + t.getName());
                        try {
                            t.join(120000);
                        } catch (final InterruptedException e) {
                            Log.exception(e);
                            Log.message("System will shut down");
                            running = false;
                        }
                        Log.loginfo("Thread " + t.getName() + " done.");
                    }
                }
            }

            Log.debug("loop() END");
        }

    }

    /**
     * Always returns true, so the wait above depends only on the contex flag.
     */
    private boolean needsIndexUpdate() {
        return true;
    }

    /** Hole alle Projekte aus der Datenbasis */
    private List<Project> getProjects(final Connection con)
            throws SQLException {
        // Loads the service center, attaches all its projects, then loads each project's
        // subprojects into it; the list returned is the same one just filled.
        Log.debug("EmailDemon.getProjects() START");

        final ServiceCenter serviceCenter = API.getServerAPI()
                .getServiceCenterAPI().load(con);

        // Lade alle Projekte
        API.getServerAPI().getServiceCenterAPI().loadProjects(con, serviceCenter);
        // lade alle Teilprojekte
        final List<Project> projects = serviceCenter.getProjects();
        Log.debug("Number of projects: " + projects.size());
        for (final Project project : projects) {

            // Subprojects are loaded here because getStandardReceiver and the categorizer import
            // read them from the Project object.
            project.setSubprojects(API.getServerAPI()
                    .getProjectAPI().loadSubprojects(con, project.getId(), true));
        }

        Log.debug("EmailDemon.getProjects() END");

        return serviceCenter.getProjects();
    }

    /**
     * Verschicken der an dieses Projekt adressierten überwachten Antworten.
     * 
     * @param projekt
     *            Das aktuelle Projekt, dass auf ausstehende Mails untersucht
     *            werden soll.
     */
    private void sendMonitoredAnswers(final Project projekt) {
        // Queues a MonitorThread for the project unless one from an earlier pass is still
        // registered as busy; nothing is started here, loop or the constructor starts it later.
        Log.debug("sendMonitoredAnswers (Projekt projekt) START");
        Log.debug("Projekt ist " + projekt);

        /**
         * Schauen ob ein Thread dieses Project gerade bearbeitet oder nicht.
         */
        final Integer key = new Integer(projekt.getId());
        final EmailDemonThread value = monitorThreads.get(key);
        // A new thread replaces the old entry when there is none, or when the old one is no longer
        // alive while its isRunning still reports true; in every other case the existing entry is
        // kept and nothing is queued.
        if ((value == null) || (!value.isAlive() && value.isRunning())) {
            final MonitorThread newThread = new MonitorThread(projekt, this);
            monitorThreads.put(key, newThread);
            threadQueue.add(newThread);
        } else {
            Log.debug("MonitorThread arbeitet noch");
            Log.debug("sendMonitoredAnswers (Projekt projekt) Thread.isAlive -> END");
            return;
        }

        Log.debug("sendMonitoredAnswers (Projekt projekt) END");
    }

    // pop3id -> last receive timestamp (in millisec)
    private final HashMap<Integer, Long> intervalMap = new HashMap<Integer, Long>();

    /**
     * Decides whether an account is due: accounts with an interval of 1 or less are always due and
     * lose any stored timestamp; longer intervals are due only after their time has passed since
     * the last due check.
     */
    private boolean isAccountInIntervalToReceive(final Account account) {
        boolean value = true;

        final int id = account.getId();

        // An account interval of 0 or 1 means every pass; only values above 1 are throttled.
        if (account.getInterval() > 1) { // interval must be greater than 1 minute

            if (intervalMap.containsKey(id)) {

                final long lastTimeReceived = intervalMap.get(id);
                // Account interval counts in passes, not minutes: with account interval 5 and
                // daemon interval 2 the wait is 5 * 2 * 60,000 = 600,000 ms. If the last due check
                // was 400 seconds ago, the account is skipped.
                final long account_interval = (long) (account.getInterval()
                        * this.interval * 60.0 * 1000.0);

                if ((System.currentTimeMillis() - account_interval) > lastTimeReceived) {
                    // The timestamp is stored as soon as the check passes, before the caller knows
                    // whether a thread will be queued, so a busy account still waits a full
                    // interval for its next turn.
                    intervalMap.put(id, System.currentTimeMillis());
                } else {
                    value = false;
                }
            } else { // pop3id not contained
                // First sighting of a throttled account is always due and starts its timer.
                intervalMap.put(id, System.currentTimeMillis());
            }

        } else { // remove old entry in intervalMap
            if (intervalMap.containsKey(id)) {
                intervalMap.remove(id);
            }
        }

        return value;
    }

    /**
     * Loads accounts and filters into the project, then for each active and due account queues a
     * ReceiveThread on a copy of the project, unless that account already has a busy thread or the
     * e-mail channel is not licensed.
     */
    private void receiveQuestions(final Connection con, final Project projekt)
            throws SQLException {
        Log.debug("receiveQuestions (Projekt projekt) START");
        Log
                .debug("Projekt ist " + projekt);

        // Monitoring status is reported at the start and again at the end with identical values,
        // marking the project's receive step as seen.
        final Monitoring monitoring = Monitoring.getMonitoring();
        MonitoringStatus mstatus = new MonitoringStatus("ReceiveQuestion_"
                + projekt.getName(), "", 2, "");
        monitoring.addMonitoringStatus(mstatus);

        API.getServerAPI().getProjectAPI().loadAccounts(con, projekt);
        API.getServerAPI().getProjectAPI().loadFilter(con, projekt);

        final List<Account> konten = projekt.getAccounts();

        // Only the first ReceiveThread queued in this call is told to import from the external
        // categorizer; once any due account has a thread queued or still busy, later accounts get
        // false. If the channel license is missing the flag stays true.
        boolean importEFlow = true;
        for (final Iterator<Account> i = konten.iterator(); i.hasNext();) {
            final Account item = i.next();
            if (item.isActive() && isAccountInIntervalToReceive(item)) {
                Log.debug("Bearbeitet wird Konto: " + item);

                /**
                 * Schauen ob das Konto gerade bearbeitet wird oder nicht.
                 */
                final Integer key = new Integer(item.getId());
                final EmailDemonThread value = receiveThreads.get(key);
                if ((value == null) || (!value.isAlive() && value.isRunning())) {
                    // Each thread gets its own Project instance filled by copy, so the shared
                    // project object loaded by getProjects is not the one a receive thread works
                    // on.
                    final Project projektClone = new Project();
                    projektClone.copy(projekt);
                    // UIDs recorded by addBadUid for this account are handed to the thread; when
                    // the account has none yet, a new set is passed but not stored in badUidMap,
                    // so later addBadUid calls create a different set.
                    Set<String> badUids = badUidMap.get(item.getId());
                    if (badUids == null) {
                        badUids = new HashSet<String>();
                    }
                    if (LicenseHolder.getInstance().hasFunctionGroup(
                            "MEDIATRIX_CHANNEL_EMAIL")) {
                        final ReceiveThread newThread = new ReceiveThread(
                                projektClone, item, badUids, this, importEFlow);
                        importEFlow = false;
                        receiveThreads.put(key, newThread);
                        threadQueue.add(newThread);
                        Log.debug("Neuen Thread erzeugt und einsortiert");
                    } else {
                        Log.debug("EmailDemon_receiveQuestions(Connection con, Project projekt): Functionality not licensed. Please contact your sales person.");
                    }
                } else {
                    Log
                            .debug("ReceiveThread arbeitet noch: " + value.isAlive() + " " + !value.isRunning());
                    Log.debug("ReceiveThread (Projekt projekt) Thread.isAlive -> END");
                    importEFlow = false;
                }

            } else if (!item.isActive()) {
                Log.debug("Das Konto"
                        + item.getName()
                        + " wird nicht abgeholt, da es nicht aktiviert ist");
            }
        }

        Log.debug("receiveQuestions (Projekt projekt) END");

        mstatus = new MonitoringStatus("ReceiveQuestion_" + projekt.getName(),
                "", 2, "");
        monitoring.addMonitoringStatus(mstatus);
    }

    /**
     * Messages with project id 0 are dropped without logging; others are appended and logged with
     * their position in the list as the running number.
     */
    public void addErrorListe(final IDemonMessage value) {
        Log.debug("addErrorListe(Object value) Start");
        if (value.getProjectId() != 0) {
            this.errorListe.add(value);
            Log
                    .message(demonMessageToString(this.errorListe.size(), value));
        }
        Log.debug("addErrorListe(Object value) End");
    }

    /**
     * Hour of day at which the next scheduled alarm flush may happen; it starts at the hour the
     * instance was created and moves on six hours after each flush.
     */
    private int sendMailHour = new GregorianCalendar().get(Calendar.HOUR_OF_DAY);

    /**
     * Account id to UIDs reported through addBadUid; the map itself is a plain HashMap.
     */
    private final Map<Integer, Set<String>> badUidMap = new HashMap<Integer, Set<String>>();

    /**
     * Diese Methode bereitet die Fehlertabelle auf und loescht sie
     */
    private void clearErrorTable(final Connection con) {
        Log.debug("clearErrorTable(Vector projekte) Start");
        try {

            final GregorianCalendar calendar = new GregorianCalendar();
            final int hour = calendar.get(Calendar.HOUR_OF_DAY);

            Log.debug("ERROR SIZE: " + this.errorListe.size());
            // Example: created at 9, the first flush can happen between 9:00 and 9:59;
            // sendMailHour then becomes 15, so later passes in hour 9 do not send again unless the
            // list passes 200.
            if ((!this.errorListe.isEmpty() && (this.sendMailHour == hour))
                    || (this.errorListe.size() > 200)) {

                // Advancing by 6 modulo 24 gives up to four scheduled flushes a day, e.g. 22
                // becomes 4.
                this.sendMailHour = (this.sendMailHour + 6) % 24;

                this.projectTable.clear();
                // Grouping, mailing and clearing happen under the list's lock, so messages added
                // by worker threads block until the flush is done and none are lost between
                // sorting and clear.
                synchronized (this.errorListe) {
                    for (final Iterator<IDemonMessage> enumerate = this.errorListe
                            .iterator(); enumerate.hasNext();) {
                        sortDMO(enumerate.next());
                    }
                    preperateAlarmMail(con);
                    this.errorListe.clear();
                }
            }
        } catch (final Exception ex) {
            Log.exception(ex, true);
            Log.message("clearErrorTable(Vector projekte) Exception");
        }
        Log.debug("clearErrorTable(Vector projekte) End");
    }

    /**
     * Sort die Fehlermeldungen in die Hashtable ein (nach Art)
     * 
     * @param dmo
     *            das Demon-Message-Objekt
     */
    private void sortDMO(final IDemonMessage dmo) {
        Log.debug("sortDMO(DemonMessageObject dmo) Start");
        final int projectid = dmo.getProjectId();

        if (this.projectTable.containsKey(projectid)) {
            final HashMap<Integer, List<IDemonMessage>> status = this.projectTable
                    .get(projectid);
            if (status.containsKey(dmo.getType())) {
                final List<IDemonMessage> first = status.get(dmo.getType());
                first.add(dmo);
            } else {
                final List<IDemonMessage> first = new ArrayList<IDemonMessage>();
                first.add(dmo);
                status.put(dmo.getType(), first);
            }

        } else {
            final List<IDemonMessage> first = new ArrayList<IDemonMessage>();
            first.add(dmo);

            final HashMap<Integer, List<IDemonMessage>> status = new HashMap<Integer, List<IDemonMessage>>();
            status.put(dmo.getType(), first);
            this.projectTable.put(projectid, status);
        }

        Log.debug("sortDMO(DemonMessageObject dmo) End");
    }

    /**
     * Sortiert die Alaramemails sortiert nach projekten
     */
    private void preperateAlarmMail(final Connection con) {

        if (ALARM) {
            Log.debug("preperateAlarmMail(Vector projekte) Start");
        }

        synchronized (this.projectTable) {

            for (final Integer proId : this.projectTable.keySet()) {

                try {
                    // Project 0 messages are written to the log first; with ALARM off this is the
                    // only output.
                    logErrors(proId);
                    if (ALARM) {
                        alarmMailToProject(con, proId);
                    }
                } catch (final Exception e) {
                    Log.exception(e);
                }
            }

        }

        if (ALARM) {
            Log.debug("preperateAlarmMail(Vector projekte) End");
        }

    }

    /**
     * Builds one alarm mail per project listing all its messages by type, and returns early when
     * the project has no messages or no recipients.
     */
    private void alarmMailToProject(final Connection con, final int projectId)
            throws EmailException, SQLException {

        final HashMap<Integer, List<IDemonMessage>> dmo_hm = this.projectTable
                .get(projectId);

        if ((dmo_hm == null) || dmo_hm.isEmpty()) {
            return;
        }

        // Recipients come from the per-project cache, so changes to alarm settings or
        // administrators take effect only after flushCache.
        final Set<String> emailaddresses = getAdminsEmailAddresses(con,
                projectId);

        if ((emailaddresses == null) || emailaddresses.isEmpty()) {
            return;
        }

        Log.debug("alarmMailToProjekt(Vector projekte, Hashtable pro, int projektid) Start");

        // The project is loaded fresh to get its name and sender addresses; its name is also
        // written into each message before formatting.
        final Project project = API.getServerAPI().getProjectAPI().load(con, projectId, true);
        final String from = getFrom(project);

        int subprojectId = 0;
        final StringBuffer body = new StringBuffer();
        body.append("\n");
        synchronized (dmo_hm) {
            for (final Iterator<Integer> i = dmo_hm.keySet().iterator(); i
                    .hasNext();) {
                final Integer item = i.next();
                final List<IDemonMessage> mails = dmo_hm.get(item);

                // Each type group starts with its count and type number, e.g. "3 1" for three
                // messages of type 1, followed by a bundle text.
                body.append("\n\n\n    " + mails.size() + " " + item);
                body.append(bundle.getString("emailDemon.TX326"));

                int count = 1;
                for (final Iterator<IDemonMessage> j = mails.iterator(); j
                        .hasNext();) {
                    final IDemonMessage item2 = j.next();

                    if ((subprojectId == 0)
                            && (item2.getSubprojectId() != 0)) {
                        subprojectId = item2.getSubprojectId();
                    }
                    item2.setProjectName(project.getName());

                    // Type-specific heading per message; types outside 1, 3 and 4 get none here,
                    // while demonMessageToString adds its own type text afterwards.
                    switch (item2.getType()) {
                    case 1:
                        body.append(bundle.getString("emailDemon.TX351"));
                        break;
                    case 3:
                        body.append(bundle.getString("emailDemon.TX350"));
                        break;
                    case 4:
                        body.append(bundle.getString("emailDemon.TX352"));
                        break;

                    default:
                        break;
                    }

                    body.append(item2.getInfo());

                    // Numbering restarts at 1 for each type group.
                    body.append(demonMessageToString(count, item2));

                    count++;
                }
                body.append(bundle.getString("emailDemon.TX341"));

            }
        }

        // The template holds sender, subject and body only; sendAlarmMail copies it once per
        // recipient.
        final Email em = new Email();
        em.setBody(body.toString());
        em.setFrom(from);
        em.setSubject(bundle.getString("emailDemon.TX320"));

        sendAlarmMail(con, project, em, emailaddresses);
        Log.debug("alarmMailToProjekt(Vector projekte, Hashtable pro, int projektid) End");

    }

    /**
     * Computes the recipient set once per project and caches it, even when empty, so a project
     * without recipients is not looked up again until flushCache.
     */
    private Set<String> getAdminsEmailAddresses(final Connection con,
            final int projectId) throws SQLException {
        if (this.adminEmails.get(projectId) == null) {
            final Set<String> addresses = new HashSet<String>();

            // Without stored alarm settings the defaults are administrators only and no extra
            // addresses.
            boolean paramDefault = true;
            boolean paramExtra = false;

            final AlarmSettings alarmSettings = API.getServerAPI().getProjectAPI()
                    .loadAlarmSettings(con, projectId);

            if (alarmSettings != null) {
                paramDefault = alarmSettings.isDefault();
                paramExtra = alarmSettings.isExtra();

                if (paramExtra) {
                    final String extraAddresses = alarmSettings.getAddresses();

                    // Extra addresses are split on commas only; tokens are added as they are, so a
                    // space after a comma stays part of the next entry.
                    final StringTokenizer tok = new StringTokenizer(
                            extraAddresses, ",");

                    while (tok.hasMoreElements()) {
                        addresses.add((String) tok.nextElement());
                    }
                }
            }

            // Project administrators are preferred; only when none are found are the global
            // administrators, looked up with project id 0, used instead.
            if (paramDefault) {
                List<OperatorShort> admins = API.getServerAPI().getOperatorAPI()
                        .getOperatorShortWithPermission(
                                con,
                                new Permission("projektadministrator",
                                        true, projectId));
                if ((admins == null) || admins.isEmpty()) {
                    admins = API
                            .getServerAPI()
                            .getOperatorAPI()
                            .getOperatorShortWithPermission(
                                    con,
                                    new Permission(
                                            "administrator",
                                            true,
                                            0));
                }
                if (admins != null) {
                    for (final OperatorShort operator : admins) {
                        addresses.add(operator.getEmail());
                    }
                }
            }
            this.adminEmails.put(projectId, addresses);
        }
        return this.adminEmails.get(projectId);
    }

    /**
     * Ausgabe der Fehlernachrichten ohne Projektzuordnung (Projekt-Id 0) in
     * das Log.
     * 
     * @param projectId
     *            Projekt auf das sich die Fehlermeldungen beziehen.
     */
    private void logErrors(final int projectId) {

        if (projectId == 0) {
            final HashMap<Integer, List<IDemonMessage>> dmo_hm = this.projectTable
                    .get(projectId);

            for (final Iterator<Integer> i = dmo_hm.keySet().iterator(); i
                    .hasNext();) {
                final Integer item = i.next();

                final List<IDemonMessage> mails = dmo_hm.get(item);
                for (final Iterator<IDemonMessage> j = mails.iterator(); j
                        .hasNext();) {
                    final IDemonMessage item2 = j.next();
                    Log.message(item2.getErrorMessage());
                }

            }
        }
    }

    /**
     * Sender is the project's sender address when it is not blank after trimming, otherwise its
     * reply-to address; if that is blank too, the system property emaildemon.noreply.1 or its
     * built-in default is used.
     */
    private String getFrom(final Project project) {
        String from = project.getReplyToAddress();
        if (!project.getEmailSenderAddress().trim().equals("")) {
            from = project.getEmailSenderAddress();
        }
        if (StringUtils.isBlank(from)) {
            from = System.getProperty("emaildemon.noreply.1",
                    "noreply@sender.example");
            Log.debug("from-parameter was empty(r).");
        }
        return from;
    }

    /**
     * Formats one message as a numbered block; optional parts depend on nonzero ids and on three
     * global properties read on each call.
     */
    private String demonMessageToString(final int count, final IDemonMessage dm) {

        final StringBuffer body = new StringBuffer();

        // Date of the last error in the default locale; a new formatter is made per call.
        final SimpleDateFormat sdf = new SimpleDateFormat(
                "EEE d. MMM  yyyy, HH:mm ", Locale.getDefault());
        final String date = sdf.format(new Date(dm.getLastErrorTime()));
        body
                .append("\n------------------------ " + count + " ------------------------");
        body.append(bundle.getString("emailDemon.TX330") + dm.getProjectName());
        body.append(bundle.getString("emailDemon.TX331")
                + dm.getSubprojectName());

        if (dm.getEmailId() != 0) {
            body.append(bundle.getString("emailDemon.TX332")
                    + dm.getEmailId());
        }

        // Object type 0 picks one label for the id, any other value the second one.
        if (dm.getId() > 0) {
            body
                    .append((dm.getObjectType() == 0 ? bundle
                            .getString("emailDemon.TX342") : bundle
                            .getString("emailDemon.TX343"))
                            + dm.getId());
        }

        if (dm.getOperatorId() != 0) {
            body.append(bundle.getString("emailDemon.TX344")
                    + dm.getOperatorId());
        }

        // Message ids and body are written unless their properties are set to something other than
        // "1"; headers appear only when emaildemon.log.headers is "1", which is off by default.
        if (Global.getProperty("emaildemon.log.messageid", "1").equals("1")) {
            body.append(dm.getMessageId());
            if ((dm.getNewMessageId().length()) > 0) {
                body
                        .append("The Message-ID has been changed to a new unique identifier ("
                                + dm.getNewMessageId() + ")");
            }
            if (dm.getNotFoundMessageId().length() > 0) {
                body.append("\n" + dm.getNotFoundMessageId() + " exists\n?");
            }
        }

        if (Global.getProperty("emaildemon.log.body", "1").equals("1")) {
            body.append(dm.getBody());
        }

        if (Global.getProperty("emaildemon.log.headers", "0").equals("1")) {
            body.append(dm.getHeaders());
        }

        body.append(bundle.getString("emailDemon.TX333")
                + dm.getEmailSubject());
        body.append(bundle.getString("emailDemon.TX334")
                + dm.getEmailFromAddress());
        body.append(bundle.getString("emailDemon.TX335")
                + dm.getEmailToAddress());
        body.append(bundle.getString("emailDemon.TX336")
                + dm.getEmailStatus());
        body.append(bundle.getString("emailDemon.TX337") + date);

        body.append(bundle.getString("emailDemon.TX339")
                + dm.getErrorMessage());

        switch (dm.getType()) {
        case 1:
            body.append(bundle.getString("emailDemon.TX346"));
            break;
        case 2:
            body.append(bundle.getString("emailDemon.TX347"));
            break;
        case 3:
            body.append(bundle.getString("emailDemon.TX353"));
            break;
        case 4:
            body.append(bundle.getString("emailDemon.TX354"));
            break;
        default:
            break;
        }

        body
                .append("\n-----------------------------------------------------\n");

        return body.toString();
    }

    /**
     * Sendet den Fehlerbericht per Alarmmail an die Admins.
     * 
     * @param con
     *            Verbindung zur Datenbasis
     * @param project
     *            Projekt der Fehlerbericht erstellt wurde.
     * @param email
     *            Vorlage mit Absender, Betreff und Body der Alarmmail
     * @param emailaddresses
     *            Empfaenger der Alarmmail
     */

    private void sendAlarmMail(final Connection con, final Project project,
            final IEmail email, final Set<String> emailaddresses) {

        // Sends a separate copy of the alarm mail to each recipient; an empty or null set sends
        // nothing.
        if (!CollectionUtils.isEmpty(emailaddresses)) {
            Log.debug("sendAlarmMail  Start");
            for (final String address : emailaddresses) {
                // Failures are caught per recipient, so one bad address does not stop the mails to
                // the rest; the template is logged for diagnosis.
                try {
                    final Email alarmMail = new Email();
                    alarmMail.setFrom(email.getFrom());
                    alarmMail.setTo(address);
                    alarmMail.setSubject(email.getSubject());
                    alarmMail.setBody(email.getBody());

                    // The default receiving subproject is looked up again for each recipient.
                    final Subproject standard = EmailDemon.getStandardReceiver(
                            con, project);
                    // Mailsendung via Mediatrix Servers.
                    if (standard != null
                            && Global
                                    .getProperty("emaildemon.use.project.smtp",
                                            "0").equals("0")) {
                        // With a default receiving subproject and emaildemon.use.project.smtp left
                        // at "0", the mail goes out through that subproject; otherwise, or when no
                        // default receiver exists, it goes out through the project's own server.
                        API.getServerAPI().getSendAPI().sendDirectly(
                                con,
                                alarmMail, standard.getId(),
                                false, false,
                                false, false, false, false);
                    } else {
                        // Mailsendung via Projekt eigenem Server
                        API.getServerAPI().getSendAPI().sendDirectlyFromProject(
                                con,
                                project.getId(),
                                alarmMail,
                                false, false,
                                false, false);
                    }
                } catch (final Throwable throwable) {
                    Log.message("sendAlarmMail Exception");
                    Log.exceptionThrowable(throwable);
                    Log.message("FROM " + email.getFrom());
                    Log.message("BODY " + email.getBody());
                    Log.message("SUBJECT " + email.getSubject());
                }
            }
            Log.debug("sendAlarmMail  End");
        }

    }

    /**
     * Diese Methode ermittelt das Standard-Empfaenger-Teilprojekt zu einem
     * Project.
     * 
     * @return das Teilprojekt oder null
     */
    public static Subproject getStandardReceiver(final Connection con,
            final Project project) {
        // Returns the first subproject flagged as default receiver, loading subprojects into the
        // project first if it has none; returns null for a null project, a load failure or no
        // flagged subproject.
        Log.debug("getStandardReceiver(Projekt project) Start");
        if (project != null) {
            // Locking on the project object keeps two callers from loading and setting its
            // subprojects at the same time.
            synchronized (project) {

                if (project.getSubprojects().isEmpty()) {

                    try {
                        project
                                .setSubprojects(API
                                        .getServerAPI().getProjectAPI().loadSubprojects(
                                                con,
                                                project.getId(),
                                                true));
                    } catch (final SQLException ex) {
                        Log.debug("getStandardReceiver(Projekt project) SQLException");
                        return null;
                    }
                }

                final List<Subproject> tps = project.getSubprojects();

                for (final Iterator iter = tps.iterator(); iter.hasNext();) {
                    final Subproject item = (Subproject) iter.next();
                    if (item.isDefaultReceiver()) {
                        Log.debug("getStandardReceiver(Projekt project) return");
                        return item;
                    }
                }
            }
        }

        Log.debug("getStandardReceiver(Projekt project) End");
        return null;
    }

    /**
     * Initialisiert die Log-File Oberflaeche.
     * 
     * @return true wenn erfolgreich, sonst droht eine Exception.
     * @throws IOException
     *             ist die Log-Datei nicht weiter beschreibar.
     */
    private static boolean initLogFile(final String config) throws IOException {
        // The config argument is not read; log properties come from Utils.loadLogProperties and
        // the log name is fixed.
        Utils.loadLogProperties();
        Log.init("emaildaemon");
        return true;
    }

    /**
     * Port comes from port.emailreset, with the built-in default used when the property is missing
     * or does not parse.
     */
    public void initRemoteLogger() throws IOException {
        int logport = 17121;
        try {
            logport = Integer.parseInt(Global.getProperty("port.emailreset",
                    String.valueOf(logport)));
        } catch (final Exception e) {
            Log.exception(e);
        }
        final RemoteLogger remoteLogger = new RemoteLogger(logport,
                "emaildaemon");
        // Registering this instance lets the remote logger call back into the daemon's service
        // listener methods.
        remoteLogger.addServiceListener(this);
    }

    public boolean isDupes() {
        return EmailDemon.DUPES;
    }

    /**
     * Does nothing for projects without a categorizer; otherwise the pre rule decides, and if the
     * categorizer accepts the question it is blocked until a later import brings it back.
     */
    public void exportToExternalCategorizer(final Connection con,
            final Question newQuestion, final Customer kunde,
            final Project projekt, final Message msg) throws Exception {
        if (projekt.getCategorizerType() == Project.ExternalCategorizerType.NONE) {
            return;
        }
        final boolean startExport = preExportExternalClassificator(con,
                newQuestion, projekt.getId());
        if (startExport) {
            try {
                if (ExternalCategorizer
                        .workOne(kunde, newQuestion, projekt, msg)) {
                    // The subproject id is negated, e.g. 12 becomes -12;
                    // importFromExternalCategorizer uses Math.abs to restore 12 when no class id
                    // maps to another subproject.
                    newQuestion.setSubprojectId(-newQuestion
                            .getSubprojectId());
                    newQuestion.setStatus("blockiert");

                    API.getServerAPI().getQuestionAPI().store(
                            con,
                            newQuestion,
                            true);
                    API.getServerAPI().getQuestionAPI().writeLog(
                            con,
                            1,
                            newQuestion.getId(),
                            0,
                            31,
                            "", false);

                }

            } catch (final Exception ex1) {

                // Any failure in the export or store is logged and rethrown, and the post rule is
                // then skipped; the caller decides what happens to the question.
                Log.message("Exception caught: " + ex1);
                Log.message("This will be handled by calling method!");
                Log
                        .message("Question has not been imported into Mediatrix");
                throw ex1;
            }

            // Runs only after a successful export step, whether or not the categorizer accepted
            // the question.
            postExportExternalClassificator(con, newQuestion, projekt.getId());
        }
    }

    /**
     * This method is called after Mediatrix exported a question to the
     * external categorizer.
     */
    private void postExportExternalClassificator(final Connection con,
            final Question newQuestion, final int projektId) {
        // Looks up the project's active rule for the server e-mail daemon interface and runs its
        // post-export hook; any Throwable is only logged.
        try {
            final Rule rule = API.getServerAPI().getRuleAPI().getActiveRule(
                    con, projektId,
                    RuleHelper.getLongName(IServerEmailDemon.class));
            ServerRuleInvoker.ServerEmailDemon_postExportExternalClassificator(rule, con,
                    newQuestion);
        } catch (final Throwable ex1) {
            Log.exceptionThrowable(ex1);
        }
    }

    /**
     * This method is called before Mediatrix exports a question to the
     * external categorizer.
     * 
     * @return true if the export should be started
     */
    private boolean preExportExternalClassificator(final Connection con,
            final Question newQuestion, final int projektId) {
        // The pre rule can veto the export; if the rule lookup or call throws, the failure is
        // logged and the export goes ahead.
        try {
            final Rule rule = API.getServerAPI().getRuleAPI().getActiveRule(
                    con, projektId,
                    RuleHelper.getLongName(IServerEmailDemon.class));
            return ServerRuleInvoker.ServerEmailDemon_preExportExternalClassificator(rule, con,
                    newQuestion);
        } catch (final Throwable ex1) {
            Log.exceptionThrowable(ex1);
        }
        return true;
    }

    /**
     * Pulls classified questions back from the categorizer, assigns subproject, status, document
     * ids, headers, tag matches and customer data, stores them on con, and returns the imported
     * list; it is empty when the pre rule refuses or on failure.
     */
    public List<Question> importFromExternalCategorizer(final Connection con,
            final Project projekt) {

        final List<Question> importedQuestion = new ArrayList<Question>();

        final boolean startImport = preImportExternalClassificator(con, projekt);

        if (!startImport) {
            return importedQuestion;
        }

        Connection lockConnection = null;

        try {

            // The empty class id is always requested so the default subproject, which has no class
            // id, is covered; non-empty trimmed ids map to their subproject.
            final Map<String, Integer> classId2ID = new HashMap<String, Integer>();
            final Set<String> classIDs = new HashSet<String>();

            // um Default-Teilprojekt abzudecken (= Keine classid hinterlegt
            // bei Teilprojekt)

            classIDs.add("");

            final List<Subproject> teilprojekts = projekt.getSubprojects();
            for (final Subproject teilprojekt : teilprojekts) {
                String classid = "";
                if (teilprojekt.getClassId() != null) {
                    classid = teilprojekt.getClassId().trim();
                }
                if (!classid.isEmpty()) {
                    classIDs.add(classid);
                    classId2ID.put(classid, teilprojekt.getId());
                }
            }

            final ExternalCategorizer categorizer = new ExternalCategorizer();

            final Map<Integer, Properties> table = categorizer.workTwo(projekt,
                    classIDs);

            // A separate auto-commit connection writes the lock columns, so locks are committed at
            // once, apart from the transaction on con that stores the question.
            lockConnection = DBConnectionPoolFactory.getPool().getCon();
            lockConnection.setAutoCommit(true);

            for (final Map.Entry<Integer, Properties> entry : table.entrySet()) {

                final Integer emailID = entry.getKey();
                final Properties classProperties = entry.getValue();

                Question frage = API.getServerAPI().getQuestionAPI()
                        .loadFromEmailid(con, emailID, false);

                Log.message("E-Kat-Import von Email: " + emailID);

                if (frage != null) {
                    // Lock
                    final long currentTimeMillis = System.currentTimeMillis();
                    // The question is marked locked now, with locked-by 2, both in the database
                    // and on the object.
                    API.getServerAPI().getQuestionAPI().updateQuestion(
                            lockConnection, frage.getId(), "gesperrtam",
                            currentTimeMillis);
                    API.getServerAPI().getQuestionAPI().updateQuestion(
                            lockConnection, frage.getId(), "gesperrtvon",
                            2);
                    frage.setLockedAt(currentTimeMillis);
                    frage.setLockedBy(2);

                    // Missing properties default to empty strings, so the checks below treat
                    // absent and blank values alike.
                    final String classid = classProperties.getProperty(
                            "ClassId",
                            "");
                    final String externeid = classProperties.getProperty(
                            "ExterneId", "");
                    final String documentid = classProperties.getProperty(
                            "DocumentId", "");
                    final String kontaktid = classProperties.getProperty(
                            "KontaktId",
                            "");

                    final String msisdn = classProperties.getProperty("MSISDN",
                            "");
                    final String anrede = classProperties.getProperty("Anrede",
                            "");
                    final String vorname = classProperties.getProperty(
                            "Vorname", "");
                    final String name = classProperties.getProperty("Name", "");
                    final String kundentyp = classProperties.getProperty(
                            "Kundentyp", "");

                    // weiter mit serverseitiger classid

                    boolean needsFilter = false;
                    final Integer tpID = classId2ID.get(classid);

                    // A class id that maps to a positive subproject id wins; any other value
                    // restores the sign flipped at export and marks the question for filtering.
                    if (tpID != null && tpID.intValue() > 0) {
                        frage.setSubprojectId(tpID.intValue());
                    } else {
                        frage.setSubprojectId(Math.abs(frage.getSubprojectId()));
                        needsFilter = true;
                    }

                    frage.setDocId(documentid);

                    frage.setContactId(kontaktid);

                    frage.setStatus("neu");

                    // Every property is appended to the stored headers as an X-Tagmatch line, see
                    // getHeadersfromProperties.
                    String header = frage.getHeaders();
                    header += getHeadersfromProperties(classProperties);
                    frage.setHeaders(header);

                    addPropertiesAsTagmatches(frage, classProperties, con);

                    // Filtering runs only when the class id did not decide the subproject.
                    if (needsFilter) {
                        filterAfterExternalClassificator(con, projekt, frage);
                    }

                    final Case vorgang = API.getServerAPI()
                            .getCaseAPI().load(
                                    con,
                                    frage.getCaseId());
                    if (vorgang != null) {
                        // The case is stored again unchanged before its customer is updated.
                        API.getServerAPI().getCaseAPI().store(con, vorgang);

                        Customer kunde = API.getServerAPI().getCustomerAPI()
                                .load(con, vorgang.getCustomerId());
                        if (kunde != null) {
                            if ((msisdn != null) && (msisdn.trim().length() > 0)) {
                                kunde.setMsisdn(msisdn);
                            }
                            if ((anrede != null)
                                    && (anrede.trim().length() > 0)) {
                                kunde.setSalutation(anrede);
                            }
                            if ((vorname != null)
                                    && (vorname.trim().length() > 0)) {
                                kunde.setFirstname(vorname);
                            }
                            if ((name != null) && (name.trim().length() > 0)) {
                                kunde.setName(name);
                            }
                            if ((kundentyp != null)
                                    && (kundentyp.trim().length() > 0)) {
                                kunde.setCustomerType(kundentyp);
                            }

                            // External id becomes "-1" unless the categorizer supplied a non-blank
                            // one; other customer fields are only replaced by non-blank values.
                            kunde.setExternalId("-1");
                            if ((externeid != null)
                                    && (externeid.trim().length() > 0)) {
                                kunde.setExternalId(externeid);
                            }

                            API.getServerAPI().getCustomerAPI().store(con, kunde, true);
                        }

                    }

                    API.getServerAPI().getQuestionAPI().store(con, frage, true);
                    API.getServerAPI()
                            .getQuestionAPI().writeLog(
                                    con,
                                    2,
                                    frage.getId(),
                                    0,
                                    32,
                                    "",
                                    false);

                    importedQuestion.add(frage);

                }
            }
            // Commit only when the categorizer returned something, so an empty run does not commit
            // con.
            if (table.entrySet().size() > 0) {
                con.commit();
            }
            // The categorizer is told the batch is done only after the commit, and only if no
            // exception came before.
            categorizer.workTwoCompleted(projekt);

            postImportExternalClassificator(con, projekt, importedQuestion);

            // Locks are cleared through the lock connection only after the post-import rule has
            // run, so refiltering happens while the questions are still locked.
            for (final Question frage : importedQuestion) {
                API.getServerAPI().getQuestionAPI().updateQuestion(
                        lockConnection,
                        frage.getId(),
                        "gesperrtam", Long.valueOf(0));
                API.getServerAPI().getQuestionAPI().updateQuestion(
                        lockConnection,
                        frage.getId(),
                        "gesperrtvon", Integer.valueOf(0));
                frage.setLockedAt(0L);
                frage.setLockedBy(0);

            }

        } catch (final SQLException sqlex) {
            Log.exception(sqlex, true);
            try {
                // An SQL failure rolls back the uncommitted work on con; lock updates already
                // committed on the lock connection are not part of that rollback.
                con.rollback();
            } catch (final Exception e) {
                Log.exception(e, true);
            }

        } catch (final Exception ex1) {
            Log.exception(ex1, true);
        } finally {
            // The lock connection is closed, not returned through releaseCon like pool connections
            // elsewhere.
            DbUtils.closeQuietly(lockConnection);
        }

        return importedQuestion;
    }

    /**
     * Übernimmt die Properties als TagMatches in den DocumentContainer der
     * Frage.
     * 
     * @param classProperties
     * @param frage
     */
    private void addPropertiesAsTagmatches(final Question frage,
            final Properties classProperties, final Connection con)
            throws Exception {
        // Empty properties change nothing; otherwise the question gets a DocumentContainer if it
        // lacks one, and each property becomes a page-0 tag match.
        if (classProperties.isEmpty()) {
            return;
        }
        MetaInformationInt metaInformation = frage
                .getMetaInformation("DocumentContainer");
        if (metaInformation == null) {
            final Attachment message = API.getServerAPI().getSendAPI()
                    .createSMTPMessageAttachment(con, frage, frage.getProjectId());
            CDocumentContainer<CDocument> container = new CDocumentContainer<CDocument>();
            // Questions of types other than 5 and 7 with an SMTP attachment get a document built
            // from the raw message, identified by the question's unique identifier; the rest get a
            // container from the document factory service.
            if (message != null && frage.getType() != 7
                    && frage.getType() != 5) {
                final CDocument document = CDocumentFactory.createDocument(
                        message.getBuffer(), "message/rfc-822", new URI(frage
                                .getUniqueUnmutableIdentifier()));
                container.addDocument(document);
            } else {
                container = DocumentFactoryClient.getService().createDocument(
                        frage);
            }
            metaInformation = MetaInformationFactory
                    .createMetaInformation("DocumentContainer");
            metaInformation.setContent(container);
            frage.setMetaInformation(metaInformation);
        }
        final CDocumentContainer<? extends CDocument> docContainer = (CDocumentContainer<? extends CDocument>) metaInformation
                .getContent();
        // The form type, when present, is applied to the first document only.
        final String formtype = (String) classProperties.get("Formtype");

        if (formtype != null) {
            docContainer.getDocument(0).setFormtype(formtype);
        }

        final List<TagMatch> page0Tags = docContainer.getPage0Tags();

        final Map<String, TagMatch> tagIdentifier = new HashMap<String, TagMatch>();

        // Indexing page-0 tags by identifier lets existing tags be updated instead of duplicated;
        // with two tags of the same identifier, the later one is the one updated.
        for (final TagMatch tagMatch : page0Tags) {
            tagIdentifier.put(tagMatch.getIdentifier(), tagMatch);
        }

        // Existing tags get the new value; unknown keys are appended to the page-0 list, e.g.
        // property Kundentyp=B with no such tag adds TagMatch("Kundentyp", "B").
        for (Map.Entry<Object, Object> property : classProperties.entrySet()) {
            String key = property.getKey().toString();
            TagMatch tm = tagIdentifier.get(key);
            if (tm != null) {
                tm.setTagValue(property.getValue().toString());
            } else {
                tm = new TagMatch(key, property.getValue().toString());
                page0Tags.add(tm);

            }
        }
    }

    /**
     * This method is called after importing from the External Categorizer has
     * ended. If the rule result requests <code>refilter</code>, all questions
     * in <code>importedQuestion</code> are filtered again to their respective
     * subproject and state and stored.
     * 
     * @param con
     *            JDBC Connection to data base
     * @param projekt
     *            the questions belongs to
     * @param importedQuestion
     *            List of imported questions
     * 
     */
    private void postImportExternalClassificator(final Connection con,
            final Project projekt, final List<Question> importedQuestion) {
        // Runs the post-import rule; when its result maps "refilter" to Boolean.TRUE, each
        // imported question is filtered again, stored and committed one by one, followed by a
        // final commit. Any Throwable is only logged.
        try {

            final Rule rule = API.getServerAPI().getRuleAPI().getActiveRule(
                    con, projekt.getId(),
                    RuleHelper.getLongName(IServerEmailDemon.class));
            final Map<String, Object> result = ServerRuleInvoker
                    .ServerEmailDemon_postImportExternalClassificator(rule, con, projekt,
                            importedQuestion, new HashMap<String, Object>());
            if (result != null) {
                if ((result.get("refilter") != null)
                        && result.get("refilter").equals(Boolean.valueOf(true))) {
                    for (final Question question : importedQuestion) {
                        // filter again because external categorizer may
                        // have set
                        // new subproject
                        filterAfterExternalClassificator(con, projekt, question);

                        API.getServerAPI().getQuestionAPI()
                                .store(con, question);
                        con.commit();
                    }
                    con.commit();
                }
            }
        } catch (final Throwable ex1) {
            Log.exceptionThrowable(ex1);
        }
    }

    /**
     * This method is called before Mediatrix imports questions from
     * External-Categorizer systems.
     */
    private boolean preImportExternalClassificator(final Connection con,
            final Project projekt) {
        // Same pattern as the pre-export check: the rule may refuse the import, and a failure in
        // the rule lookup or call lets the import go ahead.
        try {
            final Rule rule = API.getServerAPI().getRuleAPI().getActiveRule(
                    con, projekt.getId(),
                    RuleHelper.getLongName(IServerEmailDemon.class));
            return ServerRuleInvoker.ServerEmailDemon_preImportExternalClassificator(rule, con,
                    projekt);
        } catch (final Throwable ex1) {
            Log.exceptionThrowable(ex1);
        }
        return true;
    }

    /**
     * Filter the question newly after the external classifier has been executed.
     * 
     * @return the matching filter or null
     */
    private Filter filterAfterExternalClassificator(final Connection con,
            final Project projekt, final Question frage) throws SQLException {
        // A blank account carrying only the project id stands in for the receiving account, so
        // filters are evaluated without account-specific data.
        final Account konto = new Account();
        konto.setProjectId(projekt.getId());
        // The subproject is set to 0 while filtering and restored from tempTeilpro when no filter
        // matches, so an unmatched question keeps its previous subproject.
        final int tempTeilpro = frage.getSubprojectId();
        frage.setSubprojectId(0);

        final Filter zielFilter = ReceiveThread
                .frageFiltern(con, frage, projekt, konto, EmailDemon.FILTER, this);

        if (zielFilter != null) {

            // A filter whose status is "erledigt", compared case-insensitively, closes the
            // question at once: working end becomes email date plus 1 ms and idle time 0, written
            // to the database and the object.
            if (zielFilter.getStatus().equalsIgnoreCase(
                    "erledigt")) {
                API.getServerAPI().getQuestionAPI().updateQuestion(con, frage.getId(), "bearbeitungsende", (frage.getEmailDate() + 1L));
                API.getServerAPI().getQuestionAPI().updateQuestion(con, frage.getId(), "liegezeit", 0);
                frage.setWorkingEnd(frage.getEmailDate() + 1L);
                frage.setIdlePeriodTime(0L);
            }

            frage.setStatus(zielFilter.getStatus());
            frage.setSubprojectId(zielFilter.getSubprojectId());
            frage.setIncomingSubproject(zielFilter.getSubprojectId());
            final Folder test = API.getServerAPI().getFolderAPI().load(con,
                    zielFilter.getFolder());

            // The filter's folder is used only if it can be loaded; otherwise the folder is reset
            // to 0.
            if (test != null) {
                frage.setFolderId(zielFilter.getFolder());
            } else {
                // wenn der Filter in einen nicht verfuegbaren
                // Folder eintraegt
                frage.setFolderId(0);
            }
        } else {
            frage.setSubprojectId(tempTeilpro);
        }
        return zielFilter;
    }

    /**
     * Fügt die im properties-Object vorhandenen Schlüssel-Wert-Paare in den
     * Header ein.
     * 
     * @param prop
     *            Property mit allen extrenen Properties zu dieser Email.
     * 
     * @return Einen Header mit allen Eigenschaften der übergebenen Properties.
     * 
     */
    private String getHeadersfromProperties(final Properties prop) {
        // Builds one header line per property, e.g. ClassId=A and Name=B give
        // "X-Tagmatch:ClassId=A\n" and "X-Tagmatch:Name=B\n"; order follows the Properties key
        // set, not the order the categorizer sent.
        String result = "";
        final Set<?> set = prop.keySet();
        String key;
        for (final Iterator<?> iter = set.iterator(); iter.hasNext();) {
            key = (String) iter.next();
            result += "X-Tagmatch:" + key + "=" + prop.get(key) + "\n";
        }

        return result;
    }

    public void exportToExternalArchiver(final Connection con,
            Customer kunde, Question frage, final Answer antwort,
            Operator mitarbeiter, final String aktion, final String path) {
        // Fills in whatever the caller left null from the answer: question from the answer's
        // question id, case and customer from the question, operator from the answer, then hands
        // everything to the categorizer's archive step. Any failure, including a customer that
        // cannot be resolved, is logged and not rethrown.
        try {

            int vorgangid = 0;
            int kundeid = 0;
            int frageid = 0;
            int mitarbeiterid = 0;

            if (antwort != null) {
                frageid = antwort.getQuestionId();
                // The operator id is taken as its absolute value, so a negative id on the answer
                // still loads the operator.
                mitarbeiterid = Math.abs(antwort.getOperatorId());
            }

            if (frage == null) {
                frage = API.getServerAPI().getQuestionAPI().load(con, frageid, false);
            }
            if (frage != null) {
                vorgangid = frage.getCaseId();
            }

            if (kunde == null) {
                final Case vorgang = API.getServerAPI().getCaseAPI().load(
                        con, vorgangid);
                if (vorgang != null) {
                    kundeid = vorgang.getCustomerId();
                }
                kunde = API.getServerAPI().getCustomerAPI().load(con,
                        kundeid);
            }

            if (mitarbeiter == null) {
                mitarbeiter = (Operator) API.getServerAPI().getOperatorAPI().load(
                        con, mitarbeiterid);
            }

            // The project is taken from the customer, not from the question.
            final int projectId = kunde.getProjectId();

            final Project project = API.getServerAPI().getProjectAPI().load(con,
                    projectId);
            ExternalCategorizer.workThree(project, kunde, frage, antwort,
                    mitarbeiter, aktion, path);
        } catch (final Exception ex) {
            Log.exception(ex, true);
        }
    }

    /** Verschickt beim Beenden die noch gesammelten Fehlermeldungen. */
    class ShutdownHook extends Thread {

        /**
         * On JVM exit any collected errors are mailed: setting sendMailHour to the current hour
         * makes the hour condition in clearErrorTable true whenever the list is not empty.
         */
        @Override
        public void run() {

            final IConnectionPool pool = DBConnectionPoolFactory.getPool();

            final Connection con = pool.getCon();

            try {
                Log.message("Mediatrix Email Service shutting down.");
                sendMailHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
                // Exceptions are swallowed so the hook does not disturb shutdown; the connection
                // is still released.
                clearErrorTable(con);
            } catch (final Exception ignore) {
            } finally {

                pool.releaseCon(con);
            }
        }
    }

    /**
     * Records a UID for an account so later receive threads of that account get it in their set;
     * the set is created on first use.
     */
    public void addBadUid(final int kontoId, final String uid) {
        Set<String> badUids = this.badUidMap.get(kontoId);
        if (badUids == null) {
            badUids = new HashSet<String>();
            this.badUidMap.put(kontoId, badUids);
        }
        badUids.add(uid);
    }

    /**
     * Gives every caller the same lock object for a project id, across all instances because
     * proMonitor is static.
     */
    public Object getMonitorPro(final int projectId) {
        final Integer key = new Integer(projectId);
        synchronized (proMonitor) {
            Object result = proMonitor.get(key);
            // Created lazily. Lookup and creation happen under the map's own lock.
            if (result == null) {
                result = new Object();
                proMonitor.put(key, result);
            }
            return result;
        }
    }

    /**
     * Filter tracing callback; it does nothing in this process.
     */
    public void calculatedFilter(final Filter filter, final boolean matches, final boolean konto,
            final boolean sprache, final boolean typ, final boolean details,
            final boolean schlagworte, final boolean header, final boolean subject,
            final boolean body) {
        // nicht implementiert auf dem server
    }

    @Override
    public void errorOccured(final Filter filter, final String error)
    {
        // Filter errors become type 1 messages for the filter's project and are always collected,
        // whatever exceptionByFetching says; project 0 filters are dropped by addErrorListe.
        final IDemonMessage dmo = DemonMessageFactory
                .getDemonMessage(1,
                        filter.getProjectId());
        dmo.appendErrorMessage(error);

        addErrorListe(dmo);

    }

    /**
     * Startpunkt der ausfuehrbaren emailDemon-Klasse
     * 
     * @param args
     *            Interval und sendErrorMail
     */
    public static void main(String[] args) {

        // Flags are removed from the argument list and the remaining positional arguments give
        // interval and sendError; the constructor then runs the loop and does not return normally.
        try {
            double interval = 1;
            boolean fehlermeldungBeimAbholen = true;
            String[] tempArg;

            final List<String> remainingArgs = new ArrayList<String>();
            String config = "";

            for (int i = 0; i < args.length; i++) {
                final String param = args[i];
                if (param.equalsIgnoreCase(EmailDemon.PARAM_TRACE)) {
                    EmailDemon.TRACE_METHODS = true;
                } else if (!param.equalsIgnoreCase(EmailDemon.PARAM_INFO)) {
                    if (param.equalsIgnoreCase(EmailDemon.PARAM_DEBUG)) {
                        EmailDemon.DEBUG = true;
                    } else if (param.equalsIgnoreCase(EmailDemon.PARAM_NOALARM)) {
                        EmailDemon.ALARM = false;
                    } else if (param.equalsIgnoreCase(EmailDemon.PARAM_NODUPES)) {
                        EmailDemon.DUPES = false;
                    } else if (param.equalsIgnoreCase(EmailDemon.PARAM_FILTER)) {
                        EmailDemon.FILTER = true;
                    } else if (param.equalsIgnoreCase("-config")) {
                        Global.changePathToConfig(args[i + 1]);
                        config = args[i + 1];
                        i++;
                    } else {
                        remainingArgs.add(param);
                    }
                }
            }

            // Logging is set up before the positional arguments are parsed, so parse errors below
            // are logged.
            initLogFile(config);
            Log.setTrace(EmailDemon.TRACE_METHODS);
            Log.setDebug(EmailDemon.DEBUG);

            // Mails mit unbekanntem Content-Transfer-Encoding nicht
            // scheitern lassen
            System.setProperty("mail.mime.ignoreunknownencoding", "true");

            if (EmailDemon.TRACE_METHODS) {
                Log.message("TRACE_METHODS aktiviert");
            }

            tempArg = new String[remainingArgs.size()];
            for (int i = 0; i < tempArg.length; i++) {
                tempArg[i] = remainingArgs.get(i);
            }

            args = tempArg;

            // Examples: no arguments give interval 1 and sendError on; "2.5 0" gives 2.5 minutes
            // and sendError off; "-3" gives 1. A number that does not parse is logged and the
            // default stays.
            switch (args.length) {
            case 0:
                break;
            case 1:
                try {
                    interval = Double.parseDouble(args[0]);
                } catch (final NumberFormatException ex1) {
                    Log.exception(ex1, true);
                }
                if (interval < 0) {
                    interval = 1;
                }
                break;
            case 2:
                try {
                    fehlermeldungBeimAbholen = Integer.parseInt(args[1]) != 0;
                } catch (final Exception ex) {
                    Log.exception(ex, true);
                }
                try {
                    interval = Double.parseDouble(args[0]);
                } catch (final NumberFormatException ex1) {
                    Log.exception(ex1, true);
                }
                if (interval < 0) {
                    interval = 1;
                }
                break;
            // Three or more positional arguments only print usage; the daemon still starts with
            // the defaults.
            default:
                Log.message("usage: emailDemon <interval> <sendError>");
                Log
                        .message("      intervall: Minutes between runs (1...)");
                Log.message("      sendError: send email to admin on send failure (0|1)");
                Log.message("\ndefault is: 1 1");
                break;
            }

            // The unit name is set to the default tenant before the daemon is built.
            final UnitInfo unitInfo = UnitDirectory.getInstance().getUnitInfo();
            unitInfo.setUnitName(Global.DEFAULT_MANDANT_NAME);
            new EmailDemon(interval, fehlermeldungBeimAbholen);

        } catch (final Exception ex) {
            Log.exception(ex, true);
            Log.message("ERROR");
        }
    }

    /**
     * Drops both address caches so the next alarm mail and the next call to
     * getExternalOperatorEmails read the database again.
     */
    public void flushCache() {

        this.adminEmails.clear();
        this.externalOperatorEmails = null;

    }

    /**
     * Builds the list once: e-mail addresses of operators that are both external and active, each
     * address at most once; later calls return the same list until flushCache.
     */
    public synchronized List<String> getExternalOperatorEmails(
            final Connection con) throws SQLException {
        if (this.externalOperatorEmails == null) {
            this.externalOperatorEmails = new ArrayList<String>();
            final List<Operator> operators = API.getServerAPI().getOperatorAPI()
                    .getAllOperators(con);
            for (final Operator operator : operators) {
                if (operator.isExternal() && operator.isActive()
                        && !this.externalOperatorEmails.contains(operator.getEmail())) {
                    this.externalOperatorEmails.add(operator.getEmail());
                }
            }
        }
        return this.externalOperatorEmails;
    }
}
