/*
 * Runs the batch tool's main twice, first to create two numbered operators and then with -delete
 * to remove them. Each time it checks the result through the operator API on a pooled connection.
 */
package de.zalronix.mediatrix.modules.tools.batch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import de.zalronix.base.dbpooling.DBConnectionPoolFactory;
import de.zalronix.base.tools.encoder.Crypter;
import de.zalronix.mediatrix.TestUnit;
import de.zalronix.mediatrix.api.API;
import de.zalronix.mediatrix.api.interfaces.IConnectionPool;
import de.zalronix.mediatrix.data.Operator;

import java.sql.Connection;

import org.junit.BeforeClass;
import org.junit.Test;

/** CreateSerialUser creates numbered operators with the given password, and -delete removes them again. */
public class CreateSerialUserTest {

    @BeforeClass
    public static void unit() throws Exception {
        TestUnit.home();
    }

    /**
     * Borrows a pooled connection and releases it in finally, so a failing lookup does not keep
     * it. The tests expect null for an unknown login.
     */
    private static Operator load(String login) throws Exception {
        IConnectionPool pool = DBConnectionPoolFactory.getPool();
        Connection con = pool.getCon();
        try {
            return API.getServerAPI().getOperatorAPI().loadByLoginName(con, login);
        } finally {
            pool.releaseCon(con);
        }
    }

    @Test
    public void createsAndDeletesNumberedOperators() throws Exception {
        // The base-36 nanoTime suffix keeps the login names unique from run to run.
        String base = "J7Serial" + Long.toString(System.nanoTime(), 36);
        CreateSerialUser.main(new String[] {"-amount", "2", "-basename", base, "-maildomain", "localhost", "-passwd", "geheim1"});
        Operator second = load(base + "2");
        assertNotNull(second);
        // The mail is the login followed by @ and the maildomain argument, here base + "2" +
        // "@localhost".
        assertEquals(base + "2@localhost", second.getEmail());
        // The password is stored as the Crypter digest of the given text, not as the text itself.
        assertEquals(Crypter.getDigestString("geheim1"), second.getPassword());
        // -amount 2 creates no third operator.
        assertNull(load(base + "3"));

        CreateSerialUser.main(new String[] {"-amount", "2", "-basename", base, "-delete"});
        assertNull(load(base + "1"));
        assertNull(load(base + "2"));
    }
}
