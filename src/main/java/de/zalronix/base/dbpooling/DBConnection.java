package de.zalronix.base.dbpooling;

import java.sql.Connection;
import java.sql.SQLException;

import de.zalronix.base.Global;

/**
 * One own (unpooled) connection to the current unit's database, opened on first use.
 */
public class DBConnection {

    private Connection connection;

    public Connection getConnection() {
        try {
            if (connection == null || connection.isClosed()) {
                connection = DBConnectionPoolFactory.openConnection();
            }
            return connection;
        } catch (SQLException e) {
            throw new IllegalStateException("No connection to the database " + Global.getDbName() + ": " + e.getMessage(), e);
        }
    }
}
