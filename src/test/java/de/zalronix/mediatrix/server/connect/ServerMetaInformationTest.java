/*
 * Creates a question through a shared inbox and attaches one meta information record to its mail.
 * The record is stored, then read back both by the mail's id and by the record's own id. The inbox
 * is built once for the class on a pooled connection, and the test borrows another connection that
 * it returns in a finally block.
 */
package de.zalronix.mediatrix.server.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.zalronix.base.dbpooling.DBConnectionPoolFactory;
import de.zalronix.mediatrix.TestUnit;
import de.zalronix.mediatrix.api.API;
import de.zalronix.mediatrix.api.interfaces.IConnectionPool;
import de.zalronix.mediatrix.api.factories.MetaInformationFactory;
import de.zalronix.mediatrix.data.Question;
import de.zalronix.mediatrix.data.metainformation.MetaInformationInt;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** Meta information kept with a question's mail is stored with its content and loaded by the mail. */
public class ServerMetaInformationTest {

    private static IConnectionPool pool;
    private static Inbox inbox;

    @BeforeClass
    public static void setUp() throws Exception {
        TestUnit.home();
        pool = DBConnectionPoolFactory.getPool();
        Connection con = pool.getCon();
        try {
            // The connection goes back to the pool in the finally even if building the inbox
            // throws.
            inbox = new Inbox(con, "meta");
        } finally {
            pool.releaseCon(con);
        }
    }

    @Test
    public void metaInformationIsStoredAndLoadedWithItsMail() throws Exception {
        Connection con = pool.getCon();
        try {
            Question question = API.getServerAPI().getQuestionAPI().load(con,
                    inbox.question(con, "meta@example.test", "with meta"), false);
            // The type string passed here is what getType must return after the round trip.
            MetaInformationInt meta = MetaInformationFactory.createMetaInformation("DocumentContainer");
            meta.setEmailId(question.getEmailId());
            meta.setKey("category");
            meta.setValue("invoice");
            meta.setContent(new ArrayList<String>(Arrays.asList("page 1", "page 2")));
            assertTrue(API.getServerAPI().getMetaInformationAPI().store(con, meta));

            // The question is new, so its mail carries exactly this one record; any other record
            // would break the size check.
            List<MetaInformationInt> stored = API.getServerAPI().getMetaInformationAPI().loadByEmailId(con, question.getEmailId());
            assertEquals(1, stored.size());
            assertEquals("DocumentContainer", stored.get(0).getType());
            assertEquals("invoice", stored.get(0).getValue());
            assertEquals(Arrays.asList("page 1", "page 2"), stored.get(0).getContent());
            // store has given meta its id, which this lookup by id relies on.
            assertEquals("category", API.getServerAPI().getMetaInformationAPI().load(con, meta.getId()).getKey());
        } finally {
            pool.releaseCon(con);
        }
    }
}
