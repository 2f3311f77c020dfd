/*
 * Runs the web app from src/main/webapp in an embedded Jetty and sends campaign tracking requests
 * to its kampagne servlet as a mail recipient's client would. Class setup creates a project, a
 * subproject and a customer through the server API, then inserts a sent mailing list with a VIEW,
 * a CLICK and a NOAD link row directly into the tables. The single test requests each link over
 * HTTP and counts the rows written to kampagnenereignis. It then reads the campaign reports
 * through ServerCampaign. The shared static ids tie setup, the URL builder and the counting query
 * together.
 */
package de.zalronix.mediatrix.server.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.zalronix.base.dbpooling.DBConnectionPoolFactory;
import de.zalronix.base.tools.connect.ServerSequencer;
import de.zalronix.mediatrix.TestUnit;
import de.zalronix.mediatrix.api.API;
import de.zalronix.mediatrix.api.interfaces.IConnectionPool;
import de.zalronix.mediatrix.client.connect.ClientServer;
import de.zalronix.mediatrix.data.Campaign;
import de.zalronix.mediatrix.data.CampaignEvent;
import de.zalronix.mediatrix.data.Customer;
import de.zalronix.mediatrix.data.Project;
import de.zalronix.mediatrix.data.Subproject;
import de.zalronix.mediatrix.server.connect.ServerCampaign;
import de.zalronix.mediatrix.server.connect.ServerProject;
import de.zalronix.mediatrix.server.connect.ServerSubproject;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Views, clicks and unsubscribes of a sent mailing list, over HTTP to the web app, as the campaign reports count them. */
public class MediatrixKampagneServletTest {

    private static Server jetty;
    /**
     * The earlier value of ityx.unithome, put back in tearDown; null means the property was unset
     * and must be cleared again.
     */
    private static String oldUnithome;
    /**
     * The full URL of the kampagne servlet; every tracking request appends its query to it.
     */
    private static String base;
    private static IConnectionPool pool;
    /**
     * The ids below are created once in setUp and read by the request and counting helpers and by
     * the test.
     */
    private static int projectId;
    private static int listId;
    private static int customerId;
    private static int subprojectId;

    @BeforeClass
    public static void setUp() throws Exception {
        File home = TestUnit.home();
        oldUnithome = System.getProperty("ityx.unithome");
        // Set before jetty.start, so the web app starts against the test unit's home directory.
        System.setProperty("ityx.unithome", home.getPath());
        jetty = new Server();
        ServerConnector connector = new ServerConnector(jetty);
        // No port is set, so the real port is read from the connector after start when building
        // the base URL.
        connector.setHost("127.0.0.1");
        jetty.addConnector(connector);
        WebAppContext webapp = new WebAppContext();
        webapp.setContextPath("/mediatrix");
        webapp.setResourceBase("src/main/webapp");
        webapp.setDescriptor("src/main/webapp/WEB-INF/web.xml");
        // Classes are looked up in the test classpath before the web app's own, so server API
        // calls made by the test and by the servlet use the same classes.
        webapp.setParentLoaderPriority(true);
        // Makes jetty.start throw if the web app fails to deploy, so setup fails instead of every
        // request failing later.
        webapp.setThrowUnavailableOnStartupException(true);
        jetty.setHandler(webapp);
        jetty.start();
        base = "http://127.0.0.1:" + connector.getLocalPort() + "/mediatrix/kampagne";

        pool = DBConnectionPoolFactory.getPool();
        Connection con = pool.getCon();
        try {
            // The nanoTime suffix keeps project, subproject and customer email distinct between
            // runs.
            String name = "campaign" + System.nanoTime();
            Project project = new Project();
            project.setName(name);
            ((ServerProject) API.getServerAPI().getProjectAPI()).store(con, project);
            projectId = project.getId();
            Subproject subproject = new Subproject();
            subproject.setProjectId(projectId);
            subproject.setName(name);
            ((ServerSubproject) API.getServerAPI().getSubprojectAPI()).store(con, subproject);
            subprojectId = subproject.getId();

            Customer customer = new Customer();
            customer.setProjectId(projectId);
            customer.setFirstname("Erika");
            customer.setName("Muster" + name);
            customer.setEmail(name + "@example.test");
            // Advertising starts enabled, so the NOAD request's effect can be seen in the
            // assertion after it.
            customer.setAdvertising(true);
            assertTrue(API.getServerAPI().getCustomerAPI().store(con, customer, false));
            customerId = customer.getId();

            // a sent mailing list and its tracked links, as the mailing-list job leaves them
            int frageId = ServerSequencer.GetId("frage");
            TestUnit.execute(con, "INSERT INTO frage (id, teilprojektid, email_subject, status, whitekey) VALUES (?, ?, 'Spring offer', 'erledigt', 'test')",
                    frageId, subproject.getId());
            listId = ServerSequencer.GetId("emailliste");
            TestUnit.execute(con, "INSERT INTO emailliste (id, frageid, teilprojektid, gesendetam, geloeschtam) VALUES (?, ?, ?, ?, 0)",
                    listId, frageId, subproject.getId(), System.currentTimeMillis());
            // Link row ids are derived as listId * 10 + kind, for example listId 57 gives 571
            // VIEW, 572 CLICK and 573 NOAD; get and events use the same formula with kind 1 to 3.
            TestUnit.execute(con, "INSERT INTO kampagnenart (id, emailliste_id, auswertung) VALUES (?, ?, 'VIEW')", listId * 10 + 1, listId);
            // param1 holds the click target that the redirect must point to.
            TestUnit.execute(con, "INSERT INTO kampagnenart (id, emailliste_id, auswertung, param1) VALUES (?, ?, 'CLICK', 'http://example.test/offer')",
                    listId * 10 + 2, listId);
            TestUnit.execute(con, "INSERT INTO kampagnenart (id, emailliste_id, auswertung) VALUES (?, ?, 'NOAD')", listId * 10 + 3, listId);
        } finally {
            pool.releaseCon(con);
        }
    }

