/*
 * Starts a GreenMail SMTP server on a free local port with one user and points mail.smtp.host and
 * mail.smtp.port at it. It then constructs an EmailGenerator, which goes on sending in its own
 * thread. The first received mail's recipient, subject prefix and body are checked. Afterwards the
 * properties are cleared, every thread running EmailGenerator.run is stopped, and the mail server
 * is stopped.
 */
package de.zalronix.mediatrix.modules.emailgenerator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import javax.mail.internet.MimeMessage;

import org.junit.Test;

/** The generator sends its test mails, with authentication, to the SMTP server the settings name. */
public class EmailGeneratorTest {

    @Test
    public void sendsTestMailsToConfiguredServer() throws Exception {
        // Port 0 lets the server choose a free port, read back through getSmtp().getPort().
        GreenMail smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        smtp.start();
        // The account the generator authenticates as when it sends.
        smtp.setUser("mx3@testhost.example", "mx3@testhost.example", "<password>");
        System.setProperty("mail.smtp.host", "127.0.0.1");
        System.setProperty("mail.smtp.port", Integer.toString(smtp.getSmtp().getPort()));
        try {
            new EmailGenerator();
            // Waits up to 10000 ms for one mail, since the sending happens in the generator's
            // thread.
            assertTrue(smtp.waitForIncomingEmail(10000, 1));
            MimeMessage m = smtp.getReceivedMessages()[0];
            assertEquals("mx13@testhost.example", m.getAllRecipients()[0].toString());
            assertTrue(m.getSubject().startsWith("Test1 "));
            assertTrue(GreenMailUtil.getBody(m).contains("Testmail"));
        } finally {
            System.clearProperty("mail.smtp.host");
            System.clearProperty("mail.smtp.port");
            // the generator goes on sending for hours: end its thread
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                for (StackTraceElement e : t.getStackTrace()) {
                    if (e.getClassName().equals(EmailGenerator.class.getName()) && "run".equals(e.getMethodName())) {
                        stop(t);
                    }
                }
            }
            smtp.stop();
        }
    }

    /**
     * Thread.stop is deprecated; a separate method keeps the suppression to this one call.
     */
    @SuppressWarnings("deprecation")
    private static void stop(Thread t) {
        t.stop();
    }
}
