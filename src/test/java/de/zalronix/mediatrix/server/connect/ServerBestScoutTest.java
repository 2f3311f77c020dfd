/*
 * Takes one customer contact from start to end through the best-scout API. A project and
 * subproject are stored, an operator id is made responsible for the subproject by a direct insert,
 * and a customer is stored in the project. The contact is then found by email, started with a
 * contact id, picked up by that operator, and ended with a note. A final query checks the contact
 * row. Every step shares one pooled connection, which is released in the finally block.
 */
package de.zalronix.mediatrix.server.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.zalronix.base.dbpooling.DBConnectionPoolFactory;
import de.zalronix.mediatrix.TestUnit;
import de.zalronix.mediatrix.api.API;
import de.zalronix.mediatrix.api.interfaces.IConnectionPool;
import de.zalronix.mediatrix.data.Customer;
import de.zalronix.mediatrix.data.Project;
import de.zalronix.mediatrix.data.Subproject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.BeforeClass;
import org.junit.Test;

/** A customer contact opened from outside is handed to a responsible operator and closed with a note. */
public class ServerBestScoutTest {

    @BeforeClass
    public static void unit() throws Exception {
        TestUnit.home();
    }

    @Test
    public void contactIsStartedHandledAndEnded() throws Exception {
        IConnectionPool pool = DBConnectionPoolFactory.getPool();
        Connection con = pool.getCon();
        try {
            // The nanoTime suffix makes the project, subproject, customer name and email unique to
            // this run, so the email search can match only this customer.
            String name = "scout" + System.nanoTime();
            Project project = new Project();
            project.setName(name);
            ((ServerProject) API.getServerAPI().getProjectAPI()).store(con, project);
            Subproject subproject = new Subproject();
            subproject.setProjectId(project.getId());
            subproject.setName(name);
            ((ServerSubproject) API.getServerAPI().getSubprojectAPI()).store(con, subproject);
            // a new operator, responsible for the subproject (as the operator editor stores it)
            int operatorId = 1000000 + (int) (System.nanoTime() % 1000000);
            // Gives the operator 100 percent of the new subproject. This row is the only link the
            // test creates between that operator and the customer's project.
            try (PreparedStatement ps = con.prepareStatement("INSERT INTO zustaendigkeit (mitarbeiterid, teilprojektid, prozent) VALUES (?, ?, 100)")) {
                ps.setInt(1, operatorId);
                ps.setInt(2, subproject.getId());
                ps.executeUpdate();
            }
            Customer customer = new Customer();
            customer.setProjectId(project.getId());
            customer.setName(name);
            customer.setEmail(name + "@example.test");
            assertTrue(API.getServerAPI().getCustomerAPI().store(con, customer, false));

            ServerBestScout scout = (ServerBestScout) API.getServerAPI().getBestScoutAPI();
            // The search takes the email and the project id, and the test compares only the
            // returned customer's id.
            assertEquals(customer.getId(), scout.searchCustomer(con, name + "@example.test", project.getId()).getId());
            // The contact id passed here is the value that handlingOfContact must hand back to the
            // responsible operator.
            scout.startOfContact(con, customer, "CID-" + name);
            // The responsible operator receives the pending contact's id.
            assertEquals("CID-" + name, scout.handlingOfContact(con, operatorId));
            // Once the contact is handled, a ping for the same operator returns null.
            assertNull("already handled", scout.ping(con, operatorId));
            // The contact is ended by customer id, with "solved" as its note.
            scout.endOfContact(con, customer.getId(), "solved");

            // The ended contact must carry the project, the operator who handled it, the note and
            // an end date greater than zero.
            try (PreparedStatement ps = con.prepareStatement("SELECT projektid, mitarbeiterid, notiz, enddatum FROM contact WHERE kundeid = ?")) {
                ps.setInt(1, customer.getId());
                ResultSet rs = ps.executeQuery();
                assertTrue(rs.next());
                assertEquals(project.getId(), rs.getInt(1));
                assertEquals(operatorId, rs.getInt(2));
                assertEquals("solved", rs.getString(3));
                assertTrue(rs.getLong(4) > 0);
            }
        } finally {
            pool.releaseCon(con);
        }
    }
}
