/*
 * Starts a CapacityDemon for a new project whose subproject has one new question received a minute
 * ago. The test waits up to 20 seconds for the daemon's first file in a temporary folder, stops
 * the daemon, and checks the file's name prefix and its fourth line, which is the subproject's
 * row.
 */
package de.zalronix.mediatrix.server.demon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.zalronix.mediatrix.TestUnit;
import de.zalronix.base.tools.connect.ServerSequencer;
import de.zalronix.mediatrix.data.Project;
import de.zalronix.mediatrix.data.Subproject;
import de.zalronix.mediatrix.server.daemon.DaemonFixture;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The capacity daemon writes, at once and then every 30 minutes, the capacity report of the last 30 minutes to a file. */
public class CapacityDemonTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void unit() throws Exception {
        TestUnit.home();
    }

    @Test
    public void writesTheReportFile() throws Exception {
        String name = "capacity" + System.nanoTime();
        Project project = DaemonFixture.project(name, "127.0.0.1:1");
        Subproject subproject = DaemonFixture.subproject(project, name, 0);
        // Status 'neu' and an email_date one minute back put the question inside the last 30
        // minutes, so it counts as received and open but not completed.
        try (Connection con = TestUnit.connect();
                PreparedStatement st = con.prepareStatement("INSERT INTO frage (id, teilprojektid, status, email_date) VALUES (?, ?, 'neu', ?)")) {
            st.setInt(1, ServerSequencer.GetId("frage"));
            st.setInt(2, subproject.getId());
            st.setLong(3, System.currentTimeMillis() - 60000);
            st.executeUpdate();
        }
        File dir = folder.getRoot();
        CapacityDemon demon = new CapacityDemon(project.getName(), dir.getPath());
        demon.start();
        // Polls every 50 ms for up to 20 s; if no file appears by then, the loop ends and the file
        // count assertion fails instead of the test hanging.
        long until = System.currentTimeMillis() + 20000;
        while (dir.list().length == 0 && System.currentTimeMillis() < until) {
            Thread.sleep(50);
        }
        // The daemon is stopped and joined with a 10 s bound before its file is read, so it cannot
        // still be writing, and a daemon that fails to stop cannot hold the test forever.
        demon.suicide();
        demon.join(10000);

        File[] files = dir.listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName().startsWith(project.getName() + "-"));
        List<String> lines = Files.readAllLines(files[0].toPath(), Charset.defaultCharset());
        // The subproject's row is the last of the four lines; with a capacity of 0.0, the
        // completed-per-capacity cell is expected to be empty.
        assertEquals(4, lines.size());
        // subproject, received, completed, open, capacity, completed per capacity
        assertEquals("\"" + name + "\",\"1\",\"0\",\"1\",\"0.0\",\"\"", lines.get(3));
    }
}
