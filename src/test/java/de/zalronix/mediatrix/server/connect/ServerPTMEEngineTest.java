/*
 * Exercises the server's text engine against rows the test writes directly with SQL. A helper
 * inserts a project, subproject, mail and question that share one id. One test links a text object
 * to that mail and another teaches the mail to the engine through a client. Each then queries with
 * a similar and an unrelated text and expects one hit and none. A single pooled connection is held
 * for the whole class and released after the last test.
 */
package de.zalronix.mediatrix.server.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.zalronix.base.dbpooling.DBConnectionPoolFactory;
import de.zalronix.mediatrix.TestUnit;
import de.zalronix.mediatrix.api.API;
import de.zalronix.mediatrix.api.interfaces.IConnectionPool;
import de.zalronix.mediatrix.api.interfaces.textobjects.ITextObject;
import de.zalronix.mediatrix.data.TextObject;
import de.zalronix.mediatrix.modules.ptme.client.PTMEClient;
import de.zalronix.mediatrix.modules.ptme.client.PTMEEMailMatch;
import de.zalronix.mediatrix.modules.ptme.data.ProjectData;
import de.zalronix.mediatrix.modules.ptme.data.TxtIndexEntry;

import java.sql.Connection;
import java.sql.Statement;
import java.util.List;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Text-module suggestions and the in-process text engine: what was learned from a mail is found for a like text. */
public class ServerPTMEEngineTest {

    private static IConnectionPool pool;
    /**
     * Shared by both tests; taken in unit and given back in release.
     */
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

    /** A project and subproject of its own with a question on a mail; returns {subproject, question, email}. */
    private static int[] questionOnMail(String subject, String body) throws Exception {
        // The clock's nanoseconds modulo 100000000 are added to a fixed base, e.g. a remainder of
        // 12345 gives 700012345; that one value is the project, subproject, mail and question id.
        int base = 700000000 + (int) (System.nanoTime() % 100000000);
        // These inserts use a connection of their own from TestUnit, not the class's pooled one.
        try (Connection c = TestUnit.connect(); Statement st = c.createStatement()) {
            st.executeUpdate("INSERT INTO projekt (id, name, excat_type) VALUES (" + base + ", 'j4pro" + base + "', 'NONE')");
            st.executeUpdate("INSERT INTO teilprojekt (id, projektid, name, relevanz, notptme, geloeschtam) VALUES ("
                    + base + ", " + base + ", 'j4sub" + base + "', 30, 0, 0)");
            st.executeUpdate("INSERT INTO email (id, subject, body) VALUES (" + base + ", '" + subject + "', '" + body + "')");
            // The whitekey 'j4' is the same key the learning test passes to PTMEClient.getClient.
            st.executeUpdate("INSERT INTO frage (id, emailid, teilprojektid, whitekey) VALUES (" + base + ", " + base + ", " + base + ", 'j4')");
        }
        return new int[] {base, base, base};
    }

    @Test
    public void textModuleOfAnAnsweredMailIsSuggestedForALikeMail() throws Exception {
        ServerPTMEEngine ptme = (ServerPTMEEngine) API.getServerAPI().getPTMEEngineAPI();
        int[] ids = questionOnMail("Invoice missing", "my invoice for the blue umbrella order never arrived");
        TextObject to = new TextObject();
        to.setShortDescription("j4ptme" + ids[0]);
        to.setLongDescription("We send the invoice again.");
        to.setProjectId(-1);
        to.setStatus(2);
        API.getServerAPI().getTextObjectAPI().store(con, to);

        // The mail (ids[1]) is indexed under the stored text object's id.
        ptme.indexEmailForTextobject(con, new TxtIndexEntry(ids[1], to.getId()));

        // The query is the subproject id, a pipe, then the text; it shares words such as invoice,
        // blue, umbrella and order with the indexed mail.
        List<ITextObject> found = ptme.getTextObjectsForEmail(con,
                ids[0] + "|where is the invoice for my blue umbrella order", 1);
        assertEquals(1, found.size());
        assertEquals(to.getId(), found.get(0).getId());
        assertTrue(ptme.getTextObjectsForEmail(con, ids[0] + "|completely different words here", 1).isEmpty());
    }

    @Test
    public void learnedMailIsRoutedOutForALikeText() throws Exception {
        ServerPTMEEngine ptme = (ServerPTMEEngine) API.getServerAPI().getPTMEEngineAPI();
        int[] ids = questionOnMail("Broken display", "the display of my new phone stays black after the update");
        PTMEClient client = PTMEClient.getClient("j4");
        client.learnEmail(ids[0], ids[0], ids[2], "Broken display", "the display of my new phone stays black after the update");

        // Three pipe-separated fields: a prefix, the subproject id and the text.
        Vector<PTMEEMailMatch> matches = ptme.getRoutOutResult(con, "unit|" + ids[0] + "|my phone display stays black");
        assertEquals(1, matches.size());
        assertEquals(ids[2], matches.get(0).getEmailid());
        assertEquals("Broken display", matches.get(0).getSubject());
        // Categorizing a like text returns the subproject the mail was learned under.
        assertEquals(ids[0], client.categorizeEmail(ids[0], 0, "display black", "phone display stays black after update"));
        assertTrue(ptme.getRoutOutResult(con, "unit|" + ids[0] + "|parcel delivery address").isEmpty());

        // the project's relevance, kept by the engine, is the bar a match must reach
        ProjectData settings = new ProjectData();
        settings.setProjectid(ids[0]);
        settings.setDailyrel(1.01);
        ptme.setDataForProject(settings);
        assertEquals(1.01, ptme.getDataForProject(ids[0]).getDailyrel(), 0.0001);
        // With the bar raised to 1.01 the same query that matched above now returns nothing.
        assertTrue(ptme.getRoutOutResult(con, "unit|" + ids[0] + "|my phone display stays black").isEmpty());
    }
}
