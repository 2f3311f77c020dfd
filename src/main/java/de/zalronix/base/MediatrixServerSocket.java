package de.zalronix.base;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

/**
 * Server sockets of the tools: bound to all addresses, the port reusable at once after a restart.
 */
public final class MediatrixServerSocket {

    private MediatrixServerSocket() {
    }

    public static ServerSocket getServerSocket(int port) throws IOException {
        ServerSocket socket = new ServerSocket();
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(port));
        return socket;
    }
}
