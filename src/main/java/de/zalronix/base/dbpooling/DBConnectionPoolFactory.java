package de.zalronix.base.dbpooling;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import de.zalronix.base.Global;
import de.zalronix.base.UnitDirectory;
import de.zalronix.mediatrix.api.interfaces.IConnectionPool;
import de.zalronix.mediatrix.modules.tools.logger.Log;

/**
 * One JDBC connection pool per unit, built from the unit's database settings
 * (dbAppendix, dbHost, dbPort, dbName, dbUser, dbPassword).
 */
public final class DBConnectionPoolFactory {

    private static final Map<String, Pool> POOLS = new HashMap<String, Pool>();

    private DBConnectionPoolFactory() {
    }

    /** The pool of the current thread's unit. */
    public static IConnectionPool getPool() {
        String unit = UnitDirectory.getInstance().getUnitInfo().getMXUnitName();
        // the settings are read before taking the lock: reading them may itself need a pool
        String url = getUrl();
        String user = Global.getDbUser();
        String password = Global.getPassword();
        synchronized (POOLS) {
            Pool pool = POOLS.get(unit);
            if (pool == null || !pool.url.equals(url) || !pool.user.equals(user) || !pool.password.equals(password)) {
                if (pool != null) {
                    pool.closeIdle();
                }
                pool = new Pool(url, user, password);
                POOLS.put(unit, pool);
            }
            return pool;
        }
    }

    /** A new connection (outside any pool) to the current unit's database. */
    static Connection openConnection() throws SQLException {
        return DriverManager.getConnection(getUrl(), Global.getDbUser(), Global.getPassword());
    }

    /** The JDBC URL of the current unit's database; the driver is loaded on the way. */
    private static String getUrl() {
        String appendix = Global.getDbAppendix().trim().toLowerCase();
        String host = Global.getDbHost().trim();
        String port = Global.getDbPort().trim();
        String name = Global.getDbName().trim();
        if (appendix.startsWith("oracle")) {
            return "jdbc:oracle:thin:@//" + host + ":" + port + "/" + name;
        }
        if (appendix.startsWith("mssql")) {
            return "jdbc:sqlserver://" + host + ":" + port + ";databaseName=" + name;
        }
        if (appendix.startsWith("hsql")) {
            loadDriver("org.hsqldb.jdbc.JDBCDriver");
            return host.length() == 0 || "mem".equals(host) ? "jdbc:hsqldb:mem:" + name
                    : "jdbc:hsqldb:hsql://" + host + ":" + port + "/" + name;
        }
        loadDriver("com.mysql.cj.jdbc.Driver");
        return "jdbc:mysql://" + host + ":" + port + "/" + name;
    }

    private static void loadDriver(String driver) {
        try {
            Class.forName(driver);
        } catch (ClassNotFoundException e) {
            Log.debug("JDBC driver " + driver + " not on the class path");
        }
    }

    /** Keeps released connections for reuse; a connection given back is reset to auto-commit. */
    private static final class Pool implements IConnectionPool {

        private static final int MAX_IDLE = 20;

        private final String url;

        private final String user;

        private final String password;

        private final Deque<Connection> idle = new ArrayDeque<Connection>();

        /** Set once this pool was replaced: connections given back afterwards are closed, not kept. */
        private boolean retired;

        /** The connections this pool opened: one of a pool replaced meanwhile (another database) is not kept. */
        private final Set<Connection> own = Collections.newSetFromMap(new WeakHashMap<Connection, Boolean>());

        Pool(String url, String user, String password) {
            this.url = url;
            this.user = user;
            this.password = password;
        }

        /** A pooled or new connection; a database that cannot be reached fails with IllegalStateException. */
        @Override
        public Connection getCon() {
            while (true) {
                Connection con;
                synchronized (idle) {
                    con = idle.poll();
                }
                if (con == null) {
                    try {
                        con = DriverManager.getConnection(url, user, password);
                        synchronized (idle) {
                            own.add(con);
                        }
                        return con;
                    } catch (SQLException e) {
                        throw new IllegalStateException("No connection to " + url + ": " + e.getMessage(), e);
                    }
                }
                try {
                    if (con.isValid(2)) {
                        return con;
                    }
                } catch (SQLException e) {
                    Log.debug("Dropping a broken pooled connection: " + e);
                }
                close(con);
            }
        }

        @Override
        public void releaseCon(Connection con) {
            if (con == null) {
                return;
            }
            synchronized (idle) {
                // given back twice: it must not be handed out twice
                if (idle.contains(con)) {
                    return;
                }
                if (!own.contains(con)) {
                    close(con);
                    return;
                }
            }
            try {
                if (con.isClosed()) {
                    return;
                }
                if (!con.getAutoCommit()) {
                    con.rollback();
                    con.setAutoCommit(true);
                }
            } catch (SQLException e) {
                close(con);
                return;
            }
            synchronized (idle) {
                if (!retired && idle.size() < MAX_IDLE) {
                    idle.push(con);
                    return;
                }
            }
            close(con);
        }

        void closeIdle() {
            synchronized (idle) {
                retired = true;
                for (Connection con : idle) {
                    close(con);
                }
                idle.clear();
            }
        }

        private static void close(Connection con) {
            try {
                con.close();
            } catch (SQLException e) {
                Log.debug("Closing a connection failed: " + e);
            }
        }
    }
}
