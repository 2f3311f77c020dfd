/*
 * Takes a text object through ClientTOPersistence over the RPC servlet, in one test whose steps
 * depend on each other. Class setup logs in and inserts a project row straight into the test
 * database, using an id drawn from ServerSequencer, to own the text. The test creates a category
 * and a text object, then finds the text by id, by name and by category. It locks the text, writes
 * history and log entries, releases it and deletes it. After clearing the client cache, it
 * confirms that the name search no longer returns the text.
 */
package de.zalronix.mediatrix.client.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.zalronix.base.tools.connect.ServerSequencer;
import de.zalronix.mediatrix.TestUnit;
import de.zalronix.mediatrix.api.interfaces.textobjects.ITextCategory;
import de.zalronix.mediatrix.api.interfaces.textobjects.ITextObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The text-object dialog's data access from the client over the RPC servlet: create, find, lock, version, delete. */
public class ClientTOPersistenceTest {

    private static int projectId;

    @BeforeClass
    public static void login() throws Exception {
        ClientServer.login();
        // The id comes from the program's own sequence for the projekt table rather than being
        // chosen here, so the direct INSERT uses an id that the sequence has handed out.
        projectId = ServerSequencer.GetId("projekt");
        try (Connection con = TestUnit.connect();
                PreparedStatement ps = con.prepareStatement("INSERT INTO projekt (id, name, excat_type) VALUES (?, ?, 'NONE')")) {
            ps.setInt(1, projectId);
            ps.setString(2, "toxproject" + projectId);
            ps.executeUpdate();
        }
    }

    @AfterClass
    public static void logout() {
        ClientServer.logout();
    }

    @Test
    public void textObjectLifecycle() {
        ClientTOPersistence persistence = new ClientTOPersistence();
        String name = "toxtext" + System.nanoTime();
        ITextObject text = persistence.getNewTextObject();
        text.setProjectId(projectId);
        text.setShortDescription(name);
        text.setLongDescription("Guten Tag " + name);
        text.setEmailText(true);
        // The largest long leaves the text with no earlier end of validity.
        text.setValidTo(Long.MAX_VALUE);
        ITextCategory category = persistence.getNewCategory();
        category.setShortDescription(name);
        // The category is stored first so that it has an id the text object can refer to.
        persistence.storeCategory(category);
        text.setCategoryIds(new ArrayList<Integer>(Arrays.asList(category.getId())));
        text = persistence.storeTextObject(text);
        assertTrue(text.getId() > 0);
        assertEquals(name, persistence.loadTextObject(text.getId()).getShortDescription());
        // Searches return lists of objects, so names() turns them into short descriptions and the
        // unique test name is looked for among them.
        assertTrue(names(persistence.getAllTextObjects(-1, name)).contains(name));
        // listed with its category: the table shows it and the category tree counts it
        assertEquals(Arrays.asList(category.getId()), persistence.getAllTextObjects(category.getId(), name).get(0).getCategoryIds());

        // The lock must be granted; history and log are then written while it is held, and it is
        // released before the delete.
        assertTrue(persistence.lockTextObject(text));
        persistence.writeHistory(text, 1, System.currentTimeMillis());
        assertEquals(1, persistence.loadHistory(text).size());
        persistence.writeLog(text.getId(), 6);
        assertFalse(persistence.loadLOG(text.getId()).isEmpty());
        persistence.releaseTextObject(text);

        persistence.deleteTextObject(text);
        // Clears the client-side cache so the search that follows cannot answer from results that
        // still hold the deleted text.
        persistence.clearCache();
        assertFalse(names(persistence.getAllTextObjects(-1, name)).contains(name));
    }

    /**
     * Maps the found text objects to their short descriptions, which carry the unique test names.
     */
    private static List<String> names(List<ITextObject> texts) {
        List<String> names = new ArrayList<String>();
        for (ITextObject text : texts) {
            names.add(text.getShortDescription());
        }
        return names;
    }
}
