/*
 * Tests the round trip of a document through ServerDocument. storeDocuments acts on each
 * document's mark: a document marked new is written with its content, and one marked delete is
 * removed. Documents are keyed by a type, a parent id (here the Inbox subproject), their path and
 * their version. setUp creates the Inbox once; the test borrows its own connection.
 */
package de.zalronix.mediatrix.server.connect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.zalronix.base.dbpooling.DBConnectionPoolFactory;
import de.zalronix.mediatrix.TestUnit;
import de.zalronix.mediatrix.api.API;
import de.zalronix.mediatrix.api.interfaces.IConnectionPool;
import de.zalronix.mediatrix.api.interfaces.textobjects.ITextDocument;
import de.zalronix.mediatrix.data.Document;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.Collections;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** A document is stored in the database file system, loaded with its content and removed. */
public class ServerDocumentTest {

    private static IConnectionPool pool;
    private static Inbox inbox;

    @BeforeClass
    public static void setUp() throws Exception {
        TestUnit.home();
        pool = DBConnectionPoolFactory.getPool();
        Connection con = pool.getCon();
        try {
            inbox = new Inbox(con, "document");
        } finally {
            pool.releaseCon(con);
        }
    }

    @Test
    public void documentIsStoredLoadedAndRemoved() throws Exception {
        Connection con = pool.getCon();
        try {
            ServerDocument api = (ServerDocument) API.getServerAPI().getDocumentAPI();
            // The type and parent together select the document set; the same pair is passed to
            // every store and load.
            int type = 7;
            int parent = inbox.subproject.getId();
            Document document = new Document();
            document.setPath("letters/offer.txt");
            document.setName("offer.txt");
            document.setVersionNumber(1);
            document.setBuffer("Our offer".getBytes(StandardCharsets.UTF_8));
            // Without this mark, storeDocuments would not treat the document as one to insert.
            document.markNew();
            api.storeDocuments(con, type, parent, Collections.<ITextDocument>singletonList(document));

            // With true, the content comes back too, as the byte comparison below checks; the
            // final 1 matches the stored version number.
            List<ITextDocument> loaded = api.loadDocuments(con, type, parent, true, 1);
            assertEquals(1, loaded.size());
            assertEquals("letters/offer.txt", loaded.get(0).getPath());
            assertArrayEquals("Our offer".getBytes(StandardCharsets.UTF_8), loaded.get(0).getBuffer());

            // The removal needs only the path and version of the stored document, not its name or
            // content.
            Document gone = new Document();
            gone.setPath("letters/offer.txt");
            gone.setVersionNumber(1);
            gone.markDelete();
            api.storeDocuments(con, type, parent, Collections.<ITextDocument>singletonList(gone));
            // The list is empty after deletion, even with the flag false.
            assertTrue(api.loadDocuments(con, type, parent, false, 1).isEmpty());
        } finally {
            pool.releaseCon(con);
        }
    }
}
