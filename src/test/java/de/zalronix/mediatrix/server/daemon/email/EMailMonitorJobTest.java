/*
 * Runs an SMTP-only GreenMail server on loopback and builds a project pointing at it, a subproject
 * and a supervised answer through DaemonFixture. EMailMonitorJob then runs once with a new
 * UnitModel. Afterwards the test checks the single received mail's recipient, subject and body,
 * and reads the answer's status back by its id.
 */
package de.zalronix.mediatrix.server.daemon.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import de.zalronix.base.Global;
import de.zalronix.mediatrix.TestUnit;
import de.zalronix.mediatrix.data.Project;
import de.zalronix.mediatrix.data.Subproject;
import de.zalronix.mediatrix.server.daemon.DaemonFixture;


import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** A supervised answer whose supervision time has ended is sent by SMTP and leaves the supervised state. */
public class EMailMonitorJobTest {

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
        // The nanoTime suffix keeps this run's project, subproject, recipient and subject apart
        // from rows of earlier runs.
        String name = "monitor" + System.nanoTime();
        Project project = DaemonFixture.project(name, "127.0.0.1:" + smtp);
        Subproject subproject = DaemonFixture.subproject(project, name, 0);
        int answer = DaemonFixture.supervisedAnswer(subproject, name);

        new EMailMonitorJob(Global.DEFAULT_MANDANT_NAME, project, new UnitModel()).run();

        MimeMessage[] received = mail.getReceivedMessages();
        assertEquals(1, received.length);
        assertEquals(name + "@customer.example.org", received[0].getAllRecipients()[0].toString());
        assertEquals("Re: Parcel " + name, received[0].getSubject());
        assertTrue(GreenMailUtil.getBody(received[0]).contains("It is on its way."));
        // Only that the status has left the supervised value is checked, not which status follows.
        assertNotEquals("ueberwacht", DaemonFixture.answerStatus(answer));
    }
}
