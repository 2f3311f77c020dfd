/*
 * Tests the contact-person link between two customers: joined with setAnsprechpartner, listed from
 * both sides with loadAnsprechpartner, and removed with deleteAnsprechpartner. setUp builds an
 * Inbox under the name "contact" on a borrowed connection and returns the connection at once. The
 * test then takes its own connection, creates both customers in the Inbox project, and releases
 * the connection in finally.
 */
package de.zalronix.mediatrix.server.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.zalronix.base.dbpooling.DBConnectionPoolFactory;
import de.zalronix.mediatrix.TestUnit;
import de.zalronix.mediatrix.api.API;
import de.zalronix.mediatrix.api.interfaces.IConnectionPool;
import de.zalronix.mediatrix.data.Customer;

import java.sql.Connection;
import java.util.Arrays;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/** A customer's contact person is joined, found from both sides and parted again. */
public class ServerCustomerContactTest {

    private static IConnectionPool pool;
    /**
     * Supplies the project that every customer in this class is created in.
     */
    private static Inbox inbox;

    @BeforeClass
    public static void setUp() throws Exception {
        TestUnit.home();
        pool = DBConnectionPoolFactory.getPool();
        Connection con = pool.getCon();
        try {
            inbox = new Inbox(con, "contact");
        } finally {
            pool.releaseCon(con);
        }
    }

    private static Customer customer(Connection con, String name) throws Exception {
        Customer customer = new Customer();
        customer.setProjectId(inbox.project.getId());
        customer.setName(name);
        // The nanoTime part gives each run a new address, so customers from earlier runs do not
        // clash.
        customer.setEmail(name + System.nanoTime() + "@example.test");
        assertTrue(API.getServerAPI().getCustomerAPI().store(con, customer, false));
        return customer;
    }

    @Test
    public void contactIsJoinedFoundFromBothSidesAndParted() throws Exception {
        Connection con = pool.getCon();
        try {
            ServerCustomerContact api = (ServerCustomerContact) API.getServerAPI().getCustomerContactAPI();
            Customer company = customer(con, "Company");
            Customer person = customer(con, "Person");
            // The order matters: the company id comes first and the person id second, and the same
            // vector later parts them.
            Vector<Integer> pair = new Vector<Integer>(Arrays.asList(company.getId(), person.getId()));
            assertTrue(api.setAnsprechpartner(con, pair));

            // With false, the company's contacts are listed; the single entry is the person,
            // loaded as a full Customer with its name.
            Vector<?> contacts = api.loadAnsprechpartner(con, company.getId(), false);
            assertEquals(1, contacts.size());
            assertEquals(person.getId(), ((Customer) contacts.get(0)).getId());
            assertEquals("Person", ((Customer) contacts.get(0)).getName());
            // With true, the lookup goes the other way: the person's entry lists the company it is
            // a contact for.
            Vector<?> of = api.loadAnsprechpartner(con, person.getId(), true);
            assertEquals(1, of.size());
            assertEquals(company.getId(), ((Customer) of.get(0)).getId());

            assertTrue(api.deleteAnsprechpartner(con, pair));
            // After deletion, the company has no contacts left, so the list is empty rather than
            // null.
            assertTrue(api.loadAnsprechpartner(con, company.getId(), false).isEmpty());
        } finally {
            pool.releaseCon(con);
        }
    }
}
