/*
 * Carries what a search in an external database needs: an appendix, host, port, database name,
 * user, password and a statement. It also holds an import flag and the project and subproject the
 * search belongs to. Every member is a getter that returns the stored value unchanged.
 */
package de.zalronix.mediatrix.data.search;

import java.io.Serializable;

/** Parameter für die Suche nach Empfängern einer E-Mail-Liste in einer externen Datenbank. */
public class EmaillistDatabaseSearchParameters implements Serializable {
    private static final long serialVersionUID = 1L;
    private String dbAppendix;
    private String host;
    private String port;
    private String dbName;
    private String user;
    private String password;
    private String statement;
    /**
     * The trailing underscore is needed because import is a Java keyword; isImport reads the
     * field.
     */
    private boolean import_;
    private int projectId;
    private int subprojectId;

    public boolean isImport() {
        return import_;
    }

    public String getDbAppendix() {
        return dbAppendix;
    }

    public String getHost() {
        return host;
    }

    public String getPort() {
        return port;
    }

    public String getDbName() {
        return dbName;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }

    public String getStatement() {
        return statement;
    }

    public int getProjectId() {
        return projectId;
    }

    public int getSubprojectId() {
        return subprojectId;
    }

}
