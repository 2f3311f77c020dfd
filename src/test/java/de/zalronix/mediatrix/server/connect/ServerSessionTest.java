package de.zalronix.mediatrix.server.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.zalronix.base.dbpooling.DBConnectionPoolFactory;
import de.zalronix.base.tools.connect.ServerSequencer;
import de.zalronix.base.tools.encoder.Crypter;
import de.zalronix.mediatrix.TestUnit;
import de.zalronix.mediatrix.api.API;
import de.zalronix.mediatrix.api.interfaces.IConnectionPool;
import de.zalronix.mediatrix.data.Operator;
import de.zalronix.mediatrix.server.cachemanager.CacheManager;

import java.security.KeyPairGenerator;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Sessions known only to the database stay valid; dead sessions are closed in one clean-up run. */
public class ServerSessionTest {

    private IConnectionPool pool;
    private Connection con;

    @BeforeClass
    public static void unit() throws Exception {
        TestUnit.home();
    }

    @Before
    public void connect() throws Exception {
        pool = DBConnectionPoolFactory.getPool();
        con = pool.getCon();
    }

    @After
    public void release() {
        pool.releaseCon(con);
    }

    /** As after a restart of the cache or on another server node: the session row is there, the cache entry is not. */
    @Test
    public void openSessionMissingFromTheCacheIsStillValid() throws Exception {
        Operator op = new Operator();
        op.setLogin("sessionlogin" + Long.toString(System.nanoTime(), 36));
        op.setName(op.getLogin());
        op.setActive(true);
        op.setPassword(Crypter.getDigestString("secret"));
        assertTrue(API.getServerAPI().getOperatorAPI().store(con, op));
        KeyPairGenerator generator = KeyPairGenerator.getInstance("DSA");
        generator.initialize(1024);
        assertTrue(API.getServerAPI().getSessionAPI().openSession(con, op, "127.0.0.1", generator.generateKeyPair().getPublic()));

        CacheManager.getCache("sessions").remove(Integer.valueOf(op.getSessionId()));
        assertTrue(API.getServerAPI().getSessionAPI().validateSession(con, "127.0.0.1", op.getSessionId()));
        assertTrue(API.getServerAPI().getSessionAPI().closeSession(con, op));
    }

    /** More dead sessions than one slice holds: all of them are closed by one run. */
    @Test
    public void deadSessionsBeyondOneSliceAreClosedInOneRun() throws Exception {
        List<Integer> ids = new ArrayList<Integer>();
        try (PreparedStatement ps = con.prepareStatement(
                "INSERT INTO sessions (id, sessionid, mitarbeiterid, starttime, endtime, lasthit) VALUES (?, ?, ?, 1, 0, NULL)")) {
            for (int i = 0; i < 300; i++) {
                int id = ServerSequencer.GetId("sessions");
                ids.add(id);
                ps.setInt(1, id);
                ps.setString(2, Integer.toString(id));
                ps.setInt(3, Integer.MAX_VALUE - 1);
                ps.executeUpdate();
            }
        }

        new ServerSession().deadSessionsTimeStamp(con);

        try (PreparedStatement ps = con.prepareStatement("SELECT COUNT(*) FROM sessions WHERE (endtime = 0 OR endtime IS NULL) AND"
                + SqlInBuilder.makeSQLInFromList("id", ids, true))) {
            ResultSet rs = ps.executeQuery();
            assertTrue(rs.next());
            assertEquals(0, rs.getInt(1));
        }
    }
}
