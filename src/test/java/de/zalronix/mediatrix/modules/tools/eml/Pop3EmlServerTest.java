/*
 * Starts Pop3EmlServer on a free port in a daemon thread and speaks POP3 to it over plain sockets
 * in three sessions. The first logs in with a temp folder under target as user, then retrieves and
 * deletes its one message. The second gives a file as user and the third a folder outside the
 * server's; both must be refused at USER and at PASS while the session stays open.
 */
package de.zalronix.mediatrix.modules.tools.eml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

/** The POP3 server serves the .eml files of the folder named as user, inside its own; a DELE'd message is deleted at QUIT. */
public class Pop3EmlServerTest {

    @Test
    public void servesFolderOfEmlFiles() throws Exception {
        // Created under target, relative to the working directory, so the folder lies inside the
        // server's own folder.
        File dir = Files.createTempDirectory(Paths.get("target"), "eml").toFile();
        File eml = new File(dir, "a.eml");
        // The line holding only a dot tests byte-stuffing: it must come back as "..".
        Files.write(eml.toPath(), "Subject: Hallo\r\n\r\nText der Mail\r\n.\r\nNach dem Punkt\r\n".getBytes(StandardCharsets.US_ASCII));
        int port;
        // Binding port 0 yields a free port number; the socket is closed so the server can bind
        // that port.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        final String[] args = {Integer.toString(port)};
        Thread server = new Thread(() -> Pop3EmlServer.main(args));
        // As a daemon thread the server does not keep the JVM alive after the test.
        server.setDaemon(true);
        server.start();
        Socket s = null;
        // Retries every 100 ms until the server listens, and rethrows the ConnectException after
        // about 50 tries, roughly 5 s.
        for (int i = 0; s == null; i++) {
            try {
                s = new Socket("127.0.0.1", port);
            } catch (java.net.ConnectException e) {
                if (i > 50) throw e;
                Thread.sleep(100);
            }
        }
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII));
            PrintWriter out = new PrintWriter(s.getOutputStream(), true);
            assertTrue(in.readLine().startsWith("+OK"));
            // print with an explicit CRLF, because println would use the platform line separator;
            // autoflush acts only on println, so flush is called by hand.
            out.print("USER " + dir.getPath() + "\r\n"); out.flush();
            assertTrue(in.readLine().startsWith("+OK"));
            out.print("PASS x\r\n"); out.flush();
            assertTrue(in.readLine().startsWith("+OK Welcome. You have 1 messages"));
            out.print("RETR 1\r\n"); out.flush();
            assertTrue(in.readLine().startsWith("+OK"));
            StringBuilder msg = new StringBuilder();
            // Reads until the line holding a single dot that ends the message; readLine drops the
            // CRLF, and each line is joined with \n.
            for (String line = in.readLine(); !".".equals(line); line = in.readLine()) {
                msg.append(line).append('\n');
            }
            assertTrue(msg.toString(), msg.toString().contains("Subject: Hallo"));
            // The dot line of the file arrives doubled, between the lines around it.
            assertTrue(msg.toString().contains("Text der Mail\n..\nNach dem Punkt"));
            out.print("DELE 1\r\n"); out.flush();
            assertTrue(in.readLine().startsWith("+OK"));
            out.print("QUIT\r\n"); out.flush();
            assertTrue(in.readLine().startsWith("+OK"));
        } finally {
            s.close();
        }
        // The message marked by DELE is removed at QUIT, so the file is checked only after the
        // session has ended.
        assertFalse(eml.exists());
        // a user that names no folder is refused, and the session goes on
        Files.write(eml.toPath(), new byte[0]);
        try (Socket t = new Socket("127.0.0.1", port)) {
            t.setSoTimeout(5000);
            BufferedReader in = new BufferedReader(new InputStreamReader(t.getInputStream(), StandardCharsets.US_ASCII));
            PrintWriter out = new PrintWriter(t.getOutputStream(), true);
            in.readLine();
            // All three commands are sent at once, and the server answers them in order.
            out.print("USER " + eml.getPath() + "\r\nPASS x\r\nQUIT\r\n"); out.flush();
            assertEquals("-ERR EML directory is a file", in.readLine());
            // PASS is refused because no valid USER was accepted.
            assertEquals("-ERR Authentification error", in.readLine());
            // QUIT still answers +OK, which shows the session went on after both errors.
            assertEquals("+OK", in.readLine());
        }
        // so is a folder outside the one the server runs in
        File outside = Files.createTempDirectory("eml").toFile();
        // The folder comes from the system temp directory, outside the folder under target that
        // the server runs in.
        try (Socket t = new Socket("127.0.0.1", port)) {
            t.setSoTimeout(5000);
            BufferedReader in = new BufferedReader(new InputStreamReader(t.getInputStream(), StandardCharsets.US_ASCII));
            PrintWriter out = new PrintWriter(t.getOutputStream(), true);
            in.readLine();
            out.print("USER " + outside.getPath() + "\r\nPASS x\r\nQUIT\r\n"); out.flush();
            // The folder is refused because it is not inside the server's folder.
            assertEquals("-ERR EML directory lies outside the server's folder", in.readLine());
            assertEquals("-ERR Authentification error", in.readLine());
        }
    }
}
