/*
 * Runs one appointment through insert, link storage, loading and deletion against the pooled
 * database. A single pooled connection carries every call and goes back to the pool in the finally
 * block, even when an assertion fails. The appointment row is written before its operator and
 * customer links, because those links and every later load use the id that the insert leaves on
 * the object.
 */
package de.zalronix.mediatrix.server.connect;

import static org.junit.Assert.assertEquals;

import de.zalronix.base.dbpooling.DBConnectionPoolFactory;
import de.zalronix.base.tools.connect.ServerSequencer;
import de.zalronix.mediatrix.TestUnit;
import de.zalronix.mediatrix.api.API;
import de.zalronix.mediatrix.api.interfaces.IConnectionPool;
import de.zalronix.mediatrix.api.server.ISAppointment;
import de.zalronix.mediatrix.modules.terminverwaltung.model.MXAppointment;

import java.sql.Connection;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** An appointment with its operators and customers is stored, found by operator and customer, and deleted. */
public class ServerAppointmentTest {

    @BeforeClass
    public static void unit() throws Exception {
        TestUnit.home();
    }

    @Test
    public void appointmentIsStoredFoundAndDeleted() throws Exception {
        IConnectionPool pool = DBConnectionPoolFactory.getPool();
        Connection con = pool.getCon();
        try {
            ISAppointment appointments = API.getServerAPI().getAppointmentAPI();
            // A fresh id from the "kunde" sequence means no earlier appointment can be linked to
            // this customer, so the customer list below can expect exactly one entry; no customer
            // row is written, only the link.
            int customerId = ServerSequencer.GetId("kunde");
            // One hour ahead, in milliseconds, gives a fixed start instant that is compared
            // exactly after loading and that centres the operator search window.
            long start = System.currentTimeMillis() + 3600000L;
            MXAppointment appointment = new MXAppointment();
            appointment.setMitarbeiterId(1);
            appointment.setErstelltAm(new Date());
            appointment.setStart(new Date(start));
            appointment.setDauer(30);
            appointment.setTitel("Visit customer");
            appointment.setText("bring the contract");
            appointment.setMitarbeiterIDs(Arrays.asList(1));
            appointment.setKundenIDs(Arrays.asList(customerId));
            // insertAppointment must come first: it sets the id that storeOperatorIds,
            // storeCustomerIds and every load and delete below depend on.
            appointments.insertAppointment(con, appointment);
            appointments.storeOperatorIds(con, appointment);
            appointments.storeCustomerIds(con, appointment);

            MXAppointment loaded = appointments.loadAppointment(con, appointment.getId());
            assertEquals("Visit customer", loaded.getTitel());
            // Compares raw milliseconds, so the stored start must keep its full precision through
            // the round trip.
            assertEquals(start, loaded.getStart().getTime());
            assertEquals(Arrays.asList(customerId), appointments.loadCustomerIDs(con, appointment.getId()));
            List<MXAppointment> ofCustomer = appointments.loadAppointmentsFromCustomer(con, customerId);
            assertEquals(1, ofCustomer.size());
            int found = 0; // once, though both owned by and linked to the operator
            // The window runs from one second before the start to one second after it, for
            // operator 1; for example, a start of 5,000,000 gives 4,999,000 to 5,001,000. The loop
            // counts only this appointment's id, because other appointments of operator 1 may fall
            // in the same window.
            for (MXAppointment a : appointments.loadAppointmentsFromOperator(con, start - 1000, start + 1000, 1)) {
                found += a.getId() == appointment.getId() ? 1 : 0;
            }
            assertEquals(1, found);

            appointments.delete(con, appointment.getId());
            // An empty result after delete shows that the customer lookup no longer reaches the
            // appointment.
            assertEquals(0, appointments.loadAppointmentsFromCustomer(con, customerId).size());
        } finally {
            pool.releaseCon(con);
        }
    }
}
