/*
 * Seeds one project's data through the server API on a single pooled connection: a customer, a
 * case, a question linked to that case, a keyword category with a keyword, and a text form. It
 * then starts the web app in an embedded Jetty server on a free local port and points the client
 * API at it. Next it runs the auto tester's private doTest by reflection. Finally it reads the
 * seeded data back through the client API and checks it. Seeding must finish and release its
 * connection before the server starts, and the finally block undoes the client API, the server and
 * the unit home property.
 */
package de.zalronix.mediatrix.modules.autotester;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.zalronix.base.dbpooling.DBConnectionPoolFactory;
import de.zalronix.mediatrix.TestUnit;
import de.zalronix.mediatrix.api.API;
import de.zalronix.mediatrix.api.client.IClientAPI;
import de.zalronix.mediatrix.api.interfaces.IConnectionPool;
import de.zalronix.mediatrix.client.connect.MediatrixClientAPI;
import de.zalronix.mediatrix.data.Case;
import de.zalronix.mediatrix.data.Customer;
import de.zalronix.mediatrix.data.Keyword;
import de.zalronix.mediatrix.data.KeywordCategory;
import de.zalronix.mediatrix.data.Question;
import de.zalronix.mediatrix.data.TextObject;
import de.zalronix.mediatrix.server.connect.Inbox;

import java.io.File;
import java.lang.reflect.Method;
import java.sql.Connection;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.Test;

/**
 * The auto tester logs in to the running web app through the client API and walks the data of every project,
 * here at least a project with a subproject, a keyword, a text module, a customer, a case and a question in it, and logs out; the client calls whose
 * server method has another name answer for that data.
 */
public class MediatrixAutoTesterTest {

