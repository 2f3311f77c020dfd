/*
 * Runs SyncADUsers against an in-memory LDAP directory and a GreenMail SMTP server, both on free
 * local ports. Its configuration file is written into a temp folder. The tool runs on a thread of
 * its own, and the test interrupts that thread once its stack shows projekteSperren. After that
 * the test checks the operators, the project locks and the received mail. Operators active before
 * the run are recorded first and set active again in the finally block.
 */
package de.zalronix.mediatrix.modules.tools.batch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import de.zalronix.base.dbpooling.DBConnectionPoolFactory;
import de.zalronix.mediatrix.TestUnit;
import de.zalronix.mediatrix.api.API;
import de.zalronix.mediatrix.api.interfaces.IConnectionPool;
import de.zalronix.mediatrix.data.Operator;

import java.io.File;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * SyncADUsers creates an operator for a directory user in a profile group (profile from the group name),
 * deactivates operators the directory does not hold, unlocks the projects again and mails the report.
 * Its 60 s wait for the mail threads is cut short by interrupting it.
 */
public class SyncADUsersTest {

    /** The sync deactivates every operator the directory does not hold: a database of its own. */
    @BeforeClass
    public static void unit() throws Exception {
        // A separate database for this class; the @AfterClass method switches back to the shared
        // unit for the tests that follow.
        TestUnit.ownHome();
    }

    @AfterClass
    public static void sharedUnit() throws Exception {
        TestUnit.home();
    }

    @Test
    public void createsOperatorFromGroupAndMailsReport() throws Exception {
        // Unique login per run, so the created operator cannot be confused with one from an
        // earlier run.
        String login = "j7ad" + Long.toString(System.nanoTime(), 36);
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        // This DN and password match the principal in the configuration and the second argument
        // passed to main.
        config.addAdditionalBindCredentials("cn=sync,dc=example,dc=com", "geheim");
        // Port 0 lets the listener pick a free port; the real one goes into baseurl through
        // getListenPort.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
        // Without a schema the server accepts attributes such as userPrincipalName, which the
        // standard LDAP schema does not define.
        config.setSchema(null);
        InMemoryDirectoryServer ldap = new InMemoryDirectoryServer(config);
        ldap.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
        // The memberOf value matches the groupsearch pattern CN=MTX_([^,]+),.* with the group
        // captured as Administratoren. The mail is written in mixed case to show that it is
        // lower-cased later.
        ldap.add("dn: cn=Nina Neu,dc=example,dc=com", "objectClass: person", "cn: Nina Neu", "sn: Neu",
                "userPrincipalName: " + login + "@example.com", "mail: Nina@localhost",
                "memberOf: CN=MTX_Administratoren,OU=Groups,DC=example,DC=com");
        ldap.startListening();
        // Port 0 again; the port actually bound reaches the tool through mail.smtp.port below.
        GreenMail smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        smtp.start();
        File dir = Files.createTempDirectory("ldapaccess").toFile();
        // The tool reads ldapaccess.xml from the folder given as its first argument. The
        // notification settings send the report to the GreenMail server, and the principal's
        // password is passed separately as the second argument.
        Files.write(new File(dir, "ldapaccess.xml").toPath(), ("<ldapaccess><bean>none.NoBean</bean>"
                + "<notification from=\"sync@localhost\" smtpserver=\"127.0.0.1\"><to>admin@localhost</to></notification>"
                + "<baseurl>ldap://127.0.0.1:" + ldap.getListenPort() + "/</baseurl>"
                + "<principal>cn=sync,dc=example,dc=com</principal>"
                + "<groupsearch>CN=MTX_([^,]+),.*</groupsearch><searchbase>dc=example,dc=com</searchbase>"
                + "<searchgroup>(objectClass=person)</searchgroup><cnatt>cn</cnatt><usernameatt>userPrincipalName</usernameatt>"
                + "<mailatt>mail</mailatt><memberatt>memberOf</memberatt><autologin>false</autologin>"
                + "<tech-account-group password=\"start12\">Overflow</tech-account-group></ldapaccess>").getBytes(StandardCharsets.UTF_8));

        // The ids of all operators active before the run, so the finally block can set them active
        // again after the sync has deactivated them.
        List<Integer> active = new ArrayList<Integer>();
        try (Connection con = TestUnit.connect(); Statement st = con.createStatement()) {
            ResultSet rs = st.executeQuery("SELECT id FROM mitarbeiter WHERE aktiv = 1");
            while (rs.next()) {
                active.add(rs.getInt(1));
            }
        }
        // Points the tool's mail sending at GreenMail's port; the property is cleared in finally.
        System.setProperty("mail.smtp.port", Integer.toString(smtp.getSmtp().getPort()));
        try {
            // The folder path ends in a separator, presumably so that the file name can be
            // appended directly, followed by the bind password.
            final String[] args = {dir.getPath() + File.separator, "geheim"};
            // A separate thread lets the test watch the tool's stack and interrupt it.
            Thread run = new Thread(() -> SyncADUsers.main(args));
            run.start();
            boolean interrupted = false;
            // Every 50 ms the loop looks for projekteSperren on the thread's stack and interrupts
            // the thread once. If the probe never sees the method, the loop still ends when the
            // thread does.
            while (run.isAlive()) {
                if (!interrupted) {
                    for (StackTraceElement e : run.getStackTrace()) {
                        if ("projekteSperren".equals(e.getMethodName())) {
                            run.interrupt();
                            interrupted = true;
                        }
                    }
                }
                run.join(50);
            }
            IConnectionPool pool = DBConnectionPoolFactory.getPool();
            Connection con = pool.getCon();
            try {
                Operator created = API.getServerAPI().getOperatorAPI().loadByLoginName(con, login);
                assertNotNull(created);
                // The name comes from cn, and the mail Nina@localhost is stored as nina@localhost.
                assertEquals("Nina Neu", created.getName());
                assertEquals("nina@localhost", created.getEmail());
                assertTrue(created.isActive());
                assertFalse(created.getProfileIDs().isEmpty());
                // admin is not in the directory, so the sync has deactivated it.
                assertFalse(API.getServerAPI().getOperatorAPI().loadByLoginName(con, "admin").isActive());
            } finally {
                pool.releaseCon(con);
            }
            try (Connection con2 = TestUnit.connect(); Statement st = con2.createStatement()) {
                ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM projekt WHERE gesperrtvon = 3");
                rs.next();
                assertEquals(0, rs.getInt(1));
            }
            // Waits up to 5 s for one message; its body must name both the created login and the
            // deactivated admin.
            assertTrue(smtp.waitForIncomingEmail(5000, 1));
            String body = GreenMailUtil.getBody(smtp.getReceivedMessages()[0]);
            assertTrue(body, body.contains(login));
            assertTrue(body.contains("admin"));
        } finally {
            System.clearProperty("mail.smtp.port");
            // Sets every previously active operator active again, even after a failed assertion,
            // so later tests find the operators as before.
            try (Connection con = TestUnit.connect(); Statement st = con.createStatement()) {
                for (Integer id : active) {
                    st.executeUpdate("UPDATE mitarbeiter SET aktiv = 1 WHERE id = " + id);
                }
            }
            smtp.stop();
            // Closes the directory's open connections as well.
            ldap.shutDown(true);
        }
    }
}
