package de.zalronix.base.tools.connect;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import de.zalronix.base.dbpooling.DBConnectionPoolFactory;
import de.zalronix.mediatrix.api.interfaces.IConnectionPool;
import de.zalronix.mediatrix.modules.tools.logger.Log;

/**
 * Id generator of the tables: table sequenzer (tabellenname, maxid) holds the next free id of each
 * table; a table without a row starts after its highest id. Each id is drawn in its own transaction.
 */
public final class ServerSequencer {

    private static final int ATTEMPTS = 3;

    private ServerSequencer() {
    }

    /** Checks that the current unit's database can be reached. */
    public static void initCon() throws SQLException {
        IConnectionPool pool = DBConnectionPoolFactory.getPool();
        try {
            pool.releaseCon(pool.getCon());
        } catch (IllegalStateException e) {
            if (e.getCause() instanceof SQLException) {
                throw (SQLException) e.getCause();
            }
            throw e;
        }
    }

    public static void Initialize() throws SQLException {
        initCon();
    }

    /** The next id of the table. */
    public static int GetId(String table) throws SQLException {
        IConnectionPool pool = DBConnectionPoolFactory.getPool();
        Connection con = pool.getCon();
        try {
            con.setAutoCommit(false);
            for (int attempt = 1;; attempt++) {
                try {
                    int id = nextId(con, table);
                    con.commit();
                    return id;
                } catch (SQLException e) {
                    con.rollback();
                    // two threads may insert the first row of a table at once: draw again
                    if (attempt >= ATTEMPTS) {
                        throw e;
                    }
                    Log.debug("ServerSequencer: retry for " + table + " after " + e.getMessage());
                }
            }
        } finally {
            pool.releaseCon(con);
        }
    }

    private static int nextId(Connection con, String table) throws SQLException {
        PreparedStatement update = con.prepareStatement("UPDATE sequenzer SET maxid = maxid + 1 WHERE tabellenname = ?");
        try {
            update.setString(1, table);
            if (update.executeUpdate() > 0) {
                PreparedStatement select = con.prepareStatement("SELECT maxid FROM sequenzer WHERE tabellenname = ?");
                try {
                    select.setString(1, table);
                    ResultSet rs = select.executeQuery();
                    try {
                        rs.next();
                        return rs.getInt(1) - 1;
                    } finally {
                        rs.close();
                    }
                } finally {
                    select.close();
                }
            }
        } finally {
            update.close();
        }
        int id = Math.max(highestId(con, table) + 1, 1);
        PreparedStatement insert = con.prepareStatement("INSERT INTO sequenzer (tabellenname, maxid) VALUES (?, ?)");
        try {
            insert.setString(1, table);
            insert.setInt(2, id + 1);
            insert.executeUpdate();
        } finally {
            insert.close();
        }
        return id;
    }

    /** The highest id of the table; 0 if it has none or no such table (column) exists. */
    private static int highestId(Connection con, String table) throws SQLException {
        if (!table.matches("[A-Za-z0-9_]+")) {
            return 0;
        }
        PreparedStatement select = null;
        try {
            select = con.prepareStatement("SELECT MAX(id) FROM " + table);
            ResultSet rs = select.executeQuery();
            try {
                return rs.next() ? rs.getInt(1) : 0;
            } finally {
                rs.close();
            }
        } catch (SQLException e) {
            // on some databases a failed statement spoils the transaction: start it again
            con.rollback();
            Log.debug("ServerSequencer: no ids in " + table + ": " + e.getMessage());
            return 0;
        } finally {
            if (select != null) {
                select.close();
            }
        }
    }
}
