/*
 * Exercises the task API end to end on one pooled connection. A parent task and a sub-task are
 * stored, and the parent is reloaded. Its closability is checked before and after the sub-task's
 * status changes. It is found both through the operator-and-subproject list and by customer, and
 * deleting it removes the sub-task as well. The child is built from parent.getId() after the
 * parent is stored, so store is expected to set the id on the passed object, and the parent must
 * be stored first.
 */
package de.zalronix.mediatrix.server.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.zalronix.base.dbpooling.DBConnectionPoolFactory;
import de.zalronix.base.tools.connect.ServerSequencer;
import de.zalronix.mediatrix.TestUnit;
import de.zalronix.mediatrix.api.API;
import de.zalronix.mediatrix.api.interfaces.IConnectionPool;
import de.zalronix.mediatrix.data.Task;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** Tasks with sub-tasks: stored, listed for the operator's subprojects and the customer, closed and deleted. */
public class ServerTaskTest {

    @BeforeClass
    public static void unit() throws Exception {
        TestUnit.home();
    }

    /**
     * Builds an unsaved task with creator 1, created now and expiring 86400000 ms (24 h) later;
     * parent 0 is what this test uses for the top-level task, and the child is given customer 0.
     */
    private static Task task(int parent, int subprojectId, int customerId, String title) {
        Task task = new Task();
        task.setParentid(parent);
        task.setSubprojectId(subprojectId);
        task.setCustomerId(customerId);
        task.setCreatedBy(1);
        task.setCreatedAt(System.currentTimeMillis());
        task.setExpirationDate(System.currentTimeMillis() + 86400000L);
        task.setTitle(title);
        task.setBody("body of " + title);
        return task;
    }

    @Test
    public void taskWithSubtaskIsStoredListedAndDeleted() throws Exception {
        IConnectionPool pool = DBConnectionPoolFactory.getPool();
        Connection con = pool.getCon();
        try {
            // Fresh ids from the subproject and customer sequences; no rows are inserted for them,
            // so the task API is only expected to store the numbers.
            int subprojectId = ServerSequencer.GetId("teilprojekt");
            int customerId = ServerSequencer.GetId("kunde");
            Task parent = task(0, subprojectId, customerId, "Call back Müller");
            assertTrue(API.getServerAPI().getTaskAPI().store(con, parent));
            Task child = task(parent.getId(), subprojectId, 0, "Look up contract");
            assertTrue(API.getServerAPI().getTaskAPI().store(con, child));

            Task loaded = API.getServerAPI().getTaskAPI().load(con, parent.getId());
            assertEquals("Call back Müller", loaded.getTitle());
            assertEquals(customerId, loaded.getCustomerId());
            // While the child still has its initial status, canClose on the parent must be false.
            assertFalse("open sub-task", API.getServerAPI().getTaskAPI().canClose(con, parent.getId()));

            // Status 1 on the child, once stored again, is what lets canClose on the parent turn
            // true.
            child.setStatus(1);
            assertTrue(API.getServerAPI().getTaskAPI().store(con, child));
            assertTrue(API.getServerAPI().getTaskAPI().canClose(con, parent.getId()));

            // The getTasks filter is positional: first 1, then a list of subproject ids. Both
            // stored tasks carry this subproject, yet only one is expected in the result.
            List<Object> mine = new ArrayList<Object>(Arrays.asList(1, Arrays.asList(subprojectId)));
            assertEquals(1, API.getServerAPI().getTaskAPI().getTasks(con, mine).size());
            // loadFromCustomer takes a list whose first element is the customer id; the parent is
            // the only task carrying it, since the child was given customer 0.
            List<Object> forCustomer = new ArrayList<Object>(Arrays.asList((Object) customerId));
            assertEquals(parent.getId(), API.getServerAPI().getTaskAPI().loadFromCustomer(con, forCustomer).get(0).getId());

            // Deleting the parent must also remove the child, as the null load of the child's id
            // checks.
            assertTrue(API.getServerAPI().getTaskAPI().delete(con, parent.getId()));
            assertNull(API.getServerAPI().getTaskAPI().load(con, parent.getId()));
            assertNull(API.getServerAPI().getTaskAPI().load(con, child.getId()));
        } finally {
            pool.releaseCon(con);
        }
    }
}
