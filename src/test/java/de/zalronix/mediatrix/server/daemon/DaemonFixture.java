/*
 * Builds the rows the daemon tests run on. project, subproject and account store their objects
 * through server classes on a pooled connection, commit when auto-commit is off, and return a
 * fresh load, so callers get what the database holds; account creates a project of its own first.
 * supervisedAnswer instead writes raw rows over a direct TestUnit connection: an operator, the
 * question mail, a customer, a case, the answered question, the answer mail and an answer in
 * status 'ueberwacht'. freePort lets a test bind a mail server, and answerStatus reads the
 * answer's status back afterwards.
 */
package de.zalronix.mediatrix.server.daemon;

import de.zalronix.base.dbpooling.DBConnectionPoolFactory;
import de.zalronix.base.tools.connect.ServerSequencer;
import de.zalronix.mediatrix.TestUnit;
import de.zalronix.mediatrix.api.API;
import de.zalronix.mediatrix.api.interfaces.IConnectionPool;
import de.zalronix.mediatrix.data.Account;
import de.zalronix.mediatrix.data.Project;
import de.zalronix.mediatrix.data.Subproject;
import de.zalronix.mediatrix.server.connect.ServerProject;
import de.zalronix.mediatrix.server.connect.ServerSubproject;

import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

/** Projects, subprojects and accounts of the daemon tests, stored through the server's own classes, and a supervised answer. */
public final class DaemonFixture {

    private DaemonFixture() {
    }

    /**
     * Binding port 0 lets the system choose a free port, which is returned after the socket
     * closes; it is only known to be free at that moment.
     */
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
            // Stored through a new ServerProject, while the reload below goes through the API's
            // project object.
            new ServerProject().store(con, project);
            // Committed so that other connections, such as the direct ones TestUnit opens, see the
            // new row.
            commit(con);
            return API.getServerAPI().getProjectAPI().load(con, project.getId());
        } finally {
            pool.releaseCon(con);
        }
    }

    /**
     * Creates a subproject with the given maximum age; its incoming server is copied from the
     * project, and its outgoing and answer addresses are derived from name.
     */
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
        // The project gets the same name and uses server for mail; the account logs in as name,
        // with password "secret", and is active.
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

    /**
     * A customer's answered question with an answer by an operator, supervised since a minute ago, as raw rows.
     * @return the answer's id
     */
    public static int supervisedAnswer(Subproject subproject, String name) throws Exception {
        // Every id is drawn from its table's sequence before any insert; the two mails take two
        // separate ids from the email sequence.
        int operator = ServerSequencer.GetId("mitarbeiter");
        int question = ServerSequencer.GetId("frage");
        int questionMail = ServerSequencer.GetId("email");
        int answerMail = ServerSequencer.GetId("email");
        int answer = ServerSequencer.GetId("antwort");
        int customer = ServerSequencer.GetId("kunde");
        int ccase = ServerSequencer.GetId("vorgang");
        // A direct connection from TestUnit, so these rows are written outside the pool and closed
        // by try-with-resources.
        try (Connection con = TestUnit.connect()) {
            TestUnit.execute(con, "INSERT INTO mitarbeiter (id, loginname, name, email, aktiv) VALUES (?, ?, ?, ?, 1)", operator, name, name,
                    name + "@operator.example.org");
            TestUnit.execute(con, "INSERT INTO email (id, sender, receiver, subject, body) VALUES (?, ?, ?, 'Parcel', 'Where is it?')",
                    questionMail, name + "@customer.example.org", name + "@example.org");
            TestUnit.execute(con, "INSERT INTO kunde (id, projektid, name, email) VALUES (?, ?, ?, ?)", customer,
                    subproject.getProjectId(), name, name + "@customer.example.org");
            TestUnit.execute(con, "INSERT INTO vorgang (id, kundenid, titel) VALUES (?, ?, 'Parcel')", ccase, customer);
            // The question links the mail, the case and the subproject, with both status columns
            // set to 'beantwortet' and whitekey 'registered'.
            TestUnit.execute(con, "INSERT INTO frage (id, emailid, vorgangid, teilprojektid, status, globalerstatus, whitekey)"
                    + " VALUES (?, ?, ?, ?, 'beantwortet', 'beantwortet', 'registered')", question, questionMail, ccase,
                    subproject.getId());
            // The answer mail's mid column gets the operator id, and the empty strings fill the
            // header columns.
            TestUnit.execute(con, "INSERT INTO email (id, mid, sender, receiver, subject, body, headers, messageid, returnpath, cc, bcc,"
                    + " referenz, contenttype) VALUES (?, ?, ?, ?, ?, ?, '', '', '', '', '', '', 'text/plain')",
                    answerMail, operator, name + "@example.org", name + "@customer.example.org", "Re: Parcel " + name,
                    "It is on its way.");
            // sendtime is now minus 60000 ms, so the answer has already been in status
            // 'ueberwacht' for a minute when a daemon reads it.
            TestUnit.execute(con, "INSERT INTO antwort (id, frageid, emailid, status, sendtime) VALUES (?, ?, ?, 'ueberwacht', ?)", answer,
                    question, answerMail, System.currentTimeMillis() - 60000);
        }
        return answer;
    }

    /** @return the status of the answer */
    public static String answerStatus(int answer) throws Exception {
        // Expects the answer row to exist, as the result of rs.next() is not checked.
        try (Connection con = TestUnit.connect();
                PreparedStatement st = con.prepareStatement("SELECT status FROM antwort WHERE id = ?")) {
            st.setInt(1, answer);
            ResultSet rs = st.executeQuery();
            rs.next();
            return rs.getString(1);
        }
    }

    /**
     * JDBC's commit() throws when auto-commit is on, so it is called only when the connection runs
     * a transaction.
     */
    private static void commit(Connection con) throws Exception {
        if (!con.getAutoCommit()) {
            con.commit();
        }
    }
}
