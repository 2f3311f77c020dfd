package de.zalronix.mediatrix.client.connect;

import static org.junit.Assert.assertTrue;

import de.zalronix.mediatrix.TestUnit;
import de.zalronix.mediatrix.api.API;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * The server web app from its web.xml in Jetty on the test unit, started once for the client tests, and the
 * client API logged in on it as the client program does (admin/admin, API.setClientAPI); finding a window's parts.
 */
public final class ClientServer {

    private static String url;

    private ClientServer() {
    }

    /** @return the URL of the RPC servlet, as the JNLP hands it to the client */
    public static synchronized String url() throws Exception {
        if (url == null) {
            File home = TestUnit.home();
            System.setProperty("ityx.unithome", home.getPath());
            final Server server = new Server();
            ServerConnector connector = new ServerConnector(server);
            connector.setHost("127.0.0.1");
            server.addConnector(connector);
            WebAppContext webapp = new WebAppContext();
            webapp.setContextPath("/mediatrix");
            webapp.setResourceBase("src/main/webapp");
            webapp.setDescriptor("src/main/webapp/WEB-INF/web.xml");
            webapp.setParentLoaderPriority(true);
            server.setHandler(webapp);
            server.start();
            Runtime.getRuntime().addShutdownHook(new Thread() {
                @Override
                public void run() {
                    try {
                        server.stop();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            url = "http://127.0.0.1:" + connector.getLocalPort() + "/mediatrix/mediatrix";
        }
        return url;
    }

    /** Logs the administrator in and makes the API the client's; undo with {@link #logout()}. */
    public static MediatrixClientAPI login() throws Exception {
        MediatrixClientAPI api = new MediatrixClientAPI(url());
        assertTrue("admin/admin refused", api.login("admin", "admin", false));
        API.setClientAPI(api);
        return api;
    }

    public static void logout() {
        MediatrixClientAPI api = (MediatrixClientAPI) API.getClientAPI();
        API.setClientAPI(null);
        if (api != null) {
            api.logout();
        }
    }

    /** The index-th component of the type below component (depth first), or null. */
    public static <T> T component(Component component, Class<T> type, int index) {
        List<T> found = new ArrayList<T>();
        collect(component, type, found);
        return found.size() > index ? found.get(index) : null;
    }

    private static <T> void collect(Component component, Class<T> type, List<T> found) {
        if (type.isInstance(component)) {
            found.add(type.cast(component));
        }
        if (component instanceof Container) {
            for (Component child : ((Container) component).getComponents()) {
                collect(child, type, found);
            }
        }
    }
}
