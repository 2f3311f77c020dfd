package de.zalronix.mediatrix.server.servlet;

import de.zalronix.mediatrix.TestUnit;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/** The server web app from its real web.xml in an embedded Jetty on a free port of 127.0.0.1, on the test unit. */
public final class WebApp {

    private final Server server = new Server();
    private final String oldUnithome = System.getProperty("ityx.unithome");

    /** http://127.0.0.1:PORT/mediatrix */
    public final String base;

    private WebApp() throws Exception {
        System.setProperty("ityx.unithome", TestUnit.home().getPath());
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        server.addConnector(connector);
        WebAppContext webapp = new WebAppContext();
        webapp.setContextPath("/mediatrix");
        webapp.setResourceBase("src/main/webapp");
        webapp.setDescriptor("src/main/webapp/WEB-INF/web.xml");
        // no JSP engine here: the plain pages are served as they are
        webapp.addOverrideDescriptor(WebApp.class.getResource("plain-jsp.xml").toString());
        webapp.setParentLoaderPriority(true);
        webapp.setThrowUnavailableOnStartupException(true);
        server.setHandler(webapp);
        server.start();
        base = "http://127.0.0.1:" + connector.getLocalPort() + "/mediatrix";
    }

    public static WebApp start() throws Exception {
        return new WebApp();
    }

    public void stop() throws Exception {
        server.stop();
        if (oldUnithome == null) {
            System.clearProperty("ityx.unithome");
        } else {
            System.setProperty("ityx.unithome", oldUnithome);
        }
    }
}
