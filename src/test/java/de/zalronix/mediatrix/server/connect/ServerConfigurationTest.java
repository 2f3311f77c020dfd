/*
 * Round-trips the configuration the administrator keeps through the server API on a live database.
 * Each test stores an object, reads it back, changes it and, for most kinds, deletes it. Each test
 * gets its own pooled connection in connect and returns it in release, so the tests share only the
 * database. Names carry a base-36 nanoTime suffix, so a rerun does not clash with rows left by
 * earlier runs. For accounts and subprojects, deletion is checked through the geloeschtam column,
 * read with the column helper. For filters, keywords, folders, buzzwords and blacklist entries, it
 * is checked by loading or searching again.
 */
package de.zalronix.mediatrix.server.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.zalronix.base.dbpooling.DBConnectionPoolFactory;
import de.zalronix.mediatrix.TestUnit;
import de.zalronix.mediatrix.api.API;
import de.zalronix.mediatrix.api.interfaces.IConnectionPool;
import de.zalronix.mediatrix.data.AbstractKeywordCategory;
import de.zalronix.mediatrix.data.Account;
import de.zalronix.mediatrix.data.BlacklistData;
import de.zalronix.mediatrix.data.Buzzword;
import de.zalronix.mediatrix.data.Filter;
import de.zalronix.mediatrix.data.Folder;
import de.zalronix.mediatrix.data.HTMLTemplate;
import de.zalronix.mediatrix.data.Keyword;
import de.zalronix.mediatrix.data.KeywordCategory;
import de.zalronix.mediatrix.data.Operator;
import de.zalronix.mediatrix.data.Permission;
import de.zalronix.mediatrix.data.Profile;
import de.zalronix.mediatrix.data.Project;
import de.zalronix.mediatrix.data.ServiceCenter;
import de.zalronix.mediatrix.data.Subproject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The configuration the administrator keeps: stored, loaded, changed and deleted through the server API. */
public class ServerConfigurationTest {

    /**
     * JUnit creates a new instance for each test method, so these fields hold one connection per
     * test.
     */
    private IConnectionPool pool;
    private Connection con;

    @BeforeClass
    public static void unit() throws Exception {
        TestUnit.home();
    }

    @Before
    public void connect() throws Exception {
        // Runs before each test, so every test starts with a connection of its own.
        pool = DBConnectionPoolFactory.getPool();
        con = pool.getCon();
    }

    @After
    public void release() {
        // Runs even after a failed assertion, so a failing test does not keep the connection.
        pool.releaseCon(con);
    }

    /**
     * Appends nanoTime in base 36; for example, "j1sub" with a nanoTime of 1,000,000 gives
     * "j1subLFLS" in lower case. A negative nanoTime adds a minus sign.
     */
    private static String unique(String prefix) {
        return prefix + Long.toString(System.nanoTime(), 36);
    }

