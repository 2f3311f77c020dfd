/*
 * Places the debug SMTP relay between a JavaMail client and a GreenMail SMTP server on loopback.
 * System properties give the relay its listen port and GreenMail's address, so they are set before
 * the DebugSMTPServer constructor runs. A mail is then sent to the relay's port, and the test
 * waits until GreenMail has received it. GreenMail is stopped in finally even when sending fails.
 */
package de.zalronix.mediatrix.modules.tools.mailproxy;

import static org.junit.Assert.assertEquals;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.net.ServerSocket;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.junit.Test;

/** The logging relay takes its port and relay host from settings and passes a mail through to the relay. */
public class DebugSMTPServerTest {

    @Test
    public void relaysMailToConfiguredServer() throws Exception {
        // Port 0 lets GreenMail bind any free port; its real port is read back from getSmtp() when
        // the relay is configured.
        GreenMail relay = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        relay.start();
        try {
            int port;
            // A free port for the relay is found by binding port 0 and closing that socket again
            // before the relay is created.
            try (ServerSocket free = new ServerSocket(0)) {
                port = free.getLocalPort();
            }
            System.setProperty("debugsmtp.port", Integer.toString(port));
            System.setProperty("debugsmtp.relay", "127.0.0.1");
            System.setProperty("debugsmtp.relayport", Integer.toString(relay.getSmtp().getPort()));
            new DebugSMTPServer();

            Properties p = new Properties();
            p.setProperty("mail.smtp.host", "127.0.0.1");
            p.setProperty("mail.smtp.port", Integer.toString(port));
            MimeMessage m = new MimeMessage(Session.getInstance(p));
            m.setFrom(new InternetAddress("from@localhost"));
            m.setRecipient(Message.RecipientType.TO, new InternetAddress("to@localhost"));
            m.setSubject("durch den Proxy");
            m.setText("Hallo");
            // Sending is retried every 100 ms in case the relay is still starting. A failure at i
            // = 51 is rethrown, which makes 52 attempts and 51 pauses in total, about 5.1 seconds.
            for (int i = 0;; i++) {
                try {
                    Transport.send(m);
                    break;
                } catch (javax.mail.MessagingException e) {
                    if (i > 50) throw e;
                    Thread.sleep(100);
                }
            }
            // Waits up to 5000 ms for one message; a matching subject shows that the mail went
            // through the relay unchanged.
            relay.waitForIncomingEmail(5000, 1);
            assertEquals("durch den Proxy", relay.getReceivedMessages()[0].getSubject());
        } finally {
            relay.stop();
        }
    }
}
