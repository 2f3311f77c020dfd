/*
 * Integration tests that run the server's process API against a live database through one pooled
 * connection, taken once in unit() and released in release(). Each test casts the API to
 * ServerContexProcess, writes rows built by process(), and reads them back through the same API.
 * Project and question ids are drawn from System.nanoTime(), so rows left by earlier runs are
 * unlikely to share an id. The tpx test is the exception: it uses the fixed project -1000 and
 * clears it first.
 */
package de.zalronix.mediatrix.server.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.zalronix.base.dbpooling.DBConnectionPoolFactory;
import de.zalronix.contex.interfaces.designer.IFlowEngine;
import de.zalronix.contexdesigner.exflow.engine.FlowEngine;
import de.zalronix.mediatrix.TestUnit;
import de.zalronix.mediatrix.api.API;
import de.zalronix.mediatrix.api.interfaces.IConnectionPool;
import de.zalronix.mediatrix.data.ContexProcess;

import java.io.ByteArrayInputStream;
import java.sql.Connection;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The text-analysis engine's processes of a (sub)project, the TPX process and a question's flow engine, kept by the server. */
public class ServerContexProcessTest {

    /**
     * Shared by every test in the class, so all of them run on the same connection; release()
     * returns it to the pool after the last test.
     */
    private static IConnectionPool pool;
    private static Connection con;

    @BeforeClass
    public static void unit() throws Exception {
        TestUnit.home();
        pool = DBConnectionPoolFactory.getPool();
        con = pool.getCon();
    }

    @AfterClass
    public static void release() {
        pool.releaseCon(con);
    }

    private static ContexProcess process(int projectId, int subprojectId, String name) {
        ContexProcess p = new ContexProcess();
        p.setProjectId(projectId);
        p.setSubprojectId(subprojectId);
        p.setName(name);
        // The XML embeds the name, so a loaded row can be told apart by content; the tpx test
        // compares against exactly this string.
        p.setXML("<flow name=\"" + name + "\"/>");
        // A fixed marker comment on every row this class writes.
        p.setComment("j4");
        return p;
    }

    @Test
    public void processesAreStoredListedLoadedAndDeleted() throws Exception {
        ServerContexProcess api = (ServerContexProcess) API.getServerAPI().getContexProcessAPI();
        // The result is 400000000 plus a remainder in -99999999..99999999, so it fits in an int;
        // for example, a nanoTime ending in 12345678 gives 412345678.
        int project = 400000000 + (int) (System.nanoTime() % 100000000);
        ContexProcess own = api.store(con, process(project, 5, "b own"));
        api.store(con, process(project, 0, "A whole project"));
        api.store(con, process(project, 6, "other subproject"));
        assertTrue(own.getId() > 0);

        // For subproject 5 with flag 1, the list holds that subproject's own process and the
        // project-wide one (subproject 0). The subproject-6 process is excluded, and the
        // project-wide process must come first.
        List<ContexProcess> list = api.getContexProcess(con, project, 5, 1);
        assertEquals(2, list.size());
        assertEquals("A whole project", list.get(0).getName());
        // With flag 0, only the subproject's own process is returned.
        assertEquals(1, api.getContexProcess(con, project, 5, 0).size());
        // subproject 0 is the project itself: its process is listed once, not twice
        assertEquals(1, api.getContexProcess(con, project, 0, 1).size());

        // Store is called again on an object that already carries an id, so the same row is
        // updated rather than a second one added.
        own.setXML("<flow changed/>");
        api.store(con, own);
        assertEquals("<flow changed/>", api.loadContexProzess(con, own.getId()).getXML());
        api.delete(con, own);
        // After delete, loading by the old id returns null rather than throwing.
        assertNull(api.loadContexProzess(con, own.getId()));
    }

    @Test
    public void tpxProcessIsLoaded() throws Exception {
        ServerContexProcess api = (ServerContexProcess) API.getServerAPI().getContexProcessAPI();
        // Deleting first removes a tpx row left by a previous run, so loadTPX finds the one stored
        // on the next line; project -1000 with subproject 0 is where loadTPX looks, per this test.
        api.delete(con, process(-1000, 0, "tpx"));
        api.store(con, process(-1000, 0, "tpx"));
        assertEquals("<flow name=\"tpx\"/>", api.loadTPX(con).getXML());
    }

    @Test
    public void flowEngineOfAQuestionIsSavedLoadedAndDeleted() throws Exception {
        ServerContexProcess api = (ServerContexProcess) API.getServerAPI().getContexProcessAPI();
        int question = 400000000 + (int) (System.nanoTime() % 100000000);
        // The engine carries only a type system, so comparing type systems is enough to show the
        // save/load round trip.
        IFlowEngine engine = new FlowEngine();
        engine.addTypeSystem(new ByteArrayInputStream("<types j4/>".getBytes("UTF-8")));
        assertTrue(api.saveFlowEngine(con, question, engine));
        assertEquals(engine.getTypeSystem(), api.loadFlowEngine(con, question).getTypeSystem());
        assertTrue(api.deleteFlowEngine(con, question));
        // A second delete finds nothing and returns false; the first returned true.
        assertFalse(api.deleteFlowEngine(con, question));
    }
}
