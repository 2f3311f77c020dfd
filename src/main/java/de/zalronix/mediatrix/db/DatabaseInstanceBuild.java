/*
 * Opens a JDBC connection and wraps it in the database-specific instance class chosen by the
 * appendix. DBInitBuilder turns the appendix into a driver class name and a URL built from host,
 * port and database name. The driver class is loaded, the connection is opened, and the connection
 * is bundled with the user and the logOnly flag into one Parameter. The first appendix substring
 * that matches picks the subclass, and that subclass takes over the open connection.
 */
package de.zalronix.mediatrix.db;

import de.zalronix.dao.dbutil.DBInitBuilder;
import de.zalronix.mediatrix.db.instance.AbstractDatabaseInstance;
import de.zalronix.mediatrix.db.instance.HSQLDatabaseInstance;
import de.zalronix.mediatrix.db.instance.MSSQLDatabaseInstance;
import de.zalronix.mediatrix.db.instance.MySQLDatabaseInstance;
import de.zalronix.mediatrix.db.instance.OracleDatabaseInstance;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public enum DatabaseInstanceBuild {
	/**
	 * No constants, so the enum serves only as a holder for the static factory method.
	 */
	;

    /**
     * Liefert zu den übergebenen Datenbankinformationen das passende DatabaseInstance-Objekt.
     */
    public static AbstractDatabaseInstance from(
            String dbAppendix, String dbHost, String dbPort, String database, String user, String password, boolean logOnly)
            throws IOException, ClassNotFoundException, SQLException {
        DBInitBuilder dbinitBuilder = new DBInitBuilder(dbAppendix);
        String dbUrl = dbinitBuilder.getDatabaseURL(dbHost, dbPort, database);
        // Loads the driver class so that DriverManager can find it, which older drivers need
        // before getConnection is called.
        Class.forName(dbinitBuilder.getDriver());
        Connection connection = DriverManager.getConnection(dbUrl, user, password);

        AbstractDatabaseInstance.Parameter parameter = new AbstractDatabaseInstance.Parameter(connection, user, logOnly);

        // The substring checks are case-sensitive, and the first match wins.
        if (dbAppendix.contains("oracle")) {
            return new OracleDatabaseInstance(parameter);
        } else if (dbAppendix.contains("mssql")) {
            return new MSSQLDatabaseInstance(parameter);
        } else if (dbAppendix.contains("mysql")) {
            return new MySQLDatabaseInstance(parameter);
        } else if (dbAppendix.contains("hsqldb")) {
            return new HSQLDatabaseInstance(parameter);
        } else {
            // No instance owns the connection on this path, so it is closed here before the
            // exception is thrown.
            connection.close();
            throw new IllegalArgumentException("Can't handle database type for appendix \"" + dbAppendix + "\"");
        }
    }

}
