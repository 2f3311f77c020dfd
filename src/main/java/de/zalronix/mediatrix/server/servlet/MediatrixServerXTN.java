/*
 * Serves client RPC over Java serialization and starts each unit found in the unit home once.
 * doPost reads the six-element call array through a stream that admits only listed packages,
 * checks its shape and binds the unit to the thread. call then takes a pooled connection, checks
 * the session unless the call is one of the three login calls, and picks an extension (longest
 * subcmd prefix) or a core API object (from cmd). It selects the method by argument types, injects
 * the connection, request or servlet, and commits or rolls back. Static maps hold started units,
 * command queues that notifyMessage fills and ping drains, and checked logins that link checkLogin
 * to getLogin. A five-minute timer prunes them.
 */
package de.zalronix.mediatrix.server.servlet;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import de.zalronix.base.Global;
import de.zalronix.base.UnitDirectory;
import de.zalronix.base.UnitInfo;
import de.zalronix.base.UnitInitializationException;
import de.zalronix.base.dbpooling.DBConnectionPoolFactory;
import de.zalronix.base.tools.connect.ServerSequencer;
import de.zalronix.mediatrix.api.API;
import de.zalronix.mediatrix.api.factories.MediatrixServerAPI;
import de.zalronix.mediatrix.api.interfaces.IConnectionPool;
import de.zalronix.mediatrix.api.interfaces.extensions.IMediatrixExtension;
import de.zalronix.mediatrix.client.util.Repository;
import de.zalronix.mediatrix.data.Command;
import de.zalronix.mediatrix.data.LoginObject;
import de.zalronix.mediatrix.data.LoginPermission;
import de.zalronix.mediatrix.data.Sessions;
import de.zalronix.mediatrix.data.base.MXSessionClosedException;
import de.zalronix.mediatrix.modules.businessrules.DefaultMediatrixExtension;
import de.zalronix.mediatrix.modules.businessrules.ExtensionDirectory;
import de.zalronix.mediatrix.modules.businessrules.MXExtension;
import de.zalronix.mediatrix.modules.tools.logger.Log;
import de.zalronix.mediatrix.server.cachemanager.CacheManager;
import de.zalronix.mediatrix.server.util.ServerObjectsControlRules;
import de.zalronix.mediatrix.util.Utils;

/**
 * RPC-Servlet des Clients: nimmt per POST ein serialisiertes Object[] {cmd, subcmd, flag, param, session, operator}
 * an, ruft die Methode der Server-API (cmd = Accessor-Name, z.B. "Question") oder der Extension (Praefix aus
 * subcmd) mit der Connection auf und antwortet mit einem serialisierten Object[] {result, error, param}; param
 * bringt zurueck, was der Aufruf in den Argumenten gesetzt hat (z.B. die Id eines neuen Objekts).
 */
public class MediatrixServerXTN extends HttpServlet {

    private static final long serialVersionUID = 1L;

    /** Schluessel der wartenden Kommandos (List&lt;Command&gt;) im Ergebnis von Ping.ping. */
    public static final String PING_COMMANDS = "Command";

    /** flag: param ist das Object[] der Argumente. */
    private static final int FLAG_ARGUMENTS = 1;

    /** Die Login-Aufrufe, die ohne Session erlaubt sind (cmd "Login"). */
    private static final Set<String> LOGIN_CALLS = new HashSet<String>(Arrays.asList("getSecretKey", "checkLogin",
            "getLogin"));

    /** Takt der Aufraeumarbeit (tote Sessions, alte Secret Keys). */
    private static final long CLEANUP_PERIOD = TimeUnit.MINUTES.toMillis(5);

    /** So lange gelten ein Secret Key und ein bestandenes checkLogin. */
    private static final long LOGIN_VALIDITY = TimeUnit.MINUTES.toMillis(10);

    /** Pakete, deren Klassen in einer Anfrage vorkommen duerfen. */
    private static final String[] ALLOWED_PACKAGES = { "java.", "javax.", "de.zalronix.", "data." };

    /** Units, deren Start-Arbeit getan ist. */
    private static final Set<String> STARTED_UNITS = new HashSet<String>();

    /** Wartende Kommandos je Unit und Operator; NotifyUserServlet legt sie mit eigener Instanz ab. */
    private static final Map<String, Map<Integer, List<Command>>> COMMANDS = new HashMap<String, Map<Integer, List<Command>>>();