    @Test
    public void walksServerDataThroughClientApi() throws Exception {
        // The unit home is read before seeding; its path is set as the ityx.unithome property
        // while the embedded server runs.
        File home = TestUnit.home();
        IConnectionPool pool = DBConnectionPoolFactory.getPool();
        // One connection carries every seeding call; the finally below returns it to the pool even
        // when a store assertion fails.
        Connection con = pool.getCon();
        Inbox inbox;
        Customer customer = new Customer();
        Case ccase = new Case();
        int questionId;
        TextObject form = new TextObject();
        try {
            // The Inbox built on this connection supplies the project and subproject that every
            // row seeded below is attached to.
            inbox = new Inbox(con, "autotester");
            customer.setProjectId(inbox.project.getId());
            customer.setName("Walker");
            // System.nanoTime makes the address different on every run.
            customer.setEmail("walker" + System.nanoTime() + "@example.test");
            assertTrue(API.getServerAPI().getCustomerAPI().store(con, customer, false));
            // The customer's id exists only after its store call, so the case can be linked to it
            // only after that call.
            ccase.setCustomerId(customer.getId());
            ccase.setTitle("walk");
            assertTrue(API.getServerAPI().getCaseAPI().store(con, ccase));
            // The question arrives through the inbox from the customer's address and its id is
            // returned; the update below writes the case id into its vorgangid column.
            questionId = inbox.question(con, customer.getEmail(), "Walk through me");
            assertTrue(API.getServerAPI().getQuestionAPI().updateQuestion(con, questionId, "vorgangid", ccase.getId()));
            KeywordCategory category = new KeywordCategory();
            category.setName("walked");
            category.setProjectId(inbox.project.getId());
            assertTrue(API.getServerAPI().getKeywordAPI().storeKeywordCategory(con, category));
            Keyword keyword = new Keyword();
            keyword.setName("walk");
            keyword.setProjectId(inbox.project.getId());
            // The keyword hangs under the category, whose id exists only once the category has
            // been stored.
            keyword.setParentId(category.getId());
            assertTrue(API.getServerAPI().getKeywordAPI().storeKeyword(con, keyword));
            form.setShortDescription("walk form");
            form.setLongDescription("Walked text");
            form.setProjectId(inbox.project.getId());
            API.getServerAPI().getTextObjectAPI().store(con, form);
            // the service-centre link of question and case, which getCaseForQuestion reads
            Question sc = API.getServerAPI().getQuestionAPI().load(con, questionId, false);
            sc.setServicecenter(true);
            API.getServerAPI().getQuestionAPI().storeQuestionCase(con, sc, null);
            API.getServerAPI().getQuestionAPI().storeQuestionCase(con, sc, ccase);
        } finally {
            pool.releaseCon(con);
        }

        // The old value is kept so the finally block can restore it, or clear the property if it
        // was unset.
        String oldUnithome = System.getProperty("ityx.unithome");
        System.setProperty("ityx.unithome", home.getPath());
        Server server = new Server();
        ServerConnector connector = new ServerConnector(server);
        // No port is set, so Jetty picks a free one, which is read back through getLocalPort once
        // the server has started.
        connector.setHost("127.0.0.1");
        server.addConnector(connector);
        WebAppContext webapp = new WebAppContext();
        webapp.setContextPath("/mediatrix");
        webapp.setResourceBase("src/main/webapp");
        webapp.setDescriptor("src/main/webapp/WEB-INF/web.xml");
        // With parent loader priority the web app's classes come from the test's own class path
        // first.
        webapp.setParentLoaderPriority(true);
        // A failing startup makes server.start throw, so the test stops there rather than at its
        // first request.
        webapp.setThrowUnavailableOnStartupException(true);
        server.setHandler(webapp);
        server.start();
        try {
            // The URL joins the context path /mediatrix with a servlet path /mediatrix; the port
            // is known only after start.
            API.setClientAPI(new MediatrixClientAPI("http://127.0.0.1:" + connector.getLocalPort() + "/mediatrix/mediatrix"));
            MediatrixAutoTester tester = new MediatrixAutoTester();
            tester.setLoginname("admin");
            tester.setPassword("admin");
            // False asks for the full walk, not the short one.
            tester.setShortTest(false);
            // doTest is private, so it is reached by reflection; invoke returns a boxed Boolean
            // that is unboxed for the assertion.
            Method doTest = MediatrixAutoTester.class.getDeclaredMethod("doTest");
            doTest.setAccessible(true);
            assertTrue((Boolean) doTest.invoke(tester));

            IClientAPI client = API.getClientAPI();
            // the walk has logged out: admin logs in again
            assertTrue(client.getOperatorAPI().login("admin", "admin", true));
            // The loaded question is the argument for the client calls below that take a Question
            // rather than an id.
            Question question = client.getQuestionAPI().load(questionId);
            assertEquals(ccase.getId(), client.getQuestionAPI().getCaseForQuestion(questionId));
            assertEquals(ccase.getId(), client.getCaseAPI().loadCaseFromQuestion(question).getId());
            assertEquals(inbox.subproject.getId(), client.getSubprojectAPI().loadSubprojectFromQuestion(question).getId());
            assertEquals(customer.getId(), client.getCustomerAPI().firstCustomerByProject(inbox.project.getId()));
            // The counts of one assume the autotester project holds only the question and
            // subproject of this run.
            assertEquals(1, client.getQuestionAPI().load(inbox.subproject).size());
            assertEquals(1, client.getSubprojectAPI().loadSubprojectInfo(inbox.project.getId(), false).size());
            assertEquals(ccase.getId(), client.getCustomerAPI().loadCases(customer, false, false).get(0).getId());
            // The check on the customer's own list expects loadCases above to have filled it.
            assertEquals(ccase.getId(), customer.getCases().get(0).getId());
            // These zero counts check that calls for data never seeded answer with empty lists.
            assertEquals(0, client.getQuestionAPI().loadAnswers(question).size());
            assertEquals(0, client.getFolderAPI().loadFolderFromSubproject(inbox.subproject.getId()).size());
            assertEquals(0, client.getCampaignAPI().loadCampaignFromSubproject(inbox.subproject.getId()).size());
            assertEquals(0, client.getContexAPI().loadContexMaster(0, inbox.project.getName()).size());
            assertEquals(0, client.getTextObjectAPI().loadHistoryAttachments(Integer.MAX_VALUE, 1, inbox.project.getId()).size());
            // A fresh object holding only the form's id is refreshed from the server, so its long
            // description can only come from the stored form.
            TextObject stale = new TextObject();
            stale.setId(form.getId());
            client.getTextObjectAPI().refresh(stale);
            assertEquals("Walked text", stale.getLongDescription());
        } finally {
            // Logout runs only while an operator is current, which is not the case if the login
            // above did not succeed.
            if (API.getClientAPI().getConnectionAPI().getCurrentOperator() != null) {
                // admin is not left logged in for the tests after this one
                API.getClientAPI().getOperatorAPI().logout();
            }
            // The client API is cleared before the server stops, so no later test reaches the
            // stopped endpoint through it.
            API.setClientAPI(null);
            server.stop();
            // An unset property is cleared rather than set, so the system properties end as they
            // were before the test.
            if (oldUnithome == null) {
                System.clearProperty("ityx.unithome");
            } else {
                System.setProperty("ityx.unithome", oldUnithome);
            }
        }
    }
}
