/*
 * Calls getProcessing once per routing model in the loop, each time with exactly one question
 * waiting in the inbox's subproject, and expects that question back. Each handed-out question is
 * set to status erledigt before the next model runs, so only the newest question is open. After
 * the loop none is open, and model 0 must then return null.
 */
package de.zalronix.mediatrix.server.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.zalronix.base.dbpooling.DBConnectionPoolFactory;
import de.zalronix.mediatrix.TestUnit;
import de.zalronix.mediatrix.api.API;
import de.zalronix.mediatrix.api.interfaces.IConnectionPool;
import de.zalronix.mediatrix.data.Question;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** The next question for an operator, through each routing model the server registers. */
public class ServerProcessingTest {

    private static IConnectionPool pool;
    private static Inbox inbox;

    @BeforeClass
    public static void setUp() throws Exception {
        TestUnit.home();
        pool = DBConnectionPoolFactory.getPool();
        Connection con = pool.getCon();
        try {
            inbox = new Inbox(con, "routing");
        } finally {
            pool.releaseCon(con);
        }
    }

    /** The client's parameters: subprojects, languages, role, notification (none), document types, routing model. */
    private static List<Object> parameters(int routingModel) {
        // A new list per call; the subproject list holds only the inbox's subproject, so only its
        // questions can be handed out.
        return new ArrayList<Object>(Arrays.asList(Collections.singletonList(inbox.subproject.getId()),
                Collections.<Integer>emptyList(), "", 0, 0, 0L, Collections.<Integer>emptyList(), routingModel));
    }

    @Test
    public void eachRoutingModelHandsOutTheWaitingQuestion() throws Exception {
        Connection con = pool.getCon();
        try {
            ServerProcessing api = (ServerProcessing) API.getServerAPI().getProcessingAPI();
            int operator = inbox.operator.getId();
            // Indexed by routing model: only models 5 and 6 carry a status, the one their question
            // must have to be handed out; model 4 is not in the loop, so its slot is never read.
            String[] validation = {null, null, null, null, null, "klassifikation", "extraktion"};
            for (int model : new int[] {0, 1, 2, 3, 5, 6}) {
                // the validation models hand out documents waiting for manual validation, once the
                // flow engine had its three minutes to save them
                int id = inbox.question(con, "routed@example.test", "routing model " + model,
                        System.currentTimeMillis() - 240000L);
                if (validation[model] != null) {
                    assertTrue(API.getServerAPI().getQuestionAPI().updateQuestion(con, id, "globalerstatus", "manuelle Nachbearbeitung"));
                    assertTrue(API.getServerAPI().getQuestionAPI().updateQuestion(con, id, "status", validation[model]));
                }
                Question next = api.getProcessing(con, operator, parameters(model), false);
                assertNotNull("routing model " + model, next);
                assertEquals("routing model " + model, id, next.getId());
                // Closing the question keeps it from being handed out again to the next model.
                assertTrue(API.getServerAPI().getQuestionAPI().updateQuestion(con, id, "status", "erledigt"));
            }
            assertNull(api.getProcessing(con, operator, parameters(0), false));
        } finally {
            pool.releaseCon(con);
        }
    }
}
