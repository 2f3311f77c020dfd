/*
 * Tests customers and their cases against a live database. A customer is stored, found again by
 * id, by email address and through a question sent from that address. A case is created for it and
 * joined to a question, and both are then deleted, which marks the rows rather than removing them.
 * A second test merges two customers and checks that the merged one's case, question and notice
 * move to the kept one. setUp creates the shared Inbox project once; each test borrows its own
 * connection and returns it in finally.
 */
package de.zalronix.mediatrix.server.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import de.zalronix.base.dbpooling.DBConnectionPoolFactory;
import de.zalronix.mediatrix.TestUnit;
import de.zalronix.mediatrix.api.API;
import de.zalronix.mediatrix.api.interfaces.IConnectionPool;
import de.zalronix.mediatrix.api.server.ISCustomer;
import de.zalronix.mediatrix.data.Case;
import de.zalronix.mediatrix.data.Customer;
import de.zalronix.mediatrix.data.Question;
import de.zalronix.mediatrix.modules.contact.data.Notice;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** Customers and their cases: stored, found by address, joined to a question, deleted, merged. */
public class ServerCustomerTest {

    private static IConnectionPool pool;
    private static Inbox inbox;

    @BeforeClass
    public static void setUp() throws Exception {
        TestUnit.home();
        pool = DBConnectionPoolFactory.getPool();
        Connection con = pool.getCon();
        try {
            inbox = new Inbox(con, "customer");
        } finally {
            pool.releaseCon(con);
        }
    }

    @Test
    public void customerWithCaseIsStoredFoundJoinedAndDeleted() throws Exception {
        Connection con = pool.getCon();
        try {
            ISCustomer customers = API.getServerAPI().getCustomerAPI();
            String address = "c" + System.nanoTime() + "@example.test";
            Customer customer = new Customer();
            customer.setProjectId(inbox.project.getId());
            customer.setName("Miller");
            customer.setFirstname("Ann");
            customer.setEmail(address);
            assertTrue(customers.store(con, customer, false));
            // Storing assigns the id; a 0 id would mean nothing was written.
            assertTrue(customer.getId() != 0);
            assertEquals("Miller", customers.load(con, customer.getId()).getName());
            // findCustomer2 finds the customer by address within the Inbox project.
            assertEquals(customer.getId(), customers.findCustomer2(con, address, inbox.project.getId()).getId());

            Case ccase = new Case();
            ccase.setCustomerId(customer.getId());
            ccase.setTitle("Order 4711");
            assertTrue(API.getServerAPI().getCaseAPI().store(con, ccase));
            int question = inbox.question(con, address, "Order 4711 is late");
            // Writing the case id into the question's vorgangid column is what joins the question
            // to the case.
            assertTrue(API.getServerAPI().getQuestionAPI().updateQuestion(con, question, "vorgangid", ccase.getId()));

            assertEquals("Order 4711", API.getServerAPI().getCaseAPI().load(con, ccase.getId()).getTitle());
            List<Question> inCase = API.getServerAPI().getCaseAPI().loadQuestion(con, ccase.getId());
            assertEquals(1, inCase.size());
            assertEquals(question, inCase.get(0).getId());
            // The question was created with the customer's address, and findFromQuestion resolves
            // that sender back to the stored customer.
            Customer asker = customers.findFromQuestion(con, question, inbox.project.getId());
            assertNotNull(asker);
            assertEquals(customer.getId(), asker.getId());

            ServerCommon common = (ServerCommon) API.getServerAPI().getCommonAPI();
            // Deleting the case and the customer goes through ServerCommon, not the customer API.
            assertTrue(common.delete(con, ccase));
            assertTrue(common.delete(con, customer));
            // A single SELECT of three scalar subqueries returns one row, whose columns hold the
            // deletion stamps of the case, the customer and the question.
            try (PreparedStatement ps = con.prepareStatement("SELECT (SELECT geloeschtam FROM vorgang WHERE id = ?),"
                    + " (SELECT geloeschtam FROM kunde WHERE id = ?), (SELECT geloeschtam FROM frage WHERE id = ?)")) {
                ps.setInt(1, ccase.getId());
                ps.setInt(2, customer.getId());
                ps.setInt(3, question);
                ResultSet rs = ps.executeQuery();
                rs.next();
                // A nonzero geloeschtam shows each row is still present but stamped as deleted.
                // The question was never deleted directly, so its stamp follows from deleting its
                // case or customer.
                assertTrue(rs.getLong(1) != 0);
                assertTrue(rs.getLong(2) != 0);
                assertTrue(rs.getLong(3) != 0);
            }
        } finally {
            pool.releaseCon(con);
        }
    }

    @Test
    public void mergedCustomerHandsOverCasesQuestionsAndNotes() throws Exception {
        Connection con = pool.getCon();
        try {
            ISCustomer customers = API.getServerAPI().getCustomerAPI();
            // Each call returns {customerId, caseId}, so kept[1] and merged[1] are the two cases.
            int[] kept = customerWithCase(con, "Kept");
            int[] merged = customerWithCase(con, "Merged");
            int question = inbox.question(con, "merged@example.test", "Merge me");
            // The question is joined to the merged customer's case; the merge must move it to the
            // kept case.
            assertTrue(API.getServerAPI().getQuestionAPI().updateQuestion(con, question, "vorgangid", merged[1]));
            Notice notice = new Notice();
            notice.setCustomerId(merged[0]);
            notice.setProjectId(inbox.project.getId());
            notice.setSubprojectId(inbox.subproject.getId());
            notice.setTitle("merged note");
            ((ServerNotice) API.getServerAPI().getNoticeAPI()).store(con, notice);

            // The list holds the kept customer and case first, then the merged customer and case.
            assertTrue(((ServerCustomer) customers).customerMerge(con, Arrays.asList(kept[0], kept[1], merged[0], merged[1])));
            // After the merge, the question points at the kept case.
            assertEquals(kept[1], API.getServerAPI().getQuestionAPI().load(con, question, false).getCaseId());
            // The merged case itself survives and now belongs to the kept customer.
            assertEquals(kept[0], API.getServerAPI().getCaseAPI().load(con, merged[1]).getCustomerId());
            // The notice filed for the merged customer now names the kept customer.
            assertEquals(kept[0], ((ServerNotice) API.getServerAPI().getNoticeAPI()).load(con, notice.getId()).getCustomerId());
        } finally {
            pool.releaseCon(con);
        }
    }

    /** A customer and its default case; returns both ids. */
    private static int[] customerWithCase(Connection con, String name) throws Exception {
        Customer customer = new Customer();
        customer.setProjectId(inbox.project.getId());
        customer.setName(name);
        customer.setEmail(name + System.nanoTime() + "@example.test");
        assertTrue(API.getServerAPI().getCustomerAPI().store(con, customer, false));
        Case ccase = new Case();
        ccase.setCustomerId(customer.getId());
        ccase.setTitle(name);
        assertTrue(API.getServerAPI().getCaseAPI().store(con, ccase));
        // Index 0 is the customer id and index 1 the case id, as the merge test reads them.
        return new int[] {customer.getId(), ccase.getId()};
    }
}
