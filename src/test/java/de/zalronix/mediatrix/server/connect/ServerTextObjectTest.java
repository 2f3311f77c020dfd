/*
 * Tests the category and text-object server APIs against one pooled connection, opened before the
 * class and released after it, so every test shares it. Helpers create categories through the cast
 * ServerCategory and build TextObject values that are valid from a minute ago to an hour ahead.
 * Names carry System.nanoTime() so that searches match only the rows of this run. The tests cover
 * the category tree and wildcard search, the store-release-history cycle of a text object with its
 * searches and deletion, and a history entry written from an imported History.
 */
package de.zalronix.mediatrix.server.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.zalronix.base.dbpooling.DBConnectionPoolFactory;
import de.zalronix.mediatrix.TestUnit;
import de.zalronix.mediatrix.api.API;
import de.zalronix.mediatrix.api.interfaces.IConnectionPool;
import de.zalronix.mediatrix.api.interfaces.textobjects.ITextCategory;
import de.zalronix.mediatrix.api.interfaces.textobjects.ITextHistory;
import de.zalronix.mediatrix.api.interfaces.textobjects.ITextObject;
import de.zalronix.mediatrix.data.Category;
import de.zalronix.mediatrix.data.History;
import de.zalronix.mediatrix.data.TextObject;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Text modules and their categories: stored, released into the history, found and read back. */
public class ServerTextObjectTest {

    /**
     * Static pool and connection are opened in unit() and released in release(), so all tests of
     * this class run on the same connection.
     */
    private static IConnectionPool pool;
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

    /** The object the RPC servlet calls for "Category". */
    private static ServerCategory categories() {
        return (ServerCategory) API.getServerAPI().getCategoryAPI();
    }

    /**
     * Stores a category with the given parent id (0 for the top-level ones here) and returns the
     * object store hands back, whose getId() the tests rely on.
     */
    private static ITextCategory category(String name, int parent) throws Exception {
        Category k = new Category();
        k.setShortDescription(name);
        k.setLongDescription(name + " long");
        k.setParentId(parent);
        return categories().store(con, (ITextCategory) k);
    }

    /**
     * Status 1, project -1 and language -1, valid from 60000 ms ago to 3600000 ms ahead so that it
     * is valid while the test runs, and linked to exactly one category.
     */
    private static TextObject textObject(String title, int categoryId) {
        TextObject to = new TextObject();
        to.setShortDescription(title);
        to.setLongDescription("Dear customer, " + title);
        to.setProjectId(-1);
        to.setStatus(1);
        to.setLanguage(-1);
        to.setValidFrom(System.currentTimeMillis() - 60000);
        to.setValidTo(System.currentTimeMillis() + 3600000);
        to.setCategoryIds(new ArrayList<Integer>(Arrays.asList(categoryId)));
        return to;
    }

    @Test
    public void categoryTreeIsStoredAndSearched() throws Exception {
        // The nanosecond suffix keeps the name unique, so the child count and the search see only
        // this test's categories.
        String name = "j4cat" + System.nanoTime();
        ITextCategory top = category(name, 0);
        ITextCategory child = category(name + "child", top.getId());
        assertTrue(top.getId() > 0);

        List<ITextCategory> children = categories().loadChildren(con, top.getId());
        assertEquals(1, children.size());
        assertEquals(name + "child", children.get(0).getShortDescription());

        // The search list holds one pattern with a trailing asterisk; it must match the child and
        // not the top category, whose name lacks the "child" suffix.
        List<ITextCategory> found = categories().searchCategory(con,
                new ArrayList<Object>(Arrays.asList(name + "ch*")));
        assertEquals(1, found.size());
        assertEquals(child.getId(), found.get(0).getId());

        // After its only child is deleted, the top category's child list must be empty.
        categories().delete(con, child);
        assertTrue(categories().loadChildren(con, top.getId()).isEmpty());
    }

