/*
 * Serves one client socket on its own thread. Each command read from the socket goes to an
 * interpreter created for the peer address, and any reply it returns is written back. The
 * connection closes when the input yields null or any exception escapes the loop.
 */
package de.zalronix.mediatrix.modules.tools.sslp;

import java.io.IOException;
import java.net.Socket;

public class LCmdThread implements Runnable {
    private LCmdInputStream input;

    private LCmdOutputStream output;

    private LCmdInterpreter interpreter;

    private Socket socket;

    /**
     * Starts its own thread. If setting up the interpreter or streams fails, the error is
     * swallowed, the socket is closed and no thread runs.
     */
    public LCmdThread(Socket sock) {
        try {
            socket = sock;
            interpreter = new LCmdInterpreter(socket.getInetAddress().toString());
            this.input = new LCmdInputStream(sock.getInputStream());
            this.output = new LCmdOutputStream(sock.getOutputStream());
            new Thread(this).start();
        } catch (Exception ex) {
          close();
        }

    }

    @Override
    public void run() {
        try {
            LCmd cmd;
            while (true) {
                cmd = input.readCommand();
                if (cmd == null) {
                    close();
                    return;
                }
                // A null from the interpreter means no reply is sent; the loop goes on to the next
                // command.
                cmd = interpreter.interpret(cmd);
                if (cmd != null) {
                    output.writeCmd(cmd);
                }
            }
        } catch (Exception ex) {
          close();
        }
    }

    /**
     * IOException from closing is ignored, and a second call on an already closed socket has no
     * effect.
     */
    public void close() {
        try {
            socket.close();
        } catch (IOException ex) {
            // ignore
        }
    }
}