    @AfterClass
    public static void tearDown() throws Exception {
        // jetty stays null if setup failed before creating it.
        if (jetty != null) {
            jetty.stop();
        }
        if (oldUnithome == null) {
            System.clearProperty("ityx.unithome");
        } else {
            System.setProperty("ityx.unithome", oldUnithome);
        }
    }


    private static HttpURLConnection get(int art) throws Exception {
        // kid is the customer, kgid the link row chosen by kind, eid the mailing list.
        HttpURLConnection http = (HttpURLConnection) new URL(base + "?kid=" + customerId + "&kgid=" + (listId * 10 + art) + "&eid=" + listId)
                .openConnection();
        // Redirects are not followed, so the 302 and its Location header can be checked without
        // contacting example.test.
        http.setInstanceFollowRedirects(false);
        return http;
    }

    private static int events(int art) throws Exception {
        // A separate connection from TestUnit, closed by try-with-resources, so counting does not
        // depend on the pool.
        try (Connection con = TestUnit.connect();
                PreparedStatement ps = con.prepareStatement("SELECT COUNT(*) FROM kampagnenereignis WHERE kampagnenart_id = ? AND kunde_id = ?")) {
            ps.setInt(1, listId * 10 + art);
            ps.setInt(2, customerId);
            ResultSet rs = ps.executeQuery();
            rs.next();
            return rs.getInt(1);
        }
    }

    @Test
    public void viewClickAndUnsubscribeAreCounted() throws Exception {
        ClientServer.login(); // an operator logged in from this address: his own view is not counted
        try {
            assertEquals(HttpURLConnection.HTTP_OK, get(1).getResponseCode());
        } finally {
            ClientServer.logout();
        }
        // The operator's request above was answered with 200 but left no event row.
        assertEquals(0, events(1));
        HttpURLConnection view = get(1);
        assertEquals(HttpURLConnection.HTTP_OK, view.getResponseCode());
        // A view is answered with an image, and the same request adds exactly one row.
        assertEquals("image/gif", view.getContentType());
        assertEquals(1, events(1));

        HttpURLConnection click = get(2);
        // A click is answered with a temporary redirect to the link's param1 and recorded once.
        assertEquals(HttpURLConnection.HTTP_MOVED_TEMP, click.getResponseCode());
        assertEquals("http://example.test/offer", click.getHeaderField("Location"));
        assertEquals(1, events(2));

        HttpURLConnection noad = get(3);
        assertEquals(HttpURLConnection.HTTP_OK, noad.getResponseCode());
        try (InputStream in = noad.getInputStream()) {
            String page = IOUtils.toString(in, "UTF-8");
            // The unsubscribe page is personalised with the customer's first name.
            assertTrue(page, page.contains("Erika"));
        }
        assertEquals(1, events(3));
        Connection con = pool.getCon();
        try {
            // The NOAD request turned the customer's advertising flag off.
            assertFalse(API.getServerAPI().getCustomerAPI().load(con, customerId).isAdvertising());

            List<Campaign> campaigns = ((ServerCampaign) API.getServerAPI().getCampaignAPI()).getProjectCampaigns(con, projectId);
            assertEquals(1, campaigns.size());
            // The project's only campaign carries the mailing list's id.
            assertEquals(listId, campaigns.get(0).getId());
            // A second click row is inserted directly, with a fixed date value of 1, so that two
            // clicks exist on the same link.
            TestUnit.execute(con, "INSERT INTO kampagnenereignis (kampagnenart_id, kunde_id, ereignisdatum) VALUES (?, ?, 1)", listId * 10 + 2, customerId);
            List<Long> clicks = new ArrayList<Long>(); // both clicks on the one link in one event
            // The subproject has one campaign, so get(0) is the mailing list; the loop collects
            // the count of each CLICK event.
            for (CampaignEvent e : ((ServerCampaign) API.getServerAPI().getCampaignAPI()).getSubprojectCampaigns(con, subprojectId).get(0).getEvents()) {
                if (CampaignEvent.CLICK.equals(e.getName())) {
                    clicks.add(e.getCount());
                }
            }
            // A single CLICK event with count 2 is expected, not two events each counting 1.
            assertEquals(Arrays.asList(2L), clicks);
        } finally {
            pool.releaseCon(con);
        }
    }
}
