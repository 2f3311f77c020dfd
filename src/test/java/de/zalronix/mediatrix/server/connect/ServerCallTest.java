/*
 * Takes one call record through insert, update, listing by customer, single load and delete, all
 * on one pooled connection that is released in the finally block. The cast to ServerCall gives
 * direct access to the implementation's methods.
 */
package de.zalronix.mediatrix.server.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.zalronix.base.dbpooling.DBConnectionPoolFactory;
import de.zalronix.base.tools.connect.ServerSequencer;
import de.zalronix.mediatrix.TestUnit;
import de.zalronix.mediatrix.api.API;
import de.zalronix.mediatrix.api.interfaces.IConnectionPool;
import de.zalronix.mediatrix.data.Call;

import java.sql.Connection;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** A customer's incoming call is recorded, updated, listed for the customer and deleted. */
public class ServerCallTest {

    @BeforeClass
    public static void unit() throws Exception {
        TestUnit.home();
    }

    @Test
    public void callIsRecordedListedAndDeleted() throws Exception {
        IConnectionPool pool = DBConnectionPoolFactory.getPool();
        Connection con = pool.getCon();
        try {
            ServerCall calls = (ServerCall) API.getServerAPI().getCallAPI();
            // A fresh "kunde" sequence id gives a customer with no earlier calls, so the list of
            // one below counts only this call.
            int customerId = ServerSequencer.GetId("kunde");
            Call call = new Call();
            call.setCustomerId(customerId);
            call.setOperatorId(1);
            call.setCustomerPhone("+49 30 1234");
            call.setDate(System.currentTimeMillis());
            call.setDuration(95);
            // insertCall sets the id that updateCall, loadCall and delete use.
            calls.insertCall(con, call);
            // The annotation is set only after the insert, so reading it back shows that
            // updateCall reached the stored row.
            call.setAnnotation("wants a callback");
            calls.updateCall(con, call);

            List<Call> list = calls.loadCallsFromCustomer(con, customerId);
            assertEquals(1, list.size());
            assertEquals("wants a callback", list.get(0).getAnnotation());
            assertEquals("+49 30 1234", calls.loadCall(con, call.getId()).getCustomerPhone());

            // delete reports true, and the customer's list is then empty.
            assertTrue(calls.delete(con, call.getId()));
            assertTrue(calls.loadCallsFromCustomer(con, customerId).isEmpty());
        } finally {
            pool.releaseCon(con);
        }
    }
}
