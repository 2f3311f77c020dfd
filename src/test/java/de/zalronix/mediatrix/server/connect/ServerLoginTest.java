/*
 * Tests operator login as the client performs it, the session it opens, and the rules around it.
 * newOperator stores an active operator whose password is kept as a digest. loginObject fetches a
 * nonce from the server, derives a secret key from the nonce's psk, the password digest and the
 * uuid, and uses it to encrypt a freshly serialized DSA public key, which it also signs.
 * checkLogin decides whether login is allowed, and getLogin then returns the operator, with a
 * session id only when a session was opened. Other tests cover ping, closing sessions, password
 * change and expiry, lock-out, sessions missing from the cache, and the batch closing of dead
 * sessions.
 */
package de.zalronix.mediatrix.server.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.zalronix.base.dbpooling.DBConnectionPoolFactory;
import de.zalronix.base.tools.connect.ServerSequencer;
import de.zalronix.base.tools.encoder.Crypter;
import de.zalronix.mediatrix.TestUnit;
import de.zalronix.mediatrix.api.API;
import de.zalronix.mediatrix.api.interfaces.IConnectionPool;
import de.zalronix.mediatrix.data.LoginObject;
import de.zalronix.mediatrix.data.LoginPermission;
import de.zalronix.mediatrix.data.Nonce;
import de.zalronix.mediatrix.data.Operator;
import de.zalronix.mediatrix.server.cachemanager.CacheManager;
import de.zalronix.mediatrix.util.security.CipherGenerator;
import de.zalronix.mediatrix.util.security.DigitalSigner;
import de.zalronix.utils.Serializer;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.crypto.SecretKey;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Login as the client performs it, the session kept alive by ping and closed (also one that only the database knows;
 * dead ones in one clean-up run), password change, lock-out.
 */
public class ServerLoginTest {

    /**
     * Unlike the other test classes, the connection is taken per test in connect() and returned in
     * release().
     */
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

    /** A new active operator with the given password, stored through the program. */
    private Operator newOperator(String password) throws Exception {
        Operator op = new Operator();
        // A base-36 nanoTime suffix gives each test a new login name.
        op.setLogin("j1login" + Long.toString(System.nanoTime(), 36));
        op.setName(op.getLogin());
        op.setActive(true);
        // The stored digest must match the one used in loginObject, or the derived key would
        // differ.
        op.setPassword(Crypter.getDigestString(password));
        assertTrue(API.getServerAPI().getOperatorAPI().store(con, op));
        return op;
    }

    /** The LoginObject as MediatrixClientAPI.login builds it. */
    private LoginObject loginObject(String login, String password) throws Exception {
        ServerLogin server = (ServerLogin) API.getServerAPI().getLoginAPI();
        // A new nonce is fetched for every login object; its uuid and psk go both into the
        // LoginObject and into the key derivation.
        Nonce nonce = server.getSecretKey(con);
        LoginObject lo = new LoginObject(nonce.getUuid(), nonce.getPsk());
        lo.setLogin(login);
        lo.setAutoLogin(false);
        lo.setAuthenticationType(LoginObject.AuthentificationType.CRA);
        lo.setClientIpAddress("127.0.0.1");
        // Each login object gets its own 1024-bit DSA key pair.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("DSA");
        generator.initialize(1024);
        KeyPair keys = generator.generateKeyPair();
        byte[] publicKey = Serializer.serializeBinary(keys.getPublic());
        // The key depends on the password digest, so a wrong password encrypts the public key
        // under a different key, which the refusal test relies on.
        SecretKey secret = CipherGenerator.generate(nonce.getPsk(), Crypter.getDigestString(password), nonce.getUuid());
        lo.setEncrytedResult(CipherGenerator.encrypt(secret, publicKey));
        // The signature over the same public-key bytes shows the client holds the matching private
        // key.
        Signature signer = DigitalSigner.getSigner();
        signer.initSign(keys.getPrivate());
        signer.update(publicKey);
        lo.setAnotherSecret(signer.sign());
        return lo;
    }

