/*
 * Builds a model holding one pool entry and a frage row carrying the same id, then checks that
 * delete, undelete and priority change each show up both on the in-memory pool object and in that
 * row. The row is written over TestUnit's JDBC connection, and question() reads single columns
 * back after each controller call, so each assertion depends on the calls before it. A client
 * session is opened by login() before the class and closed by logout() after it.
 */
package de.zalronix.mediatrix.servicecenterpanel.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.zalronix.base.tools.connect.ServerSequencer;
import de.zalronix.contex.dbo.designer.Designer_documentpool;
import de.zalronix.mediatrix.TestUnit;
import de.zalronix.mediatrix.client.connect.ClientServer;
import de.zalronix.mediatrix.servicecenterpanel.model.MediatrixtDesignerPoolModel;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The service centre's document pool from the client: deleting, restoring and re-prioritising a pool document acts on
 * the engine stand-in's pool and, through ClientContexActions over the RPC servlet, on the questions waiting for it.
 */
public class MediatrixDesignerPoolControllerTest {

    @BeforeClass
    public static void login() throws Exception {
        ClientServer.login();
    }

    @AfterClass
    public static void logout() {
        ClientServer.logout();
    }

    @Test
    public void poolActionsReachQuestions() throws Exception {
        // One sequencer id serves as pool id and frage id; the row also stores it as text in
        // email_extra1 and email_extra2.
        long poolId = ServerSequencer.GetId("frage");
        // The cast keeps only the low 32 bits, so this relies on the sequencer value fitting in an
        // int.
        int questionId = (int) poolId;
        // The row starts at prioritaet 1 and geloeschtam 0, so the later checks for a positive
        // time and for 5 only pass once the controller has written them.
        try (Connection con = TestUnit.connect(); PreparedStatement ps = con.prepareStatement(
                "INSERT INTO frage (id, globalerstatus, email_extra1, email_extra2, prioritaet, geloeschtam)"
                        + " VALUES (?, 'manuelle Nachbearbeitung', ?, ?, 1, 0)")) {
            ps.setInt(1, questionId);
            ps.setString(2, Long.toString(poolId));
            ps.setString(3, Long.toString(poolId));
            ps.executeUpdate();
        }
        MediatrixtDesignerPoolModel model = new MediatrixtDesignerPoolModel();
        Designer_documentpool pool = new Designer_documentpool(poolId, null, null, 1);
        // The assertions read this same object, so it must be in the model's pool list before the
        // controller is built on the model.
        model.getPools().add(pool);
        MediatrixDesignerPoolController controller = new MediatrixDesignerPoolController(model);

        controller.deleteDocumentContainer(poolId, System.currentTimeMillis());
        assertTrue(pool.getDeletedTime() > 0);
        assertTrue(question(questionId, "geloeschtam") > 0);

        // Undeleting with 0 must bring both the pool and the row back to exactly 0.
        controller.undeleteFlag(poolId, 0);
        assertEquals(0, pool.getDeletedTime());
        assertEquals(0, question(questionId, "geloeschtam"));

        controller.changePrio(poolId, 5);
        assertEquals(5, pool.getPriority());
        assertEquals(5, question(questionId, "prioritaet"));
    }

    /**
     * The column name is spliced into the SQL text, so only fixed names are passed; a missing row
     * fails the test at rs.next().
     */
    private static long question(int id, String column) throws Exception {
        try (Connection con = TestUnit.connect();
                PreparedStatement ps = con.prepareStatement("SELECT " + column + " FROM frage WHERE id = ?")) {
            ps.setInt(1, id);
            ResultSet rs = ps.executeQuery();
            assertTrue(rs.next());
            return rs.getLong(1);
        }
    }
}
