/*
 * Stores a customer in the inbox's project, then takes one note through its whole life: store,
 * list by customer, store again as a change, load, delete and list again. Each step reads what the
 * step before wrote, so the order of the calls matters. The connection is borrowed per test and
 * returned in a finally block.
 */
package de.zalronix.mediatrix.server.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.zalronix.base.dbpooling.DBConnectionPoolFactory;
import de.zalronix.mediatrix.TestUnit;
import de.zalronix.mediatrix.api.API;
import de.zalronix.mediatrix.api.interfaces.IConnectionPool;
import de.zalronix.mediatrix.data.Customer;
import de.zalronix.mediatrix.modules.contact.data.Notice;

import java.sql.Connection;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** A note on a customer is stored, listed with the customer, changed and deleted. */
public class ServerNoticeTest {

    private static IConnectionPool pool;
    private static Inbox inbox;

    @BeforeClass
    public static void setUp() throws Exception {
        TestUnit.home();
        pool = DBConnectionPoolFactory.getPool();
        Connection con = pool.getCon();
        try {
            inbox = new Inbox(con, "notice");
        } finally {
            pool.releaseCon(con);
        }
    }

    @Test
    public void noteIsStoredListedChangedAndDeleted() throws Exception {
        Connection con = pool.getCon();
        try {
            ServerNotice api = (ServerNotice) API.getServerAPI().getNoticeAPI();
            Customer customer = new Customer();
            customer.setProjectId(inbox.project.getId());
            customer.setName("Noted");
            // The nanosecond suffix makes the address different on every run.
            customer.setEmail("noted" + System.nanoTime() + "@example.test");
            assertTrue(API.getServerAPI().getCustomerAPI().store(con, customer, false));

            Notice notice = new Notice();
            notice.setCustomerId(customer.getId());
            notice.setProjectId(inbox.project.getId());
            notice.setSubprojectId(inbox.subproject.getId());
            notice.setAngelegtvon(inbox.operator.getId());
            notice.setTitle("Called");
            notice.setBody("Customer called about the delay.");
            // store hands back the note with its id set; keeping the returned object lets the
            // later store and load use that id.
            notice = api.store(con, notice);
            assertTrue(notice.getId() > 0);

            // The customer is new, so exactly one note is expected.
            List<Notice> notes = api.loadNoticeFromCustomer(con, customer.getId());
            assertEquals(1, notes.size());
            assertEquals("Called", notes.get(0).getTitle());
            assertEquals("Customer called about the delay.", notes.get(0).getBody());

            notice.setTitle("Called twice");
            // With the id set, this store writes the changed title under the same id, which the
            // load below reads back.
            api.store(con, notice);
            assertEquals("Called twice", api.load(con, notice.getId()).getTitle());

            assertTrue(api.delete(con, notice.getId()));
            // After the delete the customer's list is empty again.
            assertTrue(api.loadNoticeFromCustomer(con, customer.getId()).isEmpty());
        } finally {
            pool.releaseCon(con);
        }
    }
}
