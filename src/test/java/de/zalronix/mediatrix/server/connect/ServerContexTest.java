/*
 * Tests that storeMasters replaces a project's assigned engine masters and that
 * getAssignedContexMasters reads back what was last given. The test uses one pooled connection
 * shared across the class and a project id drawn from nanoTime, in the range 200000001..399999999.
 */
package de.zalronix.mediatrix.server.connect;

import static org.junit.Assert.assertEquals;

import de.zalronix.base.dbpooling.DBConnectionPoolFactory;
import de.zalronix.contex.dbo.adminstration.Contex_subcat;
import de.zalronix.mediatrix.TestUnit;
import de.zalronix.mediatrix.api.API;
import de.zalronix.mediatrix.api.interfaces.IConnectionPool;

import java.sql.Connection;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The engine's masters assigned to a project: the server keeps what it is given. */
public class ServerContexTest {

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

    private static Contex_subcat subcat(long id, long master, String name) {
        Contex_subcat s = new Contex_subcat();
        s.setId(id);
        s.setMaster(master);
        s.setName(name);
        return s;
    }

    @Test
    public void mastersOfAProjectAreReplacedAndReadBack() throws Exception {
        ServerContex contex = (ServerContex) API.getServerAPI().getContexAPI();
        int project = 300000000 + (int) (System.nanoTime() % 100000000);
        // This first assignment must not survive the second call: the read-back below finds two
        // masters, not three.
        contex.storeMasters(con, Arrays.asList(subcat(1, 2, "old")), project);
        // Both masters share master id 100, so only the id and name tell them apart.
        contex.storeMasters(con, Arrays.asList(subcat(11, 100, "mails"), subcat(12, 100, "letters")), project);
        List<Contex_subcat> read = contex.getAssignedContexMasters(con, project);
        assertEquals(2, read.size());
        // No order of the read-back is assumed; the entry with id 11 is picked by id.
        Contex_subcat first = read.get(0).getId() == 11 ? read.get(0) : read.get(1);
        assertEquals(100, first.getMaster());
        assertEquals("mails", first.getName());
    }
}
