/*
 * Starts an in-memory LDAP directory with three person entries and seeds one address-book row for
 * a fresh project. It then runs LDAPAdrSync for that project and reads back the project's rows in
 * mail order. The expected rows show four things: mails are stored in lower case, the seeded row
 * is updated rather than duplicated, the new mail is added, and the entry without a mail adds
 * nothing.
 */
package de.zalronix.mediatrix.modules.tools.batch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import de.zalronix.mediatrix.TestUnit;
import de.zalronix.base.tools.connect.ServerSequencer;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * LDAPAdrSync fills a project's address book from the person entries of the directory named in
 * /ldapaddress.xml (src/test/resources: an in-memory directory on port 38389): new mails are added,
 * a known mail gets the directory's names, entries without mail are skipped.
 */
public class LDAPAdrSyncTest {

    @BeforeClass
    public static void unit() throws Exception {
        TestUnit.home();
    }

    @Test
    public void syncsAddressBookFromDirectory() throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        // The port is fixed because the tool takes the directory's address from its configuration
        // file; any other process on this port makes the test fail.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 38389, null));
        InMemoryDirectoryServer ldap = new InMemoryDirectoryServer(config);
        ldap.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
        // The upper-case letters in this mail show that the stored address is lower-cased, as
        // checked for nina.neumann@localhost below.
        ldap.add("dn: cn=Neu,dc=example,dc=com", "objectClass: inetOrgPerson", "cn: Neu", "sn: Neumann",
                "givenName: Nina", "mail: Nina.Neumann@LOCALHOST");
        // Same mail as the seeded row but with other names, so the sync must update that row.
        ldap.add("dn: cn=Alt,dc=example,dc=com", "objectClass: inetOrgPerson", "cn: Alt", "sn: Altmann",
                "givenName: Anton", "mail: anton@localhost");
        ldap.add("dn: cn=Ohne,dc=example,dc=com", "objectClass: inetOrgPerson", "cn: Ohne", "sn: Ohnemail",
                "givenName: Otto");
        // The directory must be listening before main runs.
        ldap.startListening();
        // A fresh project id keeps these rows apart from other address books, so exactly two rows
        // are expected at the end.
        int project = ServerSequencer.GetId("projekt");
        try (Connection con = TestUnit.connect()) {
            // The id is the highest one plus one; on an empty table COALESCE gives 0 + 1 = 1.
            ResultSet rs = con.createStatement().executeQuery("SELECT COALESCE(MAX(id), 0) + 1 FROM adressbuch");
            rs.next();
            PreparedStatement ps = con.prepareStatement(
                    "INSERT INTO adressbuch (id, projektid, firma, vorname, name, email) VALUES (?, ?, '', 'A.', 'Alt', 'anton@localhost')");
            ps.setInt(1, rs.getInt(1));
            ps.setInt(2, project);
            ps.executeUpdate();

            // The project id is the tool's only argument.
            LDAPAdrSync.main(new String[] {Integer.toString(project)});

            ps = con.prepareStatement("SELECT email, vorname, name FROM adressbuch WHERE projektid = ? ORDER BY email");
            ps.setInt(1, project);
            rs = ps.executeQuery();
            assertTrue(rs.next());
            // The seeded row keeps its mail, and its names 'A.' and 'Alt' are replaced by the
            // directory's Anton and Altmann.
            assertEquals("anton@localhost", rs.getString(1));
            assertEquals("Anton", rs.getString(2));
            assertEquals("Altmann", rs.getString(3));
            assertTrue(rs.next());
            assertEquals("nina.neumann@localhost", rs.getString(1));
            assertEquals("Nina", rs.getString(2));
            assertEquals("Neumann", rs.getString(3));
            // No third row: the entry Ohne has no mail and is skipped.
            assertTrue(!rs.next());
        } finally {
            // shutDown(true) also closes open connections; it runs in finally, so the fixed port
            // is free for the next run.
            ldap.shutDown(true);
        }
    }
}
