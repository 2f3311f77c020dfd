/*
 * Checks that ServerCommon.refreshDemons reaches a daemon through its reset port. A RemoteLogger
 * named "escalation" listens on a free local port, and the "escalationreset" host and port
 * properties point at that port. A latch released in the listener's flushCache shows that the poke
 * arrived.
 */
package de.zalronix.mediatrix.server.connect;

import static org.junit.Assert.assertTrue;

import de.zalronix.base.Global;
import de.zalronix.base.tools.logger.RemoteLogger;
import de.zalronix.mediatrix.TestUnit;
import de.zalronix.mediatrix.api.interfaces.demon.IServiceListener;
import de.zalronix.mediatrix.client.util.Repository;

import java.net.ServerSocket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** A cache flush on the server pokes each daemon's reset port; the daemon's listener is called. */
public class ServerCommonResetPokeTest {

    @Test
    public void refreshReachesTheDaemonsResetListener() throws Exception {
        TestUnit.home();
        int port;
        // Port 0 makes the operating system choose a free port. The socket is closed again so that
        // RemoteLogger can bind that port.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        RemoteLogger daemonPort = new RemoteLogger(port, "escalation");
        final CountDownLatch flushed = new CountDownLatch(1);
        daemonPort.addServiceListener(new IServiceListener() {
            public void flushCache() {
                flushed.countDown();
            }
        });
        Global.putProperty("host.escalationreset", "127.0.0.1");
        Global.putProperty("port.escalationreset", String.valueOf(port));
        // The test registers itself as "server" only if no object is stored under that name.
        // Afterwards it removes only an entry it added itself, leaving an existing one untouched.
        boolean server = Repository.hasObject("server");
        if (!server) {
            Repository.putObject("server", this);
        }
        try {
            new ServerCommon().refreshDemons();
            // Waits up to ten seconds for flushCache, and fails if it is not called in that time.
            assertTrue(flushed.await(10, TimeUnit.SECONDS));
        } finally {
            if (!server) {
                Repository.removeObject("server");
            }
        }
    }
}
