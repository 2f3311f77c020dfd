/*
 * Tests the phone contact client calls against the running server. A project, a subproject and a
 * responsibility of operator 1 for that subproject are inserted by SQL once for the class. The
 * configuration test stores flags and a form id through the client API and reads them back. The
 * search tests store customers and a case, then look them up through the phone contact API. The
 * last test checks that a deleted case is not served from the client's cache. Every test shares
 * the static project and the login made in the class setup, so that setup must run first.
 */
package de.zalronix.mediatrix.modules.cti.extension;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.zalronix.base.tools.connect.ServerSequencer;
import de.zalronix.mediatrix.TestUnit;
import de.zalronix.mediatrix.api.API;
import de.zalronix.mediatrix.api.interfaces.textobjects.ITextObjectInfo;
import de.zalronix.mediatrix.client.connect.ClientServer;
import de.zalronix.mediatrix.data.Case;
import de.zalronix.mediatrix.data.Customer;
import de.zalronix.mediatrix.data.ProjectInfo;
import de.zalronix.mediatrix.modules.cti.PhoneContactConfig;
import de.zalronix.mediatrix.modules.cti.api.client.interfaces.IClientPhoneContact;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Phone contact (tko_) from the client over the RPC servlet, as the answer-call dialog and the config page call it. */
public class PhoneContactClientExtensionTest {

    /**
     * Shared by every test; its id comes from the sequencer, and the name stored in the database
     * appends that id.
     */
    private static ProjectInfo project;

    @BeforeClass
    public static void login() throws Exception {
        // This login stays open for all tests and is closed in logout after the class.
        ClientServer.login();
        project = new ProjectInfo("tkoproject");
        // The id is drawn from the projekt sequence before the row is inserted, so the database
        // row and the shared ProjectInfo carry the same id.
        project.setId(ServerSequencer.GetId("projekt"));
        try (Connection con = TestUnit.connect();
                PreparedStatement ps = con.prepareStatement("INSERT INTO projekt (id, name, excat_type) VALUES (?, ?, 'NONE')")) {
            ps.setInt(1, project.getId());
            // Appending the id makes the stored name differ from run to run.
            ps.setString(2, "tkoproject" + project.getId());
            ps.executeUpdate();
        }
        // the e-mail search finds the customers of the projects the operator is responsible in
        int subprojectId = ServerSequencer.GetId("teilprojekt");
        try (Connection con = TestUnit.connect();
                PreparedStatement sp = con.prepareStatement("INSERT INTO teilprojekt (id, projektid, name) VALUES (?, ?, ?)");
                PreparedStatement op = con.prepareStatement(
                        "INSERT INTO zustaendigkeit (mitarbeiterid, teilprojektid, prozent) VALUES (1, ?, 100)")) {
            // The subproject references the project inserted above, so the project row must exist
            // first.
            sp.setInt(1, subprojectId);
            sp.setInt(2, project.getId());
            sp.setString(3, "tkosubproject" + subprojectId);
            sp.executeUpdate();
            // The responsibility row references the subproject just inserted, so the two
            // statements run in this order.
            op.setInt(1, subprojectId);
            op.executeUpdate();
        }
    }

    @AfterClass
    public static void logout() {
        ClientServer.logout();
    }

    /** The project's configuration: defaults at first, then stored flags and form ids read back; forms listed. */
    @Test
    public void configuration() throws Exception {
        PhoneContactClientExtension extension = new PhoneContactClientExtension();
        // Before any config is stored the project gets defaults: erledigen on and forceKeyword
        // off.
        PhoneContactConfig config = extension.getConfig(project);
        assertEquals(project.getId(), config.getProjektid());
        assertTrue(config.isErledigen());
        assertFalse(config.isForceKeyword());

        config.setForceKeyword(true);
        config.setAcceptdn("0815");
        // The changed flag and accept number are stored here and read back below through
        // getConfig.
        PhoneContactClientExtension.getClientAPI().storePhoneContactConfig(config);
        int textId = ServerSequencer.GetId("textbaustein");
        try (Connection con = TestUnit.connect(); PreparedStatement ps = con.prepareStatement(
                "INSERT INTO textbaustein (id, kurz_bez, projektid) VALUES (?, ?, ?)")) {
            ps.setInt(1, textId);
            ps.setString(2, "tkoform" + textId);
            ps.setInt(3, project.getId());
            ps.executeUpdate();
        }
        // storeTextIds takes a map from project id to a set of text ids; here the project maps to
        // a set of one.
        Map<Integer, Set<Integer>> ids = new HashMap<Integer, Set<Integer>>();
        ids.put(project.getId(), new HashSet<Integer>(Collections.singleton(textId)));
        PhoneContactClientExtension.getClientAPI().storeTextIds(ids);

        // The config is read again from the client API, so the checks see the stored values and
        // not the object changed above.
        config = PhoneContactClientExtension.getClientAPI().getConfig(project);
        assertTrue(config.isForceKeyword());
        assertEquals("0815", config.getAcceptdn());
        assertEquals(Collections.singleton(textId), extension.getTextIds(project.getId()));
        // Only the text module inserted above belongs to this project, so one form with its short
        // description is expected.
        List<ITextObjectInfo> forms = PhoneContactClientExtension.getClientAPI().getFormsInfo(project);
        assertEquals(1, forms.size());
        assertEquals("tkoform" + textId, forms.get(0).getShortDescription());
    }

