package de.zalronix.mediatrix.server.demon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

/**
 * The legacy archive program checks the licence when its class loads: without the function group
 * it refuses before main (archive, restore, attachments to the file system) can run.
 */
public class ArchiveSchedulerTest {

    @Test
    public void refusedWithoutLicence() throws Exception {
        try {
            ArchiveScheduler.main(new String[] {"--usage"});
            fail("ran without licence");
        } catch (VerifyError refused) {
            assertEquals("Checksum of Socket-Connection does not match current timestamp", refused.getMessage());
        }
    }
}
