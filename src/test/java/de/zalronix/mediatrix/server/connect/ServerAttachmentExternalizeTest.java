/*
 * Checks that externalizing an attachment writes its bytes to a file under the folder named by the
 * "extattdir" property, and that load reads them back from that file. The property points at a new
 * temp directory before any API call is made. The attachment is stored, loaded and externalized on
 * one pooled connection, then committed when autocommit is off. A separate connection from
 * TestUnit.connect() then checks the stored filename.
 */
package de.zalronix.mediatrix.server.connect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.zalronix.base.Global;
import de.zalronix.base.dbpooling.DBConnectionPoolFactory;
import de.zalronix.base.tools.connect.ServerSequencer;
import de.zalronix.mediatrix.TestUnit;
import de.zalronix.mediatrix.api.API;
import de.zalronix.mediatrix.api.interfaces.IConnectionPool;
import de.zalronix.mediatrix.api.server.ISAttachment;
import de.zalronix.mediatrix.data.Attachment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.BeforeClass;
import org.junit.Test;

/** An archived attachment is moved into the extattdir folder and read back from there by load. */
public class ServerAttachmentExternalizeTest {

    @BeforeClass
    public static void unit() throws Exception {
        TestUnit.home();
    }

    @Test
    public void externalizedAttachmentIsWrittenToFolderAndLoadedBack() throws Exception {
        File dir = Files.createTempDirectory("extattdir").toFile();
        // Set before the attachment API is used, so the archive path computed below lies inside
        // this run's temp directory.
        Global.putProperty("extattdir", dir.getPath());
        // The nanoTime suffix makes the payload differ on each run, so a matching file cannot be
        // one left behind by an earlier run.
        byte[] payload = ("attachment payload " + System.nanoTime()).getBytes(StandardCharsets.UTF_8);
        ISAttachment attachments = API.getServerAPI().getAttachmentAPI();
        IConnectionPool pool = DBConnectionPoolFactory.getPool();
        Connection con = pool.getCon();
        // Declared outside the try block so that the check after the connection's release can
        // still query by it.
        int id;
        try {
            Attachment att = new Attachment();
            att.setEmailId(ServerSequencer.GetId("email"));
            att.setProjectId(1);
            att.setFilename("report.txt");
            att.setClientFilename("report.txt");
            att.setContentType("text/plain");
            att.setBuffer(payload);
            assertTrue(attachments.store(con, att));
            id = att.getId();

            // externalize receives a freshly loaded copy, not the object that was stored.
            attachments.externalize(con, attachments.load(con, id));
            // JDBC forbids commit on a connection in autocommit mode, so the commit happens only
            // when autocommit is off.
            if (!con.getAutoCommit()) {
                con.commit();
            }

            // The cast reaches getArchivePathForAttachment on the implementation. The first
            // assertion ties the path to the temp directory, and the second compares the file's
            // bytes with the payload.
            File file = new File(((ServerAttachment) attachments).getArchivePathForAttachment(att));
            assertTrue(file.getPath().startsWith(dir.getPath()));
            assertArrayEquals(payload, Files.readAllBytes(file.toPath()));
            assertArrayEquals(payload, attachments.load(con, id).getBuffer());
        } finally {
            pool.releaseCon(con);
        }
        // A separate connection reads the row, which is why the change has to be committed above.
        try (Connection check = TestUnit.connect();
                PreparedStatement st = check.prepareStatement("SELECT filename FROM attachment WHERE id = ?")) {
            st.setInt(1, id);
            ResultSet rs = st.executeQuery();
            rs.next();
            assertTrue(rs.getString(1).startsWith("extern://"));
        }
    }
}
