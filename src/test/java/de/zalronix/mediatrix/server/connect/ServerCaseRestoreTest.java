/*
 * Checks the restore path of store: when a case or an attachment carries an archive id, store
 * writes the row under that id rather than a new one. Both old ids are drawn from the "vorgang"
 * and "attachment" sequences, then both rows are stored on one pooled connection. The rows are
 * committed when autocommit is off and then loaded back by the old ids.
 */
package de.zalronix.mediatrix.server.connect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.zalronix.base.dbpooling.DBConnectionPoolFactory;
import de.zalronix.base.tools.connect.ServerSequencer;
import de.zalronix.mediatrix.TestUnit;
import de.zalronix.mediatrix.api.API;
import de.zalronix.mediatrix.api.interfaces.IConnectionPool;
import de.zalronix.mediatrix.data.Attachment;
import de.zalronix.mediatrix.data.Case;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;

import org.junit.BeforeClass;
import org.junit.Test;

/** Rows brought back from the archive (archive id set) are written again under their old ids. */
public class ServerCaseRestoreTest {

    @BeforeClass
    public static void unit() throws Exception {
        TestUnit.home();
    }

    @Test
    public void restoredCaseAndAttachmentKeepTheirOldIds() throws Exception {
        // The nanoTime title ties the loaded case to this run.
        String title = "restore" + System.nanoTime();
        int oldCaseId = ServerSequencer.GetId("vorgang");
        int oldAttachmentId = ServerSequencer.GetId("attachment");
        byte[] payload = title.getBytes(StandardCharsets.UTF_8);
        IConnectionPool pool = DBConnectionPoolFactory.getPool();
        Connection con = pool.getCon();
        try {
            Case restored = new Case();
            restored.setTitle(title);
            // A nonzero archive id marks the case as restored, and its value is the id the row
            // must receive.
            restored.setArchiveId(oldCaseId);
            assertTrue(API.getServerAPI().getCaseAPI().store(con, restored));

            Attachment att = new Attachment();
            att.setEmailId(ServerSequencer.GetId("email"));
            att.setProjectId(1);
            att.setFilename("restored.txt");
            att.setClientFilename("restored.txt");
            att.setBuffer(payload);
            att.setArchiveId(oldAttachmentId);
            assertTrue(API.getServerAPI().getAttachmentAPI().store(con, att));
            // Commit only when autocommit is off, because JDBC rejects commit in autocommit mode.
            if (!con.getAutoCommit()) {
                con.commit();
            }

            // store placed the row under the archive id.
            assertEquals(oldCaseId, restored.getId());
            // store also resets the archive id to 0 once the row is written.
            assertEquals(0, restored.getArchiveId());
            assertEquals(title, API.getServerAPI().getCaseAPI().load(con, oldCaseId).getTitle());
            assertEquals(oldAttachmentId, att.getId());
            // The attachment's payload comes back unchanged under its old id.
            assertArrayEquals(payload, API.getServerAPI().getAttachmentAPI().load(con, oldAttachmentId).getBuffer());
        } finally {
            pool.releaseCon(con);
        }
    }
}