    private long sessionColumn(String column, String sessionId) throws Exception {
        // The column name is concatenated into the SQL; callers pass only fixed names. The row
        // must exist, or the assertTrue fails.
        try (PreparedStatement ps = con.prepareStatement("SELECT " + column + " FROM sessions WHERE sessionid=?")) {
            ps.setString(1, sessionId);
            ResultSet rs = ps.executeQuery();
            assertTrue(rs.next());
            return rs.getLong(1);
        }
    }

    @Test
    public void loginOpensSessionThatPingKeepsAliveUntilClosed() throws Exception {
        Operator op = newOperator("secret1");
        ServerLogin login = (ServerLogin) API.getServerAPI().getLoginAPI();
        LoginObject lo = loginObject(op.getLogin(), "secret1");

        LoginPermission permission = login.checkLogin(con, lo);
        assertFalse(permission.isLoginDenied());
        // A null password state means no password action is required.
        assertNull(permission.getPwState());

        Operator logged = login.getLogin(con, lo);
        assertNotNull(logged.getSessionId());
        assertEquals(op.getId(), logged.getId());
        String sessionId = logged.getSessionId();
        // An endtime of 0 marks the session as open.
        assertEquals(0, sessionColumn("endtime", sessionId));
        assertTrue(API.getServerAPI().getSessionAPI().validateSession(con, "127.0.0.1", sessionId));

        // A successful ping answers TRUE under the key "Boolean" and records a nonzero lasthit on
        // the session row.
        Hashtable<?, ?> pong = ((ServerPing) API.getServerAPI().getPingAPI()).ping(con, op.getId(), sessionId);
        assertEquals(Boolean.TRUE, pong.get("Boolean"));
        assertTrue(sessionColumn("lasthit", sessionId) > 0);

        // a second login while the session lives opens none
        LoginObject again = loginObject(op.getLogin(), "secret1");
        assertFalse(login.checkLogin(con, again).isLoginDenied());
        // The second login is permitted, but getLogin returns no session id, because the first
        // session is still open.
        assertNull(login.getLogin(con, again).getSessionId());

        assertTrue(API.getServerAPI().getSessionAPI().closeSession(con, logged));
        // Closing stamps an endtime and removes the operator's session from lookup.
        assertTrue(sessionColumn("endtime", sessionId) > 0);
        assertNull(API.getServerAPI().getSessionAPI().getSessionFromOperator(con, op.getId()));
    }

    @Test
    public void wrongPasswordIsRefusedAndLocksTheOperatorOut() throws Exception {
        Operator op = newOperator("right");
        ServerLogin login = (ServerLogin) API.getServerAPI().getLoginAPI();

        LoginPermission refused = login.checkLogin(con, loginObject(op.getLogin(), "wrong"));
        assertTrue(refused.isLoginDenied());
        // One wrong password already locks the operator out, with a denied time of 2.
        assertEquals(2, refused.getDeniedTime());

        // even the right password waits for the lock to run out
        LoginObject right = loginObject(op.getLogin(), "right");
        // The right password is refused until the lock expires.
        assertTrue(login.checkLogin(con, right).isLoginDenied());

        // an unknown login is refused as well
        assertTrue(login.checkLogin(con, loginObject(op.getLogin() + "x", "right")).isLoginDenied());
    }

    @Test
    public void passwordToChangeOpensNoSession() throws Exception {
        Operator op = new Operator();
        op.setLogin("j1login" + Long.toString(System.nanoTime(), 36));
        op.setName(op.getLogin());
        op.setActive(true);
        op.setPassword(Crypter.getDigestString("first"));
        // An expire date of -1 makes checkLogin report CHANGEPW, and getLogin then opens no
        // session.
        op.setPwExpireDate(-1);
        assertTrue(API.getServerAPI().getOperatorAPI().store(con, op));
        ServerLogin login = (ServerLogin) API.getServerAPI().getLoginAPI();

        LoginObject lo = loginObject(op.getLogin(), "first");
        LoginPermission permission = login.checkLogin(con, lo);
        assertFalse(permission.isLoginDenied());
        assertEquals(LoginPermission.PWSTATE.CHANGEPW, permission.getPwState());
        Operator logged = login.getLogin(con, lo);
        assertNull(logged.getSessionId());
    }