    /** Bestandene checkLogin je Unit und UUID; nur sie duerfen getLogin aufrufen. */
    private static final Map<String, CheckedLogin> CHECKED_LOGINS = new HashMap<String, CheckedLogin>();

    /**
     * Created in init and cancelled in destroy. It runs as a daemon thread, so it does not keep
     * the JVM alive.
     */
    private Timer cleanup;

    public MediatrixServerXTN() {
    }

    @Override
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        // The system property takes precedence over the context init parameter; if both are null,
        // the configured path stays unchanged.
        String unithome = System.getProperty("ityx.unithome", config.getServletContext().getInitParameter("unithome"));
        if (unithome != null) {
            Global.changePathToConfig(unithome);
            System.setProperty("ityx.unithome", unithome);
        }
        // Log properties must be loaded before Log.init reads them.
        Utils.loadLogProperties();
        Log.init("server");
        Repository.putObject("server", this);

        // A unit whose start fails is logged and left out of STARTED_UNITS, so call retries
        // startUnit on the next request for it; the remaining units still start.
        for (String unit : findUnits()) {
            try {
                UnitDirectory.getInstance().getUnitInfo().setUnitName(unit);
                startUnit(unit);
            } catch (Exception e) {
                Log.exception("Start of unit " + unit + " failed: ", e, true);
            } finally {
                // The unit is removed in finally so the init thread does not keep the last unit
                // bound.
                UnitDirectory.getInstance().removeUnitInfo();
            }
        }

