package de.zalronix.mediatrix.server.demon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import de.zalronix.mediatrix.TestUnit;
import de.zalronix.mediatrix.data.Project;
import de.zalronix.mediatrix.data.Subproject;
import de.zalronix.mediatrix.server.daemon.DaemonFixture;

import java.sql.Connection;

import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The legacy daemon's monitor thread sends a supervised answer whose supervision time has ended; its
 * parent daemon is made behind the licence check (see ReceiveThreadTest.parent()).
 */
public class MonitorThreadTest {

    private GreenMail mail;

    @BeforeClass
    public static void unit() throws Exception {
        TestUnit.home();
    }

    @After
    public void stop() {
        if (mail != null) {
            mail.stop();
        }
    }

    @Test
    public void supervisedAnswerIsSentWhenItsTimeEnds() throws Exception {
        int smtp = DaemonFixture.freePort();
        mail = new GreenMail(new ServerSetup(smtp, "127.0.0.1", "smtp"));
        mail.start();
        String name = "monitorthread" + System.nanoTime();
        Project project = DaemonFixture.project(name, "127.0.0.1:" + smtp);
        Subproject subproject = DaemonFixture.subproject(project, name, 0);
        try (Connection con = TestUnit.connect()) {
            // here a supervision time of 0 means: supervised until released by hand
            TestUnit.execute(con, "UPDATE teilprojekt SET maxueberwachungsdauer = 1000 WHERE id = ?", subproject.getId());
        }
        int answer = DaemonFixture.supervisedAnswer(subproject, name);

        new MonitorThread(project, ReceiveThreadTest.parent()).run();

        MimeMessage[] received = mail.getReceivedMessages();
        assertEquals(1, received.length);
        assertEquals(name + "@customer.example.org", received[0].getAllRecipients()[0].toString());
        assertTrue(GreenMailUtil.getBody(received[0]).contains("It is on its way."));
        assertNotEquals("ueberwacht", DaemonFixture.answerStatus(answer));
    }
}
