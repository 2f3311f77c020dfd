package de.zalronix.mediatrix.server.daemon;

import de.zalronix.base.dbpooling.DBConnectionPoolFactory;
import de.zalronix.mediatrix.api.API;
import de.zalronix.mediatrix.api.interfaces.IConnectionPool;
import de.zalronix.mediatrix.data.Account;
import de.zalronix.mediatrix.data.Project;
import de.zalronix.mediatrix.data.Subproject;
import de.zalronix.mediatrix.server.connect.ServerProject;
import de.zalronix.mediatrix.server.connect.ServerSubproject;

import java.net.ServerSocket;
import java.sql.Connection;

/** Projects, subprojects and accounts of the daemon tests, stored through the server's own classes. */
public final class DaemonFixture {

    private DaemonFixture() {
    }

    public static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** A project of its own, sending by SMTP through smtpServer ("host:port"); its subprojects send there too. */
    public static Project project(String name, String smtpServer) throws Exception {
        IConnectionPool pool = DBConnectionPoolFactory.getPool();
        Connection con = pool.getCon();
        try {
            Project project = new Project();
            project.setName(name);
            project.setEmailAddress(name + "@example.org");
            project.setEmailSenderAddress(name + "@example.org");
            project.setEmailServerIn(smtpServer);
            project.setEmailServerOut(smtpServer);
            new ServerProject().store(con, project);
            commit(con);
            return API.getServerAPI().getProjectAPI().load(con, project.getId());
        } finally {
            pool.releaseCon(con);
        }
    }

    public static Subproject subproject(Project project, String name, int maxAge) throws Exception {
        IConnectionPool pool = DBConnectionPoolFactory.getPool();
        Connection con = pool.getCon();
        try {
            Subproject subproject = new Subproject();
            subproject.setProjectId(project.getId());
            subproject.setName(name);
            subproject.setMaxAge(maxAge);
            subproject.setEmailIn(project.getEmailServerIn());
            subproject.setEmailOut(name + "@example.org");
            subproject.setSenderAnswerAddress(name + "@example.org");
            new ServerSubproject().store(con, subproject);
            commit(con);
            return API.getServerAPI().getSubprojectAPI().load(con, subproject.getId());
        } finally {
            pool.releaseCon(con);
        }
    }

    /** An account of a project of its own, fetching from server ("host:port"). */
    public static Account account(String name, String protocol, String server) throws Exception {
        Project project = project(name, server);
        IConnectionPool pool = DBConnectionPoolFactory.getPool();
        Connection con = pool.getCon();
        try {
            Account account = new Account();
            account.setProjectId(project.getId());
            account.setName(name);
            account.setServer(server);
            account.setProtocol(protocol);
            account.setAccountName(name);
            account.setPassword("secret");
            account.setActive(true);
            API.getServerAPI().getAccountAPI().store(con, account);
            commit(con);
            return API.getServerAPI().getAccountAPI().load(con, account.getId());
        } finally {
            pool.releaseCon(con);
        }
    }

    private static void commit(Connection con) throws Exception {
        if (!con.getAutoCommit()) {
            con.commit();
        }
    }
}