    /** A customer created by the client is found by phone, e-mail, external id, company and position. */
    @Test
    public void findCustomer() throws Exception {
        // The nanoTime tag makes every search key unique, so each lookup must find exactly this
        // customer.
        String tag = "tko" + System.nanoTime();
        Customer customer = new Customer();
        customer.setProjectId(project.getId());
        customer.setName(tag);
        customer.setMobile("0170" + tag);
        customer.setEmail(tag + "@example.org");
        customer.setExternalId("ext" + tag);
        customer.setCompanyName("company" + tag);
        customer.setPosition("position" + tag);
        assertTrue(API.getClientAPI().getCustomerAPI().store(customer));

        IClientPhoneContact phone = PhoneContactClientExtension.getClientAPI();
        PhoneContactClientExtension extension = new PhoneContactClientExtension();
        // Each lookup is limited to the shared project and must return exactly one customer, as
        // assertFound checks.
        assertFound(tag, phone.loadCustomerFromPhone(project, "0170" + tag));
        assertFound(tag, phone.loadCustomerFromEmail(project, tag + "@example.org"));
        assertFound(tag, phone.loadCustomerFromExtId(project, "ext" + tag));
        assertFound(tag, phone.loadCustomerFromCompany(project, "company" + tag));
        assertFound(tag, phone.loadCustomerFromPosition(project, "position" + tag));
        // The extension's own lookup by position must give the same single customer as the API
        // call.
        assertFound(tag, extension.loadCustomerFromPosition(project, "position" + tag));
    }

    /** A case of a call is found with its customer by the case id, and deleted again. */
    @Test
    public void callCase() throws Exception {
        String tag = "tkocase" + System.nanoTime();
        Customer customer = new Customer();
        customer.setProjectId(project.getId());
        customer.setName(tag);
        customer.setExternalId(tag);
        assertTrue(API.getClientAPI().getCustomerAPI().store(customer));
        // The external id alone finds the customer before any case exists.
        assertEquals(customer.getId(), PhoneContactClientExtension.getClientAPI().loadCustomerFromExtId(project, tag).get(0).getId());

        Case vorgang = new Case();
        vorgang.setTitle(tag);
        vorgang.setCustomerId(customer.getId());
        assertTrue(API.getClientAPI().getCaseAPI().store(vorgang));
        int caseId = vorgang.getId();
        // The store sets the id; a positive value shows the case was written.
        assertTrue(caseId > 0);
        assertEquals(customer.getId(), PhoneContactClientExtension.getClientAPI().loadCustomerFromCase(project, caseId).getId());
        assertTrue(PhoneContactClientExtension.getClientAPI().deleteCallCase(caseId));
        try (Connection con = TestUnit.connect();
                PreparedStatement ps = con.prepareStatement("SELECT geloeschtam FROM vorgang WHERE id = ?")) {
            ps.setInt(1, caseId);
            ResultSet rs = ps.executeQuery();
            // The case counts as deleted when its row is gone or its geloeschtam value is above
            // zero, so either form of deletion passes.
            assertTrue(!rs.next() || rs.getLong(1) > 0);
        }
    }

    /** A case deleted through the client API is no longer served from the client's case cache. */
    @Test
    public void deletedCaseNotFromCache() throws Exception {
        Case vorgang = new Case();
        vorgang.setTitle("tkodeleted" + System.nanoTime());
        assertTrue(API.getClientAPI().getCaseAPI().store(vorgang));
        // The case is put into the cache here, so the load below would find it there if the delete
        // did not remove it.
        API.getClientAPI().getCaseAPI().putCaseToCache(vorgang);
        assertTrue(API.getClientAPI().getCaseAPI().delete(vorgang));
        Case loaded = API.getClientAPI().getCaseAPI().load(vorgang.getId());
        // Either no case or a case with a deletion time passes.
        assertTrue(loaded == null || loaded.getDeletedAt() > 0);
    }

    /**
     * Both no match and a second match fail the test.
     */
    private static void assertFound(String name, List<Customer> found) {
        assertEquals(1, found.size());
        assertEquals(name, found.get(0).getName());
    }
}
