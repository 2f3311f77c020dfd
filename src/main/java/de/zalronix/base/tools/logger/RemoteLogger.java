/*
 * Runs a daemon thread on a server socket: each accepted connection makes every registered
 * listener flush its cache, then gets the line "OK <name>" in UTF-8 and is closed. Listeners can
 * be added while the thread runs, because the list is copy-on-write and the loop iterates over a
 * snapshot.
 */
package de.zalronix.base.tools.logger;

import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import de.zalronix.mediatrix.api.interfaces.demon.IServiceListener;
import de.zalronix.mediatrix.modules.tools.logger.Log;

/**
 * The reset port of a daemon: each connection makes the listeners flush their caches and is
 * answered with one line ("OK &lt;name&gt;").
 */
public class RemoteLogger extends Thread {

    private final ServerSocket serverSocket;

    private final String name;

    private final List<IServiceListener> listeners = new CopyOnWriteArrayList<IServiceListener>();

    public RemoteLogger(int port, String name) throws IOException {
        super("RemoteLogger-" + name);
        this.name = name;
        this.serverSocket = new ServerSocket(port);
        setDaemon(true);
        // The socket is bound before start(), so run never sees a null socket; a port already in
        // use makes the constructor throw IOException and no thread starts.
        start();
        Log.message("RemoteLogger " + name + " listens on port " + port);
    }

    public void addServiceListener(IServiceListener listener) {
        listeners.add(listener);
    }

    @Override
    public void run() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                try {
                    for (IServiceListener listener : listeners) {
                        listener.flushCache();
                    }
                    OutputStream out = socket.getOutputStream();
                    out.write(("OK " + name + "\n").getBytes("UTF-8"));
                    out.flush();
                } finally {
                    socket.close();
                }
            } catch (Exception e) {
                Log.exception(e);
            }
        }
    }
}
