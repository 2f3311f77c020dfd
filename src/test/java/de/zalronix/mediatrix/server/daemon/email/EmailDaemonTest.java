package de.zalronix.mediatrix.server.daemon.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import de.zalronix.base.Global;
import de.zalronix.mediatrix.TestUnit;

import java.util.Collections;

import org.junit.Test;

/** The licence stand-in grants no function group, so the mail daemon's start refuses with its own message. */
public class EmailDaemonTest {

    @Test
    public void startIsRefusedWithoutLicence() throws Exception {
        TestUnit.home();
        try {
            new EmailDaemon(Collections.singletonList(Global.DEFAULT_MANDANT_NAME), 1, 1);
            fail("started without licence");
        } catch (VerifyError refused) {
            assertEquals("Checksum of Socket-Connection does not match current timestamp", refused.getMessage());
        }
    }
}
