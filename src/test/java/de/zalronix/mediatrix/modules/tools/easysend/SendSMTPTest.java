package de.zalronix.mediatrix.modules.tools.easysend;

import static org.junit.Assert.assertEquals;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.util.Properties;

import org.junit.Test;

/**
 * send() as written only prepares the SMTP settings (in the system properties, the host that was set) and builds an
 * empty message: subject, body and addresses are not used and nothing is handed to the server.
 */
public class SendSMTPTest {

    @Test
    public void preparesSystemSmtpSettingsAndSendsNothing() throws Exception {
        Properties saved = (Properties) System.getProperties().clone();
        GreenMail smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        smtp.start();
        try {
            SendSMTP sender = new SendSMTP();
            sender.setSmtpServer("127.0.0.1");
            sender.setSmtpPort(smtp.getSmtp().getPort());
            sender.send("Betreff", "Text", "from@example.org", "to@example.org");

            assertEquals("127.0.0.1", System.getProperty("mail.smtp.host"));
            assertEquals(String.valueOf(smtp.getSmtp().getPort()), System.getProperty("mail.smtp.port"));
            assertEquals("true", System.getProperty("mail.smtp.allow8bitmime"));
            assertEquals("60000", System.getProperty("mail.smtp.timeout"));
            assertEquals(0, smtp.getReceivedMessages().length);
        } finally {
            smtp.stop();
            System.setProperties(saved);
        }
    }
}
