package de.zalronix.mediatrix.server.demon;

import static org.junit.Assert.assertTrue;

import de.zalronix.mediatrix.TestUnit;
import de.zalronix.mediatrix.data.Project;
import de.zalronix.mediatrix.server.daemon.DaemonFixture;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Without the licensed function group the engine-process daemon starts no process thread (the
 * refusal is only logged); the projects it would walk are those of the service centre.
 */
public class ContexProcessDemonTest {

    @BeforeClass
    public static void unit() throws Exception {
        TestUnit.home();
    }

    @Test
    public void walksTheServiceCentreProjects() throws Exception {
        Project project = DaemonFixture.project("contexprocess" + System.nanoTime(), "127.0.0.1:1");
        boolean found = false;
        for (Project p : new ContexProcessDemon(1).getProjekte()) {
            found |= p.getId() == project.getId();
        }
        assertTrue(found);
    }
}