        // The first clean-up runs one period after init and then every five minutes.
        cleanup = new Timer("MediatrixServerXTN-cleanup", true);
        cleanup.schedule(new TimerTask() {
            @Override
            public void run() {
                cleanUp();
            }
        }, CLEANUP_PERIOD, CLEANUP_PERIOD);
    }

    @Override
    public void destroy() {
        // The timer is null if init failed before creating it.
        if (cleanup != null) {
            cleanup.cancel();
        }
        super.destroy();
    }

    /** Die Units der Unit-Home: die Default-Unit und jeder Unterordner mit eigener mediatrix.properties. */
    private static List<String> findUnits() {
        // The home folder yields the default unit when it holds mediatrix.properties itself, and
        // each subfolder with its own mediatrix.properties yields a unit named after the folder.
        // listFiles returns null when the home is not a readable directory, leaving only the
        // default unit, if any.
        List<String> units = new ArrayList<String>();
        File home = new File(Global.getPathToConfig());
        if (new File(home, "mediatrix.properties").isFile()) {
            units.add(Global.DEFAULT_MANDANT_NAME);
        }
        File[] dirs = home.listFiles();
        if (dirs != null) {
            for (File dir : dirs) {
                if (dir.isDirectory() && new File(dir, "mediatrix.properties").isFile()) {
                    units.add(dir.getName());
                }
            }
        }
        return units;
    }

    /** Die Start-Arbeit einer Unit, einmal je Unit; die Unit ist auf dem Thread gesetzt. */
    private static void startUnit(String unit) throws Exception {
        // The whole start holds the lock, so concurrent starts of any unit wait. The unit is
        // marked only after commit; an exception leaves it unmarked so a later call repeats the
        // start.
        synchronized (STARTED_UNITS) {
            if (STARTED_UNITS.contains(unit)) {
                return;
            }
            ServerSequencer.Initialize();
            IConnectionPool pool = DBConnectionPoolFactory.getPool();
            Connection con = pool.getCon();
            try {
                ServerObjectsControlRules.init(con);
                API.getServerAPI().getLoginAPI().deadSessionsTimeStampOnStartUpServer(con);
                // Only extensions of type DefaultMediatrixExtension are registered with the
                // connection; others are skipped here.
                for (IMediatrixExtension ext : ExtensionDirectory.INSTANCE.getAndRegisterExtensionRulesByUnit(unit, false)) {
                    if (ext instanceof DefaultMediatrixExtension) {
                        ((DefaultMediatrixExtension) ext).register(con);
                    }
                }
                commit(con);
            } finally {
                // The connection goes back to the pool even when a step above throws.
                pool.releaseCon(con);
            }
            STARTED_UNITS.add(unit);
            Log.loginfo("Unit " + unit + " started", true);
        }
    }

    /** Schliesst tote Sessions und loescht alte Secret Keys und nicht abgeholte Logins aller gestarteten Units. */
    private static void cleanUp() {
        List<String> units;
        synchronized (STARTED_UNITS) {
            // The set is copied under the lock so the database work below does not block
            // startUnit.
            units = new ArrayList<String>(STARTED_UNITS);
        }
        // Secret keys and checked logins older than LOGIN_VALIDITY are dropped. Example: at time
        // 1000000000 ms, oldest is 999400000.
        long oldest = System.currentTimeMillis() - LOGIN_VALIDITY;
        for (String unit : units) {
            try {
                UnitDirectory.getInstance().getUnitInfo().setUnitName(unit);
                IConnectionPool pool = DBConnectionPoolFactory.getPool();
                Connection con = pool.getCon();
                try {
                    API.getServerAPI().getLoginAPI().deadSessionsTimeStamp(con);
                    API.getServerAPI().getLoginAPI().cleanSecretKeyTable(con, oldest);
                    commit(con);
                } finally {
                    pool.releaseCon(con);
                }
            } catch (Exception e) {
                // A failing unit is logged without stopping the clean-up of the others.
                Log.exception("Clean-up of unit " + unit + " failed: ", e, false);
            } finally {
                UnitDirectory.getInstance().removeUnitInfo();
            }
        }
        // Checked logins are pruned for all units together, even if a unit's database clean-up
        // failed.
        synchronized (CHECKED_LOGINS) {
            for (Iterator<CheckedLogin> it = CHECKED_LOGINS.values().iterator(); it.hasNext();) {
                if (it.next().time < oldest) {
                    it.remove();
                }
            }
        }
    }

    /**
     * Stellt Kommandos an Operatoren zu: p.get(0) ist das Command, p.get(1) die Liste der Operator-IDs. Sie
     * werden der Antwort auf den naechsten Ping des Operators in der aktuellen Unit beigelegt.
     */
    @SuppressWarnings("unchecked")
    public void notifyMessage(List<Object> p) {
        // p must hold the Command at index 0 and a List of Integer operator ids at index 1; any
        // other shape throws ClassCastException. The unit comes from the calling thread, so it
        // must already be set.
        Command command = (Command) p.get(0);
        List<Integer> operatorIds = (List<Integer>) p.get(1);
        String unit = UnitDirectory.getInstance().getUnitInfo().getMXUnitName();
        // Both map levels are created on demand under the lock. The same Command object goes into
        // each listed operator's queue, and a repeated id queues it twice.
        synchronized (COMMANDS) {
            Map<Integer, List<Command>> byOperator = COMMANDS.get(unit);
            if (byOperator == null) {
                byOperator = new HashMap<Integer, List<Command>>();
                COMMANDS.put(unit, byOperator);
            }
            for (Integer operatorId : operatorIds) {
                List<Command> queue = byOperator.get(operatorId);
                if (queue == null) {
                    queue = new ArrayList<Command>();
                    byOperator.put(operatorId, queue);
                }
                queue.add(command);
            }
        }
    }

    /** Nimmt die wartenden Kommandos des Operators der aktuellen Unit heraus; null, wenn keine warten. */
    private static ArrayList<Command> takeCommands(int operatorId) {
        String unit = UnitDirectory.getInstance().getUnitInfo().getMXUnitName();
        synchronized (COMMANDS) {
            Map<Integer, List<Command>> byOperator = COMMANDS.get(unit);
            // The whole queue is removed, so each command is delivered on one ping only; the copy
            // is returned as an ArrayList for the reply.
            List<Command> queue = byOperator == null ? null : byOperator.remove(operatorId);
            return queue == null ? null : new ArrayList<Command>(queue);
        }
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // den Rumpf vor getParameter lesen: sonst liest der Container ihn evtl. als Formular
        Object[] call;
        try {
            // A body that is not an Object[], or that contains a class outside ALLOWED_PACKAGES,
            // ends in the catch and a 400 response.
            call = (Object[]) new RequestInputStream(req.getInputStream()).readObject();
        } catch (Exception e) {
            Log.logwarn("Unreadable request from " + req.getRemoteAddr() + ": " + e);
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Bad request");
            return;
        }
        // Requires exactly six elements: cmd null or String, subcmd a String (so non-null from
        // here on), flag an Integer, and session null or String. param is not checked, and an
        // operator that is not an Integer becomes 0.
        if (call.length != 6 || !(call[0] == null || call[0] instanceof String) || !(call[1] instanceof String)
                || !(call[2] instanceof Integer) || !(call[4] == null || call[4] instanceof String)) {
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Bad request");
            return;
        }

        // The unit comes from the "unit" parameter, or from "mandant" when "unit" is absent.
        String unit = req.getParameter("unit");
        if (unit == null) {
            unit = req.getParameter("mandant");
        }
        UnitInfo unitInfo = UnitDirectory.getInstance().getUnitInfo();
        try {
            try {
                // setUnitName returns the resolved unit name, which is used from here on; a
                // rejected name gives 403.
                unit = unitInfo.setUnitName(unit);
            } catch (UnitInitializationException e) {
                Log.exception(e);
                resp.sendError(HttpServletResponse.SC_FORBIDDEN, "Forbidden - Do not hack");
                return;
            }
            unitInfo.setHttpRequest(req);

            // call reports failures inside the reply instead of throwing, so the client receives a
            // serialized answer either way.
            Object[] reply = call(req, unit, (String) call[0], (String) call[1], ((Integer) call[2]).intValue(),
                    call[3], (String) call[4], call[5] instanceof Integer ? ((Integer) call[5]).intValue() : 0);

            // The reply is serialized into memory first, so Content-Length can be set before
            // anything is written.
            byte[] body = serialize(reply);
            resp.setContentType("application/x-java-serialized-object");
            resp.setContentLength(body.length);
            resp.getOutputStream().write(body);
        } finally {
            // Runs on every path, including the 403 return, so the request thread keeps no unit.
            UnitDirectory.getInstance().removeUnitInfo();
        }
    }

    /** Ein Aufruf mit eigener Connection; Antwort {result, error}. */
    private Object[] call(HttpServletRequest req, String unit, String cmd, String subcmd, int flag, Object param,
            String session, int operatorId) {
        // Returns {result, null, param} on success and the two-element {null, error} on failure.
        IConnectionPool pool = null;
        Connection con = null;
        try {
            // Does nothing for a started unit; for a unit that failed at init, the start is tried
            // again here.
            startUnit(unit);
            pool = DBConnectionPoolFactory.getPool();
            con = pool.getCon();
            // Only getSecretKey, checkLogin and getLogin under cmd "Login" skip the session check;
            // every other call, including other Login calls, needs a valid session.
            boolean loginCall = "Login".equals(cmd) && LOGIN_CALLS.contains(subcmd);
            if (!loginCall) {
                operatorId = checkSession(con, req.getRemoteAddr(), session, operatorId);
                UnitDirectory.getInstance().getUnitInfo().setOperatorId(operatorId);
            }
            // The client IP is set from the request's remote address.
            if (param instanceof LoginObject) {
                ((LoginObject) param).setClientIpAddress(req.getRemoteAddr());
            }
            if (loginCall && "getLogin".equals(subcmd)) {
                // getLogin continues with the LoginObject stored by checkLogin, which also goes
                // back to the client as reply[2]; without a matching checked login it throws.
                param = takeCheckedLogin(unit, param);
            }

            Object result = invoke(con, req, cmd, subcmd, flag, param);

            if (loginCall && "checkLogin".equals(subcmd)) {
                // The permission is stored only after the call returns; it is committed together
                // with the call.
                rememberCheckedLogin(unit, (LoginObject) param, (LoginPermission) result);
            }
            // Queued commands are removed only when the ping result is a Hashtable; otherwise they
            // wait for a later ping.
            if ("Ping".equals(cmd) && "ping".equals(subcmd) && result instanceof Hashtable) {
                ArrayList<Command> commands = takeCommands(operatorId);
                if (commands != null) {
                    putCommands((Hashtable<?, ?>) result, commands);
                }
            }
            commit(con);
            return new Object[] { result, null, param };
        } catch (Throwable t) {
            // Method.invoke wraps an exception from the called method in
            // InvocationTargetException; the cause is what gets logged and returned.
            Throwable error = t instanceof InvocationTargetException ? t.getCause() : t;
            Log.exceptionThrowable("Call " + cmd + "/" + subcmd + " failed", error);
            if (con != null) {
                try {
                    // Rolls back only when auto-commit is off, the same test commit uses.
                    if (!con.getAutoCommit()) {
                        con.rollback();
                    }
                } catch (SQLException e) {
                    Log.exception(e);
                }
            }
            return new Object[] { null, error };
        } finally {
            // pool is still null if startUnit or getPool threw, and con is null if getCon threw.
            if (pool != null && con != null) {
                pool.releaseCon(con);
            }
        }
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static void putCommands(Hashtable result, ArrayList<Command> commands) {
        // A raw Hashtable is used because the ping result's key and value types are not known
        // here.
        result.put(PING_COMMANDS, commands);
    }

    /** Prueft die Session und liefert den Operator der Session; eine fremde Session wird abgewiesen. */
    private static int checkSession(Connection con, String remoteAddr, String session, int operatorId)
            throws MXSessionClosedException {
        // The session must be non-null and validated for the request's remote address. Its cached
        // Sessions entry must then carry the same operator id the client sent, otherwise the
        // session counts as closed.
        if (session == null || !API.getServerAPI().getSessionAPI().validateSession(con, remoteAddr, session)) {
            throw new MXSessionClosedException();
        }
        Object cached = CacheManager.getCache("sessions").get(Integer.valueOf(session));
        if (!(cached instanceof Sessions) || ((Sessions) cached).getOperatorId() != operatorId) {
            throw new MXSessionClosedException();
        }
        return operatorId;
    }

    /**
     * Stored under unit + "/" + UUID, so a second successful checkLogin with the same UUID
     * replaces the first. Only granted permissions with a public signature key are stored.
     */
    private static void rememberCheckedLogin(String unit, LoginObject login, LoginPermission permission) {
        // nur ein entschluesselter und signierter Public Key beweist das Passwort
        if (permission == null || permission.isLoginDenied() || login.getPublicSignatureKey() == null) {
            return;
        }
        synchronized (CHECKED_LOGINS) {
            CHECKED_LOGINS.put(unit + "/" + login.getUUID(), new CheckedLogin(login));
        }
    }

    /** getLogin nur nach bestandenem checkLogin mit gleicher UUID und gleichem Login; liefert das gepruefte Objekt. */
    private static LoginObject takeCheckedLogin(String unit, Object param) {
        // The entry is removed before the checks, so each checkLogin allows at most one getLogin
        // attempt. It must be younger than LOGIN_VALIDITY and carry a non-null login equal to the
        // requested one; otherwise a SecurityException ends the call.
        if (param instanceof LoginObject) {
            LoginObject login = (LoginObject) param;
            CheckedLogin checked;
            synchronized (CHECKED_LOGINS) {
                checked = CHECKED_LOGINS.remove(unit + "/" + login.getUUID());
            }
            if (checked != null && checked.time >= System.currentTimeMillis() - LOGIN_VALIDITY
                    && checked.login.getLogin() != null && checked.login.getLogin().equals(login.getLogin())) {
                return checked.login;
            }
        }
        throw new SecurityException("getLogin without successful checkLogin");
    }

    /** Sucht Ziel und Methode und ruft sie auf. */
    private Object invoke(Connection con, HttpServletRequest req, String cmd, String subcmd, int flag, Object param)
            throws Exception {
        if (subcmd == null) {
            throw new NoSuchMethodException("No command given");
        }
        Object target = null;
        String name = subcmd;
        int prefixLength = -1;
        // Among annotated extensions of the unit, a trailing "_" is stripped from the prefix and
        // subcmd must start with prefix + "_". The longest prefix wins, and on equal length the
        // first one found stays. Example: with prefixes "crm_" and "crm_x", subcmd "crm_x_save"
        // selects "crm_x" and calls "save".
        String unit = UnitDirectory.getInstance().getUnitInfo().getMXUnitName();
        for (IMediatrixExtension ext : ExtensionDirectory.INSTANCE.getAndRegisterExtensionRulesByUnit(unit, false)) {
            MXExtension annotation = ext.getClass().getAnnotation(MXExtension.class);
            if (annotation == null) {
                continue;
            }
            String prefix = annotation.prefix();
            if (prefix.endsWith("_")) {
                prefix = prefix.substring(0, prefix.length() - 1);
            }
            if (subcmd.startsWith(prefix + "_") && prefix.length() > prefixLength) {
                target = ext;
                prefixLength = prefix.length();
                name = subcmd.substring(prefix.length() + 1);
            }
        }
        boolean extension = target != null;
        // When no extension matches, cmd chooses the core API object; when one matches, cmd is
        // ignored.
        if (!extension) {
            target = getCoreAPI(cmd);
        }

        List<Object[]> candidates = new ArrayList<Object[]>();
        // With flag 1, param itself is the argument array, and null means no arguments. Otherwise
        // param is first tried as a single argument, then as an argument array if it is an
        // Object[], or as no arguments if it is null. Example: a null param first fits a
        // one-parameter method with a non-primitive type.
        if (flag == FLAG_ARGUMENTS) {
            candidates.add(param == null ? new Object[0] : (Object[]) param);
        } else {
            candidates.add(new Object[] { param });
            if (param instanceof Object[]) {
                candidates.add((Object[]) param);
            } else if (param == null) {
                candidates.add(new Object[0]);
            }
        }
        for (Object[] args : candidates) {
            // The first argument form that finds a method is used; later forms are not tried.
            Method method = findMethod(target.getClass(), name, args, extension);
            if (method != null) {
                return method.invoke(target, injectArguments(method, args, con, req));
            }
        }
        throw new NoSuchMethodException(target.getClass().getName() + "." + name);
    }

    /** Das Objekt der Server-API zum Accessor-Namen: "Question" -> getQuestionAPI(), "EmailReport" -> getEmailReport(). */
    private static Object getCoreAPI(String cmd) throws Exception {
        if (cmd != null && cmd.length() > 0) {
            MediatrixServerAPI api = API.getServerAPI();
            // getXAPI is tried before getX. Only a public, non-static accessor declared by
            // MediatrixServerAPI itself is accepted, so inherited methods are rejected.
            for (String accessor : new String[] { "get" + cmd + "API", "get" + cmd }) {
                try {
                    Method method = MediatrixServerAPI.class.getMethod(accessor);
                    if (method.getDeclaringClass() == MediatrixServerAPI.class
                            && !Modifier.isStatic(method.getModifiers())) {
                        return method.invoke(api);
                    }
                } catch (NoSuchMethodException e) {
                    // naechste Schreibweise
                }
            }
        }
        throw new NoSuchMethodException("Unknown command: " + cmd);
    }

    /**
     * Die oeffentliche Methode des Namens, deren Parameter ohne die eingesetzten (Connection, Request, XTN) zu args
     * passen; bei mehreren die mit @MXCall, sonst die speziellste. Hooks der Extension-Basisklasse sind nicht
     * erreichbar.
     */
    private static Method findMethod(Class<?> type, String name, Object[] args, boolean extension) {
        // Keeps public methods of the name whose non-injected parameters fit args, excluding
        // Object's methods and, for extensions, base-class hooks. A method annotated with MXCall
        // beats an unannotated one. Between methods that are both annotated or both not, the
        // candidate replaces the best when each of its payload types is assignable to the best's,
        // so with identical types the later one wins. Returns null when nothing fits.
        List<Method> matches = new ArrayList<Method>();
        for (Method method : type.getMethods()) {
            if (!method.getName().equals(name) || method.getDeclaringClass() == Object.class
                    || (extension && isExtensionHook(method)) || !fits(payloadTypes(method), args)) {
                continue;
            }
            matches.add(method);
        }
        Method best = null;
        for (Method method : matches) {
            if (best == null) {
                best = method;
            } else if (method.isAnnotationPresent(MXCall.class) != best.isAnnotationPresent(MXCall.class)) {
                if (method.isAnnotationPresent(MXCall.class)) {
                    best = method;
                }
            } else if (moreSpecific(payloadTypes(method), payloadTypes(best))) {
                best = method;
            }
        }
        return best;
    }

    private static boolean isExtensionHook(Method method) {
        try {
            // getMethod also finds public methods that DefaultMediatrixExtension inherits, so
            // those count as hooks too.
            DefaultMediatrixExtension.class.getMethod(method.getName(), method.getParameterTypes());
            return true;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    private static boolean isInjected(Class<?> type) {
        return type == Connection.class || type == HttpServletRequest.class || type == MediatrixServerXTN.class;
    }

    private static List<Class<?>> payloadTypes(Method method) {
        List<Class<?>> types = new ArrayList<Class<?>>();
        for (Class<?> type : method.getParameterTypes()) {
            if (!isInjected(type)) {
                types.add(type);
            }
        }
        return types;
    }

    /**
     * null fits any non-primitive type; primitive parameters are compared through their wrapper.
     * Example: an Integer fits int, but a Long does not.
     */
    private static boolean fits(List<Class<?>> types, Object[] args) {
        if (types.size() != args.length) {
            return false;
        }
        for (int i = 0; i < args.length; i++) {
            Class<?> type = types.get(i);
            if (args[i] == null) {
                if (type.isPrimitive()) {
                    return false;
                }
            } else if (!wrap(type).isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    /**
     * Both lists have the same length here because both methods fit the same args.
     */
    private static boolean moreSpecific(List<Class<?>> a, List<Class<?>> b) {
        for (int i = 0; i < a.size(); i++) {
            if (!wrap(b.get(i)).isAssignableFrom(wrap(a.get(i)))) {
                return false;
            }
        }
        return true;
    }

    private static Class<?> wrap(Class<?> type) {
        if (!type.isPrimitive()) {
            return type;
        }
        if (type == int.class) {
            return Integer.class;
        }
        if (type == long.class) {
            return Long.class;
        }
        if (type == boolean.class) {
            return Boolean.class;
        }
        if (type == double.class) {
            return Double.class;
        }
        if (type == float.class) {
            return Float.class;
        }
        if (type == short.class) {
            return Short.class;
        }
        if (type == byte.class) {
            return Byte.class;
        }
        // Only char is left at this point for a parameter type.
        return Character.class;
    }

    /**
     * Walks the declared parameters in order: injected types get the connection, request or this
     * servlet, and every other parameter takes the next element of args. The argument count
     * matches because findMethod checked it.
     */
    private Object[] injectArguments(Method method, Object[] args, Connection con, HttpServletRequest req) {
        Class<?>[] types = method.getParameterTypes();
        Object[] values = new Object[types.length];
        int next = 0;
        for (int i = 0; i < types.length; i++) {
            if (types[i] == Connection.class) {
                values[i] = con;
            } else if (types[i] == HttpServletRequest.class) {
                values[i] = req;
            } else if (types[i] == MediatrixServerXTN.class) {
                values[i] = this;
            } else {
                values[i] = args[next++];
            }
        }
        return values;
    }

    private static void commit(Connection con) throws SQLException {
        // With auto-commit on, each statement is already committed, so no explicit commit is
        // needed.
        if (!con.getAutoCommit()) {
            con.commit();
        }
    }

    /** Serialisiert die Antwort; ein nicht serialisierbarer Fehler geht als Text zurueck. */
    private static byte[] serialize(Object[] reply) throws IOException {
        try {
            return toBytes(reply);
        } catch (NotSerializableException e) {
            Log.logwarn("Reply not serializable: " + e.getMessage());
            Throwable error = reply[1] != null ? (Throwable) reply[1] : e;
            return toBytes(new Object[] { null, new Exception(error.toString()) });
        }
    }

    private static byte[] toBytes(Object value) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(value);
        // close flushes the stream, so the byte array is complete afterwards.
        out.close();
        return bytes.toByteArray();
    }

    /** Liest eine Anfrage und laesst nur Klassen der Java-Plattform und des Programms zu. */
    private static final class RequestInputStream extends ObjectInputStream {

        RequestInputStream(InputStream in) throws IOException {
            super(in);
        }

        @Override
        protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
            // Leading '[' characters give the array depth. Plain classes and object arrays are
            // checked by their element name after the 'L'; primitive arrays pass unchecked.
            // Example: "[[Ljava.lang.String;" gives depth 2 and element "java.lang.String;", which
            // matches "java.".
            String name = desc.getName();
            int dims = 0;
            while (dims < name.length() && name.charAt(dims) == '[') {
                dims++;
            }
            if (dims == 0 || name.charAt(dims) == 'L') {
                String element = dims == 0 ? name : name.substring(dims + 1);
                boolean allowed = false;
                for (String prefix : ALLOWED_PACKAGES) {
                    allowed |= element.startsWith(prefix);
                }
                if (!allowed) {
                    throw new java.io.InvalidClassException(name, "not allowed in a request");
                }
            }
            return super.resolveClass(desc);
        }
    }

    /** Ein bestandenes checkLogin. */
    private static final class CheckedLogin {

        private final LoginObject login;

        /**
         * Set when checkLogin succeeds; cleanUp and takeCheckedLogin compare it against
         * LOGIN_VALIDITY.
         */
        private final long time = System.currentTimeMillis();

        CheckedLogin(LoginObject login) {
            this.login = login;
        }
    }
}
