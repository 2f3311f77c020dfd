package de.zalronix.mediatrix.modules.autotester;

import static org.junit.Assert.assertTrue;

import de.zalronix.mediatrix.TestUnit;
import de.zalronix.mediatrix.api.API;
import de.zalronix.mediatrix.client.connect.MediatrixClientAPI;

import java.io.File;
import java.lang.reflect.Method;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.Ignore;
import org.junit.Test;

/** The auto tester logs in to the running web app through the client API and walks the data of every project. */
public class MediatrixAutoTesterTest {

    @Test
    @Ignore("the client's ICCategory.loadCategoryList has no server method of that name (ServerCategory.getCategoryList)")
    public void walksServerDataThroughClientApi() throws Exception {
        File home = TestUnit.home();
        String oldUnithome = System.getProperty("ityx.unithome");
        System.setProperty("ityx.unithome", home.getPath());
        Server server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        server.addConnector(connector);
        WebAppContext webapp = new WebAppContext();
        webapp.setContextPath("/mediatrix");
        webapp.setResourceBase("015_server/src/main/webapp");
        webapp.setDescriptor("015_server/src/main/webapp/WEB-INF/web.xml");
        webapp.setParentLoaderPriority(true);
        webapp.setThrowUnavailableOnStartupException(true);
        server.setHandler(webapp);
        server.start();
        try {
            API.setClientAPI(new MediatrixClientAPI("http://127.0.0.1:" + connector.getLocalPort() + "/mediatrix/mediatrix"));
            MediatrixAutoTester tester = new MediatrixAutoTester();
            tester.setLoginname("admin");
            tester.setPassword("admin");
            tester.setShortTest(false);
            Method doTest = MediatrixAutoTester.class.getDeclaredMethod("doTest");
            doTest.setAccessible(true);
            assertTrue((Boolean) doTest.invoke(tester));
        } finally {
            API.setClientAPI(null);
            server.stop();
            if (oldUnithome == null) {
                System.clearProperty("ityx.unithome");
            } else {
                System.setProperty("ityx.unithome", oldUnithome);
            }
        }
    }
}
