/*
 * Schedules a delayed job per unit and operator that clears the lock columns of the frage and
 * antwort tables for that operator, and lets a later login cancel or await it. Pending jobs sit in
 * a shared map keyed "unit:operator" and remove themselves when done, while abortOrWait finds them
 * under the calling thread's unit. Jobs run one by one on a single daemon thread.
 */
package de.zalronix.base;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import de.zalronix.base.dbpooling.DBConnectionPoolFactory;
import de.zalronix.mediatrix.api.interfaces.IConnectionPool;
import de.zalronix.mediatrix.modules.tools.logger.Log;

/**
 * Frees the questions and answers still locked by operators whose sessions died. The unlock runs
 * a minute after the order; an operator logging in again before that keeps the locks.
 */
public final class SessionActiveChecker {

    private static final long UNLOCK_DELAY_MS = 60000L;

    private static final SessionActiveChecker INSTANCE = new SessionActiveChecker();

    /**
     * An entry exists from ordering until the job ends, and it blocks a second order for the same
     * key meanwhile.
     */
    private final Map<String, ScheduledFuture<?>> orders = new ConcurrentHashMap<String, ScheduledFuture<?>>();

    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "SessionActiveChecker");
            thread.setDaemon(true);
            return thread;
        }
    });

    private SessionActiveChecker() {
    }

    public static SessionActiveChecker getInstance() {
        return INSTANCE;
    }

    /**
     * E.g. unit "demo" and operator 7 give "demo:7"; abortOrWait must build the same text from its
     * own thread's unit.
     */
    private static String key(String unitName, int operatorId) {
        return unitName + ":" + operatorId;
    }

    /** Orders the unlock of the operator's locks in the unit (once per operator). */
    public synchronized void addUnlockOrder(final String unitName, final int operatorId) {
        final String key = key(unitName, operatorId);
        if (orders.containsKey(key)) {
            return;
        }
        orders.put(key, executor.schedule(new Runnable() {
            @Override
            public void run() {
                try {
                    unlock(unitName, operatorId);
                } finally {
                    // In finally, so the key is freed even if unlock throws.
                    orders.remove(key);
                }
            }
        }, UNLOCK_DELAY_MS, TimeUnit.MILLISECONDS));
    }

    /** The operator logs in: a waiting unlock is dropped, a running one is waited for. */
    public void abortOrWait(int operatorId) {
        String key = key(UnitDirectory.getInstance().getUnitInfo().getMXUnitName(), operatorId);
        ScheduledFuture<?> order;
        synchronized (this) {
            order = orders.get(key);
            if (order == null) {
                return;
            }
            // cancel(false) fails once the job has started or ended; it is then waited for outside
            // the monitor, so addUnlockOrder is not held up.
            if (order.cancel(false)) {
                orders.remove(key);
                return;
            }
        }
        try {
            order.get();
        } catch (Exception e) {
            Log.exception(e);
        }
    }

    private static void unlock(String unitName, int operatorId) {
        IConnectionPool pool = null;
        Connection con = null;
        try {
            // The worker thread may hold a unit inherited from the thread that created it, so the
            // unit is set here, which makes getPool choose that unit's pool; an unknown unit
            // throws and is logged below.
            UnitDirectory.getInstance().getUnitInfo().setUnitName(unitName);
            pool = DBConnectionPoolFactory.getPool();
            con = pool.getCon();
            for (String table : new String[] { "frage", "antwort" }) {
                PreparedStatement ps = con.prepareStatement("UPDATE " + table + " SET gesperrtvon = 0, gesperrtam = 0 WHERE gesperrtvon = ?");
                try {
                    ps.setInt(1, operatorId);
                    int count = ps.executeUpdate();
                    Log.debug("SessionActiveChecker: " + count + " rows of " + table + " unlocked for operator " + operatorId);
                } finally {
                    ps.close();
                }
            }
            if (!con.getAutoCommit()) {
                con.commit();
            }
        } catch (Exception e) {
            Log.exception(e);
        } finally {
            if (pool != null && con != null) {
                pool.releaseCon(con);
            }
            // Clears the worker's unit so the next job does not start with this one's.
            UnitDirectory.getInstance().removeUnitInfo();
        }
    }
}
