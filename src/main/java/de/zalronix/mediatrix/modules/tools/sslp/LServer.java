/*
 * Listens on port 6111 and hands each accepted socket to an LCmdThread. LCmdThread starts its own
 * thread, so the loop can accept the next connection at once.
 */
package de.zalronix.mediatrix.modules.tools.sslp;

import de.zalronix.base.MediatrixServerSocket;
import de.zalronix.mediatrix.modules.tools.logger.Log;

import java.net.ServerSocket;
import java.net.Socket;

public class LServer {
    public LServer() throws Exception {
    }

    public void run() {
        try {
            ServerSocket ss = MediatrixServerSocket.getServerSocket(6111);
            Socket s;
            while (true) {
                s = ss.accept();
                new LCmdThread(s);
            }
        } catch (Exception ex) {
            // Any exception from obtaining the socket or from accept ends the loop and is logged,
            // and no further connections are taken.
            Log.exception(ex, true);
        }
    }

    public static void main(String[] args) throws Exception {
        new LServer().run();
    }
}
