/*
 * Opens a loopback server socket, hands the accepted end to an LCmdThread and talks to it through
 * the client end with LCmdOutputStream and LCmdInputStream. The command carries a non-ASCII
 * string, an int and a boolean, so all three parameter types go through the wire encoding. The
 * reply keeps the command's name.
 */
package de.zalronix.mediatrix.modules.tools.sslp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

/** A command sent in the protocol's wire encoding comes back from the listener refused (single parameter false). */
public class LCmdThreadTest {

    @Test
    public void everyRequestIsRefused() throws Exception {
        // With a backlog of 1, the client's connection is queued before accept() is called, so one
        // thread can hold both ends.
        try (ServerSocket ss = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress());
                Socket client = new Socket(ss.getInetAddress(), ss.getLocalPort())) {
            // The reply is read right after the write, so the thread given the accepted socket has
            // to answer without any further call from the test.
            new LCmdThread(ss.accept());
            LCmd cmd = new LCmd("check");
            cmd.addParam(new LCmdParam("Grüße"));
            cmd.addParam(new LCmdParam(4711));
            cmd.addParam(new LCmdParam(true));
            new LCmdOutputStream(client.getOutputStream()).writeCmd(cmd);
            LCmd reply = new LCmdInputStream(client.getInputStream()).readCommand();
            assertEquals("check", reply.getName());
            assertEquals(1, reply.getParams().size());
            assertEquals(LCmdParam.BOOLEAN, reply.getParams().get(0).getType());
            assertFalse(reply.getParams().get(0).getBoolean());
        }
    }
}
