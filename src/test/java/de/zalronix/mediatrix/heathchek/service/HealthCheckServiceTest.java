/*
 * Starts the web app and a JMX connector server on a free port, then sets set.JMXPORT to that port
 * so /healthcheck inspects the JVM behind it. That JVM's thread MBean is wrapped so a thread dump
 * lists only threads in TIMED_WAITING. start() must finish before the test runs. stop() undoes the
 * work in order: the property, the connector, the registry, then the web app. check() fetches the
 * page with an optional cookie, and the test compares its text before login, after login and after
 * logout.
 */
package de.zalronix.mediatrix.heathchek.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.zalronix.base.Global;
import de.zalronix.mediatrix.server.servlet.WebApp;
import de.zalronix.mediatrix.webservice.AuthentificationServiceTest;

import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.List;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.management.StandardMBean;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;

import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The health check at /healthcheck for a session of the admin web login, against a JVM reached over JMX on
 * set.JMXPORT: here one whose threads all move (the JVM's own threads that wait with a time-out).
 */
public class HealthCheckServiceTest {

    private static WebApp webApp;
    /**
     * Kept in static fields because start() creates them and stop() must shut them down.
     */
    private static Registry registry;
    private static JMXConnectorServer jmx;

    @BeforeClass
    public static void start() throws Exception {
        webApp = WebApp.start();
        int port;
        // Binding port 0 lets the system pick a free port. The socket is closed at once so the RMI
        // registry can bind that same port below.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        final ThreadMXBean threads = ManagementFactory.getThreadMXBean();
        // The proxy forwards every call to the platform thread bean and changes only the result of
        // dumpAllThreads. For example, a dump of a RUNNABLE, a WAITING and a TIMED_WAITING thread
        // comes back as the TIMED_WAITING thread alone.
        ThreadMXBean moving = (ThreadMXBean) Proxy.newProxyInstance(ThreadMXBean.class.getClassLoader(),
                new Class<?>[] { ThreadMXBean.class }, (proxy, method, args) -> {
                    Object result = method.invoke(threads, args);
                    if (method.getName().equals("dumpAllThreads")) {
                        List<ThreadInfo> timed = new ArrayList<>();
                        for (ThreadInfo info : (ThreadInfo[]) result) {
                            if (info.getThreadState() == Thread.State.TIMED_WAITING) {
                                timed.add(info);
                            }
                        }
                        return timed.toArray(new ThreadInfo[0]);
                    }
                    return result;
                });
        // A new MBean server is used rather than the platform one, because in the platform server
        // the standard thread MXBean name is already taken and the proxy could not be registered
        // under it.
        MBeanServer beans = MBeanServerFactory.newMBeanServer();
        // The flag true registers the proxy as an MXBean, so its ThreadInfo results reach the JMX
        // client as open data.
        beans.registerMBean(new StandardMBean(moving, ThreadMXBean.class, true),
                new ObjectName(ManagementFactory.THREAD_MXBEAN_NAME));
        // The registry listens on the chosen port, and the service URL names the entry jmxrmi
        // inside it, so a client needs only the port.
        registry = LocateRegistry.createRegistry(port);
        jmx = JMXConnectorServerFactory.newJMXConnectorServer(
                new JMXServiceURL("service:jmx:rmi:///jndi/rmi://localhost:" + port + "/jmxrmi"), null, beans);
        jmx.start();
        // Set only after the connector has started, so the health check never reads a port with no
        // server behind it.
        Global.putProperty("set.JMXPORT", String.valueOf(port));
    }

    @AfterClass
    public static void stop() throws Exception {
        // Removing the property keeps later tests in the same JVM from reaching a connector that
        // no longer exists.
        Global.getConfig().remove("set.JMXPORT");
        if (jmx != null) {
            jmx.stop();
        }
        if (registry != null) {
            // Forced unexport releases the registry's port even if calls are still in progress.
            UnicastRemoteObject.unexportObject(registry, true);
        }
        webApp.stop();
    }

    private static String check(String cookie) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL(webApp.base + "/healthcheck").openConnection();
        if (cookie != null) {
            con.setRequestProperty("Cookie", cookie);
        }
        con.setReadTimeout(60000);
        // The check answers 200 on failure as well, so callers tell the outcomes apart by the body
        // alone.
        assertEquals(HttpURLConnection.HTTP_OK, con.getResponseCode());
        try (InputStream in = con.getInputStream()) {
            return new String(IOUtils.toByteArray(in), StandardCharsets.UTF_8);
        }
    }

    /** Without the admin's login the check fails; after it the page says the system is healthy; after the logout it fails. */
    @Test
    public void adminSessionGetsTheThreadCheck() throws Exception {
        // With no cookie the body is exactly "failed".
        assertEquals("failed", check(null));
        String cookie = AuthentificationServiceTest.login(webApp.base, "admin", "admin");
        String html = check(cookie);
        assertTrue(html, html.contains("System is healthy. All active threads are moving."));
        assertTrue(html, html.contains("webapp"));

        // Logs out through the same cookie, with an empty body; the old session cookie must then
        // fail the check again.
        AuthentificationServiceTest.post(webApp.base + "/logout", cookie, "");
        assertEquals("failed", check(cookie));
    }
}
