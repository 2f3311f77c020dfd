/* Stand-in for the outside database-access library: builds the JDBC driver name and URL for a database appendix. */
package de.zalronix.dao.dbutil;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class DBInitBuilder {

    /** When set, the URL is this value followed by the database name (e.g. "jdbc:hsqldb:mem:"). */
    private static final String BASEURL_PROPERTY = "de.zalronix.dbinit.baseurl";

    private static final String RESOURCE = "de/zalronix/dao/dbutil/dbinit.properties";

    /** Database types in the order DatabaseInstanceBuild matches them against an appendix. */
    private static final String[] TYPES = {"oracle", "mssql", "mysql", "hsqldb"};

    private final String appendix;

    private final String driver;

    private final String defaultPort;

    public DBInitBuilder(String appendix) throws IOException {
        this.appendix = appendix;
        Properties props = new Properties();
        InputStream is = DBInitBuilder.class.getClassLoader().getResourceAsStream(RESOURCE);
        if (is == null) {
            throw new IOException(RESOURCE + " not found");
        }
        try {
            props.load(is);
        } finally {
            is.close();
        }
        // An appendix without an entry of its own (e.g. "mysql5") uses the type it contains.
        String key = appendix;
        if (props.getProperty("driver_" + key) == null) {
            for (String type : TYPES) {
                if (appendix.contains(type)) {
                    key = type;
                    break;
                }
            }
        }
        driver = props.getProperty("driver_" + key);
        if (driver == null) {
            throw new IOException("No driver for database type " + appendix + " in " + RESOURCE);
        }
        defaultPort = props.getProperty("port_" + key);
    }

    public String getDriver() {
        return driver;
    }

    /** An empty or missing port takes the default port of the appendix. */
    public String getDatabaseURL(String host, String port, String database) {
        String baseUrl = System.getProperty(BASEURL_PROPERTY);
        if (baseUrl != null && baseUrl.length() > 0) {
            return baseUrl + database;
        }
        if (port == null || port.trim().length() == 0) {
            port = defaultPort;
        }
        String hostAndPort = host + ":" + port;
        if (appendix.contains("oracle")) {
            return "jdbc:oracle:thin:@//" + hostAndPort + "/" + database;
        } else if (appendix.contains("mssql")) {
            return "jdbc:sqlserver://" + hostAndPort + ";databaseName=" + database;
        } else if (appendix.contains("mysql")) {
            // the metadata readers pass a null catalog, meaning the current database
            return "jdbc:mysql://" + hostAndPort + "/" + database + "?nullCatalogMeansCurrent=true";
        } else if (appendix.contains("hsqldb")) {
            return "jdbc:hsqldb:hsql://" + hostAndPort + "/" + database;
        }
        throw new IllegalArgumentException("Can't build a database URL for appendix \"" + appendix + "\"");
    }

}
