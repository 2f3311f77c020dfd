package de.zalronix.mediatrix.modules.channel.social;

import java.sql.Connection;

import javax.mail.Provider;

/** JavaMail provider of a social channel's store; carries the project and the database connection to the store. */
public class BaseProvider extends Provider {

    private int projectId;

    private Connection connection;

    public BaseProvider(Type type, String protocol, String className, String vendor, String version) {
        super(type, protocol, className, vendor, version);
    }

    public int getProjectId() {
        return projectId;
    }

    public void setProjectId(int projectId) {
        this.projectId = projectId;
    }

    public Connection getConnection() {
        return connection;
    }

    public void setConnection(Connection connection) {
        this.connection = connection;
    }
}
