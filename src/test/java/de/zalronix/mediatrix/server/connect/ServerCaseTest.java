/*
 * Finds a customer's case by title within a subproject, then renames it. A shared Inbox, built
 * once per class with the name "case", supplies the project and subproject. The test stores a
 * customer and a case, creates a question through the inbox, and sets the question's "vorgangid"
 * to the case id. The case has no subproject of its own, so that question is its only tie to the
 * inbox subproject. A search with subproject -1 must find nothing.
 */
package de.zalronix.mediatrix.server.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.zalronix.base.dbpooling.DBConnectionPoolFactory;
import de.zalronix.mediatrix.TestUnit;
import de.zalronix.mediatrix.api.API;
import de.zalronix.mediatrix.api.interfaces.IConnectionPool;
import de.zalronix.mediatrix.data.Case;
import de.zalronix.mediatrix.data.Customer;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** A customer's case with a question is found by its title in the subproject and renamed. */
public class ServerCaseTest {

    /**
     * Static so that the one-time setup and the test method share the pool and the inbox.
     */
    private static IConnectionPool pool;
    private static Inbox inbox;

    @BeforeClass
    public static void setUp() throws Exception {
        TestUnit.home();
        pool = DBConnectionPoolFactory.getPool();
        Connection con = pool.getCon();
        try {
            // The connection goes back to the pool as soon as the Inbox is built; the test method
            // takes its own.
            inbox = new Inbox(con, "case");
        } finally {
            pool.releaseCon(con);
        }
    }

    @Test
    public void caseIsFoundByTitleAndRenamed() throws Exception {
        Connection con = pool.getCon();
        try {
            ServerCase api = (ServerCase) API.getServerAPI().getCaseAPI();
            Customer customer = new Customer();
            customer.setProjectId(inbox.project.getId());
            customer.setName("Searcher");
            // The nanoTime makes the email unique, so the question is filed for this customer
            // alone.
            customer.setEmail("searcher" + System.nanoTime() + "@example.test");
            assertTrue(API.getServerAPI().getCustomerAPI().store(con, customer, false));
            String title = "Claim " + System.nanoTime();
            Case ccase = new Case();
            ccase.setCustomerId(customer.getId());
            ccase.setTitle(title);
            assertTrue(api.store(con, ccase));
            // Returns the new question's id, which the next line uses to link the question to the
            // case.
            int question = inbox.question(con, customer.getEmail(), "About my claim");
            // Sets the question's "vorgangid" column to the case id.
            assertTrue(API.getServerAPI().getQuestionAPI().updateQuestion(con, question, "vorgangid", ccase.getId()));

            // Arguments are the title, an empty second criterion and a mutable ArrayList built
            // from the immutable singleton list of subproject ids.
            List<Case> found = api.searchCase(con, title, "",
                    new ArrayList<Integer>(Collections.singletonList(inbox.subproject.getId())));
            assertEquals(1, found.size());
            assertEquals(ccase.getId(), found.get(0).getId());
            // -1 matches no subproject, so the same title must give an empty result.
            assertTrue(api.searchCase(con, title, "", new ArrayList<Integer>(Collections.singletonList(-1))).isEmpty());

            // The column to change is named as "titel", and the change is checked by reloading the
            // case.
            assertTrue(api.updateCase(con, ccase.getId(), "titel", title + " (closed)"));
            assertEquals(title + " (closed)", api.load(con, ccase.getId()).getTitle());
        } finally {
            pool.releaseCon(con);
        }
    }
}
