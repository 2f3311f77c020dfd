/*
 * Exercises ServerAddress through the server API on pooled connections. BeforeClass prepares the
 * shared home and builds an Inbox, which gives the test a new project. The test inserts an
 * address, lists the project's book, updates the entry and reloads it by id, deletes it and checks
 * that the book is empty again. Every borrowed connection is released in finally.
 */
package de.zalronix.mediatrix.server.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.zalronix.base.dbpooling.DBConnectionPoolFactory;
import de.zalronix.mediatrix.TestUnit;
import de.zalronix.mediatrix.api.API;
import de.zalronix.mediatrix.api.interfaces.IConnectionPool;
import de.zalronix.mediatrix.data.Address;

import java.sql.Connection;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** The project's address book: an entry is added, listed, changed and deleted. */
public class ServerAddressTest {

    /**
     * Set once in BeforeClass and shared with the test method.
     */
    private static IConnectionPool pool;
    private static Inbox inbox;

    @BeforeClass
    public static void setUp() throws Exception {
        TestUnit.home();
        pool = DBConnectionPoolFactory.getPool();
        Connection con = pool.getCon();
        try {
            // Inbox adds a nanoTime suffix to the name, so the project is new and its address book
            // starts empty, which the later size check of 1 needs.
            inbox = new Inbox(con, "address");
        } finally {
            pool.releaseCon(con);
        }
    }

    @Test
    public void addressIsAddedListedChangedAndDeleted() throws Exception {
        Connection con = pool.getCon();
        try {
            ServerAddress api = (ServerAddress) API.getServerAPI().getAddressAPI();
            Address address = new Address();
            address.setProjectId(inbox.project.getId());
            address.setName("Baker");
            address.setFirstname("Bob");
            address.setCompany("Bakery");
            address.setEmail("bob@bakery.test");
            // The later update, load and delete all use address.getId(), so they rely on this
            // insert having given the object its id.
            api.insertAddress(con, address);
            List<Address> book = api.loadAddressBook(con, inbox.project.getId());
            assertEquals(1, book.size());
            assertEquals("bob@bakery.test", book.get(0).getEmail());

            address.setEmail("bob@bread.test");
            api.updateAddress(con, address);
            // Reloading by id instead of reading the list confirms that the update reached the
            // stored row.
            assertEquals("bob@bread.test", api.loadAddress(con, address.getId()).getEmail());

            // The empty book afterwards confirms that delete removed the row and did not only
            // return true.
            assertTrue(api.delete(con, address.getId()));
            assertTrue(api.loadAddressBook(con, inbox.project.getId()).isEmpty());
        } finally {
            pool.releaseCon(con);
        }
    }
}
