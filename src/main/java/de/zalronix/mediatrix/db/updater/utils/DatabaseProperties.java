package de.zalronix.mediatrix.db.updater.utils;

import java.util.Properties;

/**
 * Extended property object for database server relevant data.
 *
 */
public class DatabaseProperties extends Properties {

    /**
     * Serial.
     */
    private static final long serialVersionUID = 1L;

    /**
     *
     * Key for set log properties.
     */
    protected static final String KEY_LOG = "log";
    /**
     *
     * Key for plain log properties.
     */
    protected static final String KEY_LOG_PLAIN = "plainLog";
    /**
     *
     * Key for database appendix properties.
     */
    protected static final String KEY_DB_APPENDIX = "dbAppendix";
    /**
     *
     * Key for host properties.
     */
    protected static final String KEY_DB_HOST = "dbHost";
    /**
     *
     * Key for port properties.
     */
    protected static final String KEY_DB_PORT = "dbPort";
    /**
     *
     * Key for database name properties.
     */
    protected static final String KEY_DB_NAME = "dbName";
    /**
     *
     * Key for user properties.
     */
    protected static final String KEY_DB_USER = "dbUser";
    /**
     *
     * Key for password properties.
     */
    protected static final String KEY_DB_PASSWORD = "dbPassword";

    /**
     * Method to return the log state.
     *
     * @return true if log is set and is true, false on any other case
     */
    public boolean getLog() {

        // The log flag is stored as a Boolean object, not a string, so it is read with get;
        // getProperty would return null for it. A missing entry means false.
        Object value = get(KEY_LOG);

        if (value != null) {

            return (Boolean) get(KEY_LOG);

        }

        return false;

    }

    /**
     * Method to return the database type (mysql, mssql, oracle).
     *
     * @return the database type as string
     */
    public String getDbAppendix() {

        // Missing keys yield an empty string, never null. The same holds for all the connection
        // getters below.
        return getProperty(KEY_DB_APPENDIX, "");

    }

    /**
     * Method to return the host.
     *
     * @return valid host as string
     */
    public String getDbHost() {

        return getProperty(KEY_DB_HOST, "");

    }

    /**
     * Method to return the port.
     *
     * @return valid port as string
     */
    public String getDbPort() {

        return getProperty(KEY_DB_PORT, "");

    }

    /**
     * Method to return the database name.
     *
     * @return valid database name as string
     */
    public String getDbName() {

        return getProperty(KEY_DB_NAME, "");

    }

    /**
     * Method to return the database user.
     *
     * @return valid database user as string
     */
    public String getDbUser() {

        return getProperty(KEY_DB_USER, "");

    }

    /**
     * Method to return the database password.
     *
     * @return valid database password as string
     */
    public String getDbPassword() {

        return getProperty(KEY_DB_PASSWORD, "");

    }

    /**
     * Method to return the plain log state.
     *
     * @return true if set, false on any other case
     */
    public boolean getLogPlain() {

        String plainLogStr = getProperty(KEY_LOG_PLAIN, "");

        // True only for the value "plain" in any letter case, as passed with the log option. Any
        // other text, or none, gives false.
        if (plainLogStr.isEmpty() == false && plainLogStr.equalsIgnoreCase("plain")) {

            return true;

        }

        return false;

    }

}
