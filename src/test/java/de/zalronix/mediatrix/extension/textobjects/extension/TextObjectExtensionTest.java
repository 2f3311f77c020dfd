/*
 * Calls TextObjectExtension directly on one pooled connection that the whole class shares. A text
 * object is stored, given a category and loaded back. An integration text is stored, listed,
 * loaded and removed. Category metadata makes a round trip through the category API. Each title
 * gets a System.nanoTime() suffix, so repeated runs against the same database find their own rows.
 */
package de.zalronix.mediatrix.extension.textobjects.extension;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.zalronix.base.dbpooling.DBConnectionPoolFactory;
import de.zalronix.mediatrix.TestUnit;
import de.zalronix.mediatrix.api.API;
import de.zalronix.mediatrix.api.interfaces.IConnectionPool;
import de.zalronix.mediatrix.api.interfaces.textobjects.ITextCategory;
import de.zalronix.mediatrix.api.interfaces.textobjects.ITextObject;
import de.zalronix.mediatrix.data.Category;
import de.zalronix.mediatrix.data.TextObject;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The server side of the text-objects plug-in (tox_), called with the connection as the RPC servlet passes it. */
public class TextObjectExtensionTest {

    /**
     * Shared by all tests: taken in unit() and handed back in release() after the last test.
     */
    private static IConnectionPool pool;
    private static Connection con;
    private static TextObjectExtension tox;

    @BeforeClass
    public static void unit() throws Exception {
        TestUnit.home();
        pool = DBConnectionPoolFactory.getPool();
        con = pool.getCon();
        tox = new TextObjectExtension();
    }

    @AfterClass
    public static void release() {
        pool.releaseCon(con);
    }

    /**
     * Stores a category whose short and long descriptions are both the given name, and returns the
     * id that store assigned.
     */
    private static int category(String name) throws Exception {
        Category k = new Category();
        k.setShortDescription(name);
        k.setLongDescription(name);
        return API.getServerAPI().getCategoryAPI().store(con, k).getId();
    }

    /**
     * Linear search by id; returns false for an empty list.
     */
    private static boolean contains(java.util.List<ITextObject> list, int id) {
        for (ITextObject to : list) {
            if (to.getId() == id) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void textObjectIsStoredWithCategoriesAndLoadedBack() throws Exception {
        String title = "j4tox" + System.nanoTime();
        int cat = category(title);
        TextObject to = new TextObject();
        to.setShortDescription(title);
        to.setLongDescription("persisted " + title);
        to.setStatus(1);
        // storeObjectPers returns the stored object with its new id. Categories are attached only
        // afterwards and written by storeCategorie, which needs that id.
        to = (TextObject) tox.storeObjectPers(to, con);
        assertTrue(to.getId() > 0);
        to.setCategoryIds(new ArrayList<Integer>(Arrays.asList(cat)));
        tox.storeCategorie(to, con);

        // The probe carries only the id, so the description and categories asserted below must
        // come from the load.
        TextObject probe = new TextObject();
        probe.setId(to.getId());
        ITextObject loaded = tox.loadObjectPers(probe, con);
        assertEquals("persisted " + title, loaded.getLongDescription());
        assertEquals(Arrays.asList(cat), loaded.getCategoryIds());
    }

    @Test
    public void integrationTextIsStoredListedAndRemoved() throws Exception {
        String title = "j4is" + System.nanoTime();
        int cat = category(title);
        TextObject to = new TextObject();
        to.setShortDescription(title);
        to.setLongDescription("live text");
        to.setStatus(2);
        to.setValidTo(Long.MAX_VALUE);
        to.setCategoryIds(new ArrayList<Integer>(Arrays.asList(cat)));
        tox.storeIntegration(to, con);
        // storeIntegration sets the id on the object it was given.
        assertTrue(to.getId() > 0);

        assertTrue(contains(tox.loadIS("", con), to.getId()));
        TextObject probe = new TextObject();
        probe.setId(to.getId());
        ITextObject is = tox.loadISText(probe, con);
        // The text was stored with status 2 and reads back with status 4, so the extension changes
        // the status between storing and loading.
        assertEquals(4, is.getStatus());
        assertEquals("live text", is.getLongDescription());
        assertEquals(Arrays.asList(cat), is.getCategoryIds());

        assertEquals(Boolean.TRUE, tox.removeIntegration(to, con));
        // Once removeIntegration has returned TRUE, the same listing must no longer contain the
        // id.
        assertFalse(contains(tox.loadIS("", con), to.getId()));
    }

    /** The category's project, web title and published flag, stored by the category API through the extension, in the category tree. */
    @Test
    public void categoryMetaDataIsStoredAndLoaded() throws Exception {
        Category k = new Category();
        k.setShortDescription("j4meta" + System.nanoTime());
        k.setLongDescription("");
        k.setProjectId(7);
        k.setWebTitle("Web title");
        k.setPublished(true);
        int id = API.getServerAPI().getCategoryAPI().store(con, k).getId();

        // The loop keeps the last category whose id matches; read stays null if none does.
        Category read = null;
        for (ITextCategory c : API.getServerAPI().getCategoryAPI().getCategoryList(con)) {
            read = c.getId() == id ? (Category) c : read;
        }
        assertEquals("Web title", read.getWebTitle());
        assertTrue(read.isPublished());
        assertEquals(7, read.getProjectId());
    }
}
