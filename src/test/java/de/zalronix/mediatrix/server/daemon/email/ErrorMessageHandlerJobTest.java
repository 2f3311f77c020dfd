/*
 * Starts an SMTP GreenMail server and creates a project pointing at it. It inserts an alarmdata
 * row giving that project one alarm address, and queues one demon message for the project in a
 * fresh UnitModel under the default mandant. ErrorMessageHandlerJob then runs once with that same
 * model. The test checks the single received mail, then the model's error list for the mandant.
 */
package de.zalronix.mediatrix.server.daemon.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import de.zalronix.base.Global;
import de.zalronix.mediatrix.TestUnit;
import de.zalronix.mediatrix.api.factories.DemonMessageFactory;
import de.zalronix.mediatrix.api.interfaces.demon.IDemonMessage;
import de.zalronix.mediatrix.data.Project;
import de.zalronix.mediatrix.server.daemon.DaemonFixture;

import java.sql.Connection;
import java.sql.PreparedStatement;

import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** The errors collected for a unit go out as one alarm mail per project to the project's alarm addresses, and the list is emptied. */
public class ErrorMessageHandlerJobTest {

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
    public void collectedErrorsAreMailedToTheAlarmAddress() throws Exception {
        int smtp = DaemonFixture.freePort();
        mail = new GreenMail(new ServerSetup(smtp, "127.0.0.1", "smtp"));
        mail.start();
        String name = "alarm" + System.nanoTime();
        Project project = DaemonFixture.project(name, "127.0.0.1:" + smtp);
        // The alarm address carries the run's unique name, so the recipient check cannot match a
        // row written by another run.
        try (Connection con = TestUnit.connect(); PreparedStatement st = con.prepareStatement(
                "INSERT INTO alarmdata (projectid, param_default, param_extra, emailaddresses) VALUES (?, 0, 1, ?)")) {
            st.setInt(1, project.getId());
            st.setString(2, name + "@alarm.example.org");
            st.executeUpdate();
        }
        UnitModel units = new UnitModel();
        // The message is built for the new project's id, which ties it to the alarmdata row
        // inserted above; its body is the text the mail body must contain.
        IDemonMessage error = DemonMessageFactory.getDemonMessage(1, project.getId());
        error.setBody("mailbox " + name + " unreachable");
        units.addErrorMessage(Global.DEFAULT_MANDANT_NAME, error);

        new ErrorMessageHandlerJob(Global.DEFAULT_MANDANT_NAME, units).run();

        MimeMessage[] received = mail.getReceivedMessages();
        assertEquals(1, received.length);
        assertEquals(name + "@alarm.example.org", received[0].getAllRecipients()[0].toString());
        assertEquals("Fehlermeldungen des E-Mail-Daemons", received[0].getSubject());
        assertTrue(GreenMailUtil.getBody(received[0]).contains("mailbox " + name + " unreachable"));
        // The job was given this same UnitModel instance, so this reads the very list the job
        // worked on.
        assertTrue(units.getErrorMessages(Global.DEFAULT_MANDANT_NAME).isEmpty());
    }
}