    @Test
    public void autologinIsTakenForCheatingAndLocksForever() throws Exception {
        Operator op = newOperator("pw");
        LoginObject lo = loginObject(op.getLogin(), "pw");
        // Autologin combined with a CRA login object is treated as tampering.
        lo.setAutoLogin(true);
        try {
            ((ServerLogin) API.getServerAPI().getLoginAPI()).checkLogin(con, lo);
            fail("autologin accepted");
        } catch (SecurityException expected) {
            assertEquals("If You cheat, I will cheat too!", expected.getMessage());
        }
        // Besides the exception, the operator is deactivated and the loginlog row gets a locktime
        // of -1.
        assertFalse(API.getServerAPI().getOperatorAPI().loadByLoginName(con, op.getLogin()).isActive());
        try (PreparedStatement ps = con.prepareStatement("SELECT locktime FROM loginlog WHERE loginname=?")) {
            ps.setString(1, op.getLogin());
            ResultSet rs = ps.executeQuery();
            assertTrue(rs.next());
            assertEquals(-1, rs.getInt(1));
        }
    }

    @Test
    public void passwordChangeNeedsTheOldPassword() throws Exception {
        Operator op = newOperator("old");
        ServerPassword password = (ServerPassword) API.getServerAPI().getPasswordAPI();
        String oldDigest = Crypter.getDigestString("old");
        String newDigest = Crypter.getDigestString("new");

        // A wrong old digest leaves the password unchanged and returns false.
        assertFalse(password.changePassword(con, op.getLogin(), Crypter.getDigestString("bad"), newDigest, false));
        assertTrue(password.changePassword(con, op.getLogin(), oldDigest, newDigest, false));

        ServerLogin login = (ServerLogin) API.getServerAPI().getLoginAPI();
        // After the change, the new password logs in.
        assertFalse(login.checkLogin(con, loginObject(op.getLogin(), "new")).isLoginDenied());
    }

    /** As after a restart of the cache or on another server node: the session row is there, the cache entry is not. */
    @Test
    public void openSessionMissingFromTheCacheIsStillValid() throws Exception {
        Operator op = newOperator("secret");
        KeyPairGenerator generator = KeyPairGenerator.getInstance("DSA");
        generator.initialize(1024);
        // Opening the session directly fills in the operator's session id, which is used below.
        assertTrue(API.getServerAPI().getSessionAPI().openSession(con, op, "127.0.0.1", generator.generateKeyPair().getPublic()));

        // The sessions cache is keyed by the session id as an Integer; removing the entry leaves
        // only the database row.
        CacheManager.getCache("sessions").remove(Integer.valueOf(op.getSessionId()));
        // Validation still succeeds, because the database row is used when the cache misses.
        assertTrue(API.getServerAPI().getSessionAPI().validateSession(con, "127.0.0.1", op.getSessionId()));
        assertTrue(API.getServerAPI().getSessionAPI().closeSession(con, op));
    }

    /** More dead sessions than one slice holds: all of them are closed by one run. */
    @Test
    public void deadSessionsBeyondOneSliceAreClosedInOneRun() throws Exception {
        List<Integer> ids = new ArrayList<Integer>();
        try (PreparedStatement ps = con.prepareStatement(
                "INSERT INTO sessions (id, sessionid, mitarbeiterid, starttime, endtime, lasthit) VALUES (?, ?, ?, 1, 0, NULL)")) {
            // 300 rows, more than one slice holds.
            for (int i = 0; i < 300; i++) {
                int id = ServerSequencer.GetId("sessions");
                ids.add(id);
                ps.setInt(1, id);
                // The sessionid string is the row's own id, so each is unique.
                ps.setString(2, Integer.toString(id));
                ps.setInt(3, Integer.MAX_VALUE - 1);
                ps.executeUpdate();
            }
        }

        // A single call must close all 300.
        new ServerSession().deadSessionsTimeStamp(con);

        // The count covers only the rows inserted here that are still open, and it must be 0.
        try (PreparedStatement ps = con.prepareStatement("SELECT COUNT(*) FROM sessions WHERE (endtime = 0 OR endtime IS NULL) AND"
                + SqlInBuilder.makeSQLInFromList("id", ids, true))) {
            ResultSet rs = ps.executeQuery();
            assertTrue(rs.next());
            assertEquals(0, rs.getInt(1));
        }
    }
}