    /**
     * Runs a query with a single int parameter and returns the first column of the first row as a
     * long. The test fails if no row exists. JDBC's getLong returns 0 for SQL NULL, so an unset
     * geloeschtam fails the callers' greater-than-zero checks.
     */
    private long column(String sql, int id) throws Exception {
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setInt(1, id);
            ResultSet rs = ps.executeQuery();
            assertTrue(rs.next());
            return rs.getLong(1);
        }
    }

    /**
     * Stores a new uniquely named project and asserts that the store succeeded, so the returned
     * project carries its id.
     */
    private Project newProject() throws Exception {
        Project project = new Project();
        project.setName(unique("j1project"));
        assertTrue(((ServerProject) API.getServerAPI().getProjectAPI()).store(con, project));
        return project;
    }

    /**
     * The project must already be stored, because its id becomes the subproject's parent.
     */
    private Subproject newSubproject(Project project) throws Exception {
        Subproject subproject = new Subproject();
        subproject.setName(unique("j1sub"));
        subproject.setProjectId(project.getId());
        assertTrue(((ServerSubproject) API.getServerAPI().getSubprojectAPI()).store(con, subproject));
        return subproject;
    }

    @Test
    public void projectWithAccountIsStoredLoadedChangedAndTheAccountDeleted() throws Exception {
        ServerProject projects = (ServerProject) API.getServerAPI().getProjectAPI();
        Project project = new Project();
        project.setName(unique("j1project"));
        Account account = new Account();
        account.setName("in");
        account.setServer("localhost");
        account.setProtocol("pop3");
        account.setAccountName("j1user");
        account.setPassword("j1secret");
        account.setActive(true);
        project.setAccounts(new ArrayList<Account>(Arrays.asList(account)));
        assertTrue(projects.store(con, project));
        assertTrue(project.getId() > 0);

        Project loaded = projects.load(con, project.getId(), false);
        assertEquals(project.getName(), loaded.getName());
        // Accounts are filled in by a separate call, not by load.
        projects.loadAccounts(con, loaded);
        assertEquals(1, loaded.getAccounts().size());
        assertEquals("j1user", loaded.getAccounts().get(0).getAccountName());
        Account storedAccount = API.getServerAPI().getAccountAPI().load(con, account.getId());
        assertEquals("localhost", storedAccount.getServer());
        // The password reads back exactly as it was given.
        assertEquals("j1secret", storedAccount.getPassword());

        loaded.setName(project.getName() + "x");
        // Storing the project with an empty account list must mark the dropped account as deleted.
        loaded.setAccounts(new ArrayList<Account>());
        assertTrue(projects.store(con, loaded));
        assertEquals(project.getName() + "x", projects.load(con, project.getId(), false).getName());
        // The account row still exists, since column asserts a row, but its geloeschtam is now
        // set.
        assertTrue(column("SELECT geloeschtam FROM konto WHERE id=?", account.getId()) > 0);
    }

    @Test
    public void subprojectIsStoredLoadedChangedAndDeleted() throws Exception {
        Project project = newProject();
        Subproject subproject = newSubproject(project);
        ServerSubproject subprojects = (ServerSubproject) API.getServerAPI().getSubprojectAPI();

        Subproject loaded = subprojects.load(con, subproject.getId(), false);
        assertEquals(subproject.getName(), loaded.getName());
        assertEquals(project.getId(), loaded.getProjectId());

        loaded.setName(subproject.getName() + "x");
        assertTrue(subprojects.store(con, loaded));
        assertEquals(subproject.getName() + "x", subprojects.load(con, subproject.getId(), false).getName());

        // The subproject row remains and only gets a deletion time, which column reads.
        assertTrue(subprojects.deleteSubprojectsWithIds(con, Arrays.asList(subproject.getId())));
        assertTrue(column("SELECT geloeschtam FROM teilprojekt WHERE id=?", subproject.getId()) > 0);
    }

    @Test
    public void operatorKeepsRightsResponsibilitiesAndProfiles() throws Exception {
        Project project = newProject();
        Subproject subproject = newSubproject(project);
        ServerOperator operators = (ServerOperator) API.getServerAPI().getOperatorAPI();

        Profile profile = new Profile();
        profile.setName(unique("j1profile"));
        // A project-administrator right limited to the new project's id.
        profile.addPermission(new Permission("projektadministrator", true, project.getId()));
        profile.addResponsibility(subproject);
        ServerProfile profiles = (ServerProfile) API.getServerAPI().getProfileAPI();
        // The profile row is stored first so that it has an id. Its permissions and
        // responsibilities are then written by separate calls.
        assertTrue(profiles.store(con, profile, false));
        assertTrue(profiles.storePermissions(con, profile));
        assertTrue(profiles.storeResponsibilities(con, profile));
        Profile loadedProfile = profiles.load(con, profile.getId());
        assertEquals(profile.getName(), loadedProfile.getName());
        assertEquals(1, loadedProfile.getPermission().getAllPermissions().size());
        // loadResponsibilitiesShort yields only subproject ids.
        assertEquals(Arrays.asList(subproject.getId()), profiles.loadResponsibilitiesShort(con, profile));

        Operator op = new Operator();
        op.setLogin(unique("j1op"));
        op.setName("J1 Operator");
        op.setActive(true);
        op.addPermission(new Permission("administrator", true, 0));
        op.addResponsibility(subproject);
        // Uses the id set on the profile by its store above.
        op.setProfileIDs(Arrays.asList(profile.getId()));
        // The operator row comes first, for the same reason as the profile. Permissions,
        // responsibilities and profile ids each need their own store call.
        assertTrue(operators.store(con, op));
        assertTrue(operators.storePermission(con, op));
        assertTrue(operators.storeResponsibilities(con, op));
        operators.storeProfileIDs(con, op);

        // The login is unique to this run, so the lookup finds exactly this operator.
        Operator loaded = operators.loadByLoginName(con, op.getLogin());
        assertEquals(op.getId(), loaded.getId());
        // Permissions and then responsibilities are loaded into the object by separate calls.
        // hasPermission is checked with an equal Permission value.
        operators.loadPermissions(con, loaded);
        assertTrue(loaded.hasPermission(new Permission("administrator", true, 0)));
        operators.loadResponsibilities(con, loaded);
        assertEquals(1, loaded.getResponsibilities().size());
        assertEquals(subproject.getId(), loaded.getResponsibilities().get(0).getId());
        // Copied into an ArrayList so the comparison with a List works whatever collection
        // getProfileIDs returns.
        assertEquals(Arrays.asList(profile.getId()), new ArrayList<Integer>(loaded.getProfileIDs()));
        // Stores the loaded profile ids again; the result is not checked.
        operators.storeProfileIDs(con, loaded);

        loaded.setName("J1 Renamed");
        assertTrue(operators.store(con, loaded));
        assertEquals("J1 Renamed", operators.loadByLoginName(con, op.getLogin()).getName());
        // Removes the one responsibility by subproject id. Reloading then has to show an empty
        // list.
        assertTrue(operators.deleteResponsibility(con, loaded, subproject.getId()));
        operators.loadResponsibilities(con, loaded);
        assertTrue(loaded.getResponsibilities().isEmpty());
    }

    @Test
    public void filterIsStoredLoadedChangedAndDeleted() throws Exception {
        Project project = newProject();
        ServerFilter filters = (ServerFilter) API.getServerAPI().getFilterAPI();
        Filter filter = new Filter();
        filter.setName(unique("j1filter"));
        filter.setProjectId(project.getId());
        filter.setSender("spam@example.com");
        assertTrue(filters.store(con, filter));

        Filter loaded = filters.load(con, filter.getId());
        assertEquals(filter.getName(), loaded.getName());
        assertEquals("spam@example.com", loaded.getSender());

        loaded.setSender("ham@example.com");
        assertTrue(filters.store(con, loaded));
        assertEquals("ham@example.com", filters.load(con, filter.getId()).getSender());

        // Unlike accounts and subprojects, a deleted filter can no longer be loaded at all.
        assertTrue(filters.delete(con, loaded));
        assertNull(filters.load(con, filter.getId()));
    }

    @Test
    public void folderTreeIsStoredChangedAndDeleted() throws Exception {
        Subproject subproject = newSubproject(newProject());
        ServerFolder folders = (ServerFolder) API.getServerAPI().getFolderAPI();
        Folder parent = new Folder();
        parent.setName("inbox");
        parent.setSubprojectId(subproject.getId());
        // The parent must be stored first, because its id becomes the child's parentid.
        assertNotNull(folders.store(con, parent));
        Folder child = new Folder();
        child.setName("later");
        child.setParentid(parent.getId());
        child.setSubprojectId(subproject.getId());
        folders.store(con, child);

        assertEquals("later", folders.load(con, child.getId()).getName());
        // The subproject is new, so its only folders are the two made here.
        assertEquals(2, folders.getAllFolderForSubproject(con, subproject.getId()).size());

        child.setName("soon");
        folders.store(con, child);
        assertEquals("soon", folders.load(con, child.getId()).getName());

        assertTrue(folders.delete(con, child.getId()));
        // Deleting the child leaves only the parent.
        assertEquals(1, folders.getAllFolderForSubproject(con, subproject.getId()).size());
    }

    @Test
    public void keywordsAreKeptInCategoriesChangedAndDeleted() throws Exception {
        Project project = newProject();
        ServerKeyword keywords = (ServerKeyword) API.getServerAPI().getKeywordAPI();
        KeywordCategory category = new KeywordCategory();
        category.setName("products");
        category.setProjectId(project.getId());
        // The category is stored first, because its id becomes the keyword's parent.
        assertTrue(keywords.storeKeywordCategory(con, category));
        Keyword keyword = new Keyword();
        keyword.setName("printer");
        keyword.setProjectId(project.getId());
        keyword.setParentId(category.getId());
        assertTrue(keywords.storeKeyword(con, keyword));

        // The project is new, so the tree holds exactly one category, with the keyword as its
        // first child.
        List<AbstractKeywordCategory> tree = keywords.loadList(con, project.getId());
        assertEquals(1, tree.size());
        KeywordCategory root = (KeywordCategory) tree.get(0);
        assertEquals("products", root.getName());
        assertEquals("printer", root.getChildren().get(0).getName());

        keyword.setName("scanner");
        assertTrue(keywords.storeKeyword(con, keyword));
        // Storing the same keyword under a new name keeps its id, and the keyword can be found by
        // name within the project.
        assertEquals(keyword.getId(), keywords.loadKeyword(con, "scanner", project.getId()).getId());

        assertTrue(keywords.deleteKeyword(con, keyword.getId()));
        assertNull(keywords.loadKeyword(con, "scanner", project.getId()));
        // The keyword is deleted before its category; afterwards the project's list is empty.
        assertTrue(keywords.deleteKeywordCategory(con, category.getId()));
        assertTrue(keywords.loadList(con, project.getId()).isEmpty());
    }

    @Test
    public void buzzwordIsStoredLoadedChangedAndDeleted() throws Exception {
        Subproject subproject = newSubproject(newProject());
        ServerBuzzword buzzwords = (ServerBuzzword) API.getServerAPI().getBuzzwordAPI();
        Buzzword buzz = new Buzzword();
        buzz.setWord(unique("j1buzz"));
        buzz.setProjectId(subproject.getProjectId());
        buzz.setSubprojectId(subproject.getId());
        buzz.setColor(3);
        // The returned object replaces the local one, and its id must be positive.
        buzz = buzzwords.store(con, buzz);
        assertTrue(buzz.getId() > 0);

        assertEquals(buzz.getWord(), buzzwords.loadWithID(con, buzz.getId()).getWord());
        buzz.setColor(5);
        // Storing an object that already has an id changes the color of that row, as the reload
        // shows.
        buzzwords.store(con, buzz);
        assertEquals(5, buzzwords.loadWithID(con, buzz.getId()).getColor());
        // A search for the unique word within its subproject finds exactly this entry.
        assertEquals(1, buzzwords.searchBuzzword(con, buzz.getWord(), Arrays.asList(subproject.getId()), true).size());

        buzzwords.delete(con, buzz);
        assertTrue(buzzwords.searchBuzzword(con, buzz.getWord(), Arrays.asList(subproject.getId()), true).isEmpty());
    }

    @Test
    public void blacklistEntryIsStoredFoundChangedAndDeleted() throws Exception {
        ServerBlacklist blacklist = (ServerBlacklist) API.getServerAPI().getBlacklistAPI();
        String address = unique("j1spam") + "@example.com";
        BlacklistData data = new BlacklistData();
        data.setEmail(address);
        // The insert gives data the id that delete uses later.
        blacklist.insertBlacklistData(con, data);

        assertEquals(1, blacklist.searchBlackListData(con, address).size());
        data.setEmail("x" + address);
        // The update keeps the id, so a search for the new address returns the changed row.
        blacklist.updateBlacklistData(con, data);
        assertEquals("x" + address, blacklist.searchBlackListData(con, "x" + address).get(0).getEmail());

        // delete reports true, and the changed address is then no longer found.
        assertTrue(blacklist.delete(con, data.getId()));
        assertTrue(blacklist.searchBlackListData(con, "x" + address).isEmpty());
    }

    @Test
    public void htmlTemplateOfSubprojectIsStoredAndChanged() throws Exception {
        Subproject subproject = newSubproject(newProject());
        ServerHTMLTemplate templates = (ServerHTMLTemplate) API.getServerAPI().getHTMLTemplateAPI();
        HTMLTemplate template = new HTMLTemplate();
        template.setSubprojectId(subproject.getId());
        template.setHTMLCode("<html><body>$TEXT$</body></html>");
        template.setPlainTextTemplate("$TEXT$");
        // One attachment is added, so the loaded template must list exactly one attachment name.
        template.addAttachement("logo.png", "logo.png", new byte[] { 1, 2, 3 });
        assertTrue(templates.store(con, template));

        // The template is looked up by subproject and must be the same row, with the same id.
        HTMLTemplate loaded = templates.loadFromSubproject(con, subproject.getId());
        assertEquals(template.getID(), loaded.getID());
        assertEquals("<html><body>$TEXT$</body></html>", loaded.getHTMLCode());
        assertEquals(1, loaded.getAttachmentNames().size());

        loaded.setHTMLCode("<p>$TEXT$</p>");
        // Storing the loaded template with its id again changes that row, and the later lookup by
        // subproject returns the new code.
        assertTrue(templates.store(con, loaded));
        assertEquals("<p>$TEXT$</p>", templates.loadFromSubproject(con, subproject.getId()).getHTMLCode());
    }

    @Test
    public void workflowsAreStoredAndLoadedPerOperator() throws Exception {
        ServerWorkflow workflows = (ServerWorkflow) API.getServerAPI().getWorkflowAPI();
        // Relies on an operator with the login "admin" already existing in the database.
        int operatorId = API.getServerAPI().getOperatorAPI().loadByLoginName(con, "admin").getId();
        // For example, a nanoTime of 123,456,789 gives 56,789 plus 1,000, which is 57,789. This
        // keeps a rerun unlikely to reuse a stored type.
        int type = (int) (System.nanoTime() % 100000) + 1000;
        // The list's order is type, project name, kind, name, id and operator id. The loaded table
        // returns the project name under "projektname", and the names and ids as lists.
        workflows.storeWorkflow(con, Arrays.<Object> asList(type, "j1project", "letter", "welcome", 42L, operatorId));

        // The workflow is looked up by type and operator id.
        Hashtable<?, ?> loaded = workflows.loadWorkflow(con, Arrays.<Object> asList(type, operatorId));
        assertEquals("j1project", loaded.get("projektname"));
        assertEquals(Arrays.asList("welcome"), loaded.get("names"));
        // The id comes back as a Long, matching the 42L that was stored.
        assertEquals(Arrays.asList(42L), loaded.get("ids"));
    }

    @Test
    public void serviceCenterSettingIsStoredLoadedChangedAndDeleted() throws Exception {
        ServerServiceCenter center = (ServerServiceCenter) API.getServerAPI().getServiceCenterAPI();
        String name = unique("j1setting");
        // Starts from the current settings, so storing writes them back with the new entry added.
        ServiceCenter settings = center.load(con);
        settings.setType(name, "one");
        assertTrue(center.store(con, settings, false));

        ServiceCenter loaded = center.load(con);
        // Attributes are keyed by name, and each value is read through getValue.
        assertEquals("one", loaded.getAttributesContainer().get(name).getValue());
        loaded.setType(name, "two");
        assertTrue(center.store(con, loaded, false));
        loaded = center.load(con);
        assertEquals("two", loaded.getAttributesContainer().get(name).getValue());

        // Deleting the attribute removes its key from later loads.
        assertTrue(center.deleteAttribute(con, loaded, name));
        assertFalse(center.load(con).getAttributesContainer().containsKey(name));
    }
}