    @Test
    public void textObjectIsStoredReleasedAndFoundWithItsHistory() throws Exception {
        ServerTextObject api = (ServerTextObject) API.getServerAPI().getTextObjectAPI();
        String title = "j4to" + System.nanoTime();
        ITextCategory cat = category(title + "cat", 0);
        TextObject to = textObject(title, cat.getId());
        api.store(con, to);
        assertTrue(to.getId() > 0);

        // loadDirty reads the stored, unreleased state; the category ids are read through
        // loadCategory rather than straight from the loaded object.
        ITextObject dirty = api.loadDirty(con, to.getId());
        assertEquals(title, dirty.getShortDescription());
        assertEquals("Dear customer, " + title, dirty.getLongDescription());
        assertEquals(Arrays.asList(cat.getId()), api.loadCategory(con, dirty).getCategoryIds());
        assertEquals(1, categories().loadForTextObject(con, to.getId()).size());

        // release: the links move to the released status, the first version goes into the history
        // and is what load() and the search see
        ITextObject released = api.loadDirty(con, to.getId());
        released.setCategoryIds(to.getCategoryIds());
        released.setPreviousState(1);
        released.setStatus(2);
        api.store(con, released);
        // A null History means the history version is taken from the released object itself; the
        // category links must still read back unchanged afterwards.
        assertTrue(api.writeHistory(con, released, null, 1, 0, System.currentTimeMillis()));
        assertEquals(Arrays.asList(cat.getId()), api.loadCategory(con, api.loadDirty(con, to.getId())).getCategoryIds());
        // Changing the text and validFrom before the second writeHistory gives a second version;
        // the history then has 2 entries, getMaxHistory returns 2, and load() returns this newer
        // text.
        released.setLongDescription("second text " + title);
        released.setValidFrom(System.currentTimeMillis() - 1000);
        assertTrue(api.writeHistory(con, released, null, 1, 0, System.currentTimeMillis()));

        List<ITextHistory> history = api.loadHistory(con, to);
        assertEquals(2, history.size());
        assertEquals(2, api.getMaxHistory(con, to));

        ITextObject loaded = api.load(con, to.getId());
        assertEquals("second text " + title, loaded.getLongDescription());

        // Queried with -2 and the category id, then with category 0 and the flag false; both find
        // only this object through its unique title.
        List<ITextObject> hits = api.getTextObjectHistories(con, -2, cat.getId(), title, true);
        assertEquals(1, hits.size());
        assertEquals(to.getId(), hits.get(0).getId());
        assertEquals(1, api.getTextObjectHistories(con, -2, 0, title, false).size());

        // getTextObjects takes a positional list: category id, title, TRUE, -2, -1, FALSE. After
        // delete, the same search must come back empty.
        List<Object> search = new ArrayList<Object>(Arrays.asList(cat.getId(), title, Boolean.TRUE, -2, -1, Boolean.FALSE));
        assertEquals(1, api.getTextObjects(con, search).size());

        api.delete(con, to);
        assertTrue(api.getTextObjects(con, search).isEmpty());
    }

    @Test
    public void importedHistoryKeepsItsOwnValues() throws Exception {
        ServerTextObject api = (ServerTextObject) API.getServerAPI().getTextObjectAPI();
        String title = "j4imp" + System.nanoTime();
        TextObject to = textObject(title, category(title + "cat", 0).getId());
        api.store(con, to);
        // The imported History brings version 7, its own title and self-service short term, and
        // the object's validity; the stored history must keep these values, not values taken from
        // the text object.
        History imported = new History();
        imported.setVersion(7);
        imported.setTitle("title " + title);
        imported.setSelfServiceShortTerm("service " + title);
        imported.setValidFrom(to.getValidFrom());
        imported.setValidTo(to.getValidTo());
        assertTrue(api.writeHistory(con, api.loadDirty(con, to.getId()), imported, 1, 0, System.currentTimeMillis()));

        ITextHistory stored = api.loadHistory(con, to).get(0);
        assertEquals("title " + title, stored.getTitle());
        assertEquals("service " + title, stored.getSelfServiceShortTerm());
    }
}
