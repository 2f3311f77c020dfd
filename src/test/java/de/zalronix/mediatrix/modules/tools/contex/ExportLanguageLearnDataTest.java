/*
 * Inserts one mail and 150 questions pointing at it in language 17, runs the export into a temp
 * folder, and deletes the rows again. It then checks the written files: some file under learn/17
 * must hold the subject and the body, and test/17/150.txt and a test/0 folder must exist.
 */
package de.zalronix.mediatrix.modules.tools.contex;

import static org.junit.Assert.assertTrue;

import de.zalronix.base.tools.connect.ServerSequencer;
import de.zalronix.mediatrix.TestUnit;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Statement;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The export writes subject and body of each question's mail into learn/&lt;language&gt;/ under the folder given,
 * the 150th and later ones into test/&lt;language&gt;/.
 */
public class ExportLanguageLearnDataTest {

    @BeforeClass
    public static void unit() throws Exception {
        TestUnit.home();
    }

    @Test
    public void writesMailsPerLanguage() throws Exception {
        // The unique subject marks this mail among the others the export writes.
        String subject = "J7 Sprache " + Long.toString(System.nanoTime(), 36);
        int email = ServerSequencer.GetId("email");
        File dir = Files.createTempDirectory("language").toFile();
        try (Connection con = TestUnit.connect(); Statement st = con.createStatement()) {
            st.executeUpdate("INSERT INTO email (id, subject, body) VALUES (" + email + ", '" + subject + "', 'Bonjour')");
            // 150 questions in language 17 make the export reach at least the 150th mail of that
            // language, so a file lands under test/17.
            for (int i = 0; i < 150; i++) {
                st.executeUpdate("INSERT INTO frage (id, emailid, sprache) VALUES (" + ServerSequencer.GetId("frage") + ", " + email + ", 17)");
            }
            try {
                ExportLanguageLearnData.main(new String[] {dir.getPath()});
            } finally {
                // Cleanup runs in finally, questions first, as they point at the mail through
                // emailid.
                st.executeUpdate("DELETE FROM frage WHERE emailid = " + email);
                st.executeUpdate("DELETE FROM email WHERE id = " + email);
            }
        }
        boolean found = false;
        // Other rows in the shared database may come first, so the file number of this mail is not
        // fixed; |= accepts it in any file.
        for (File f : new File(dir, "learn/17").listFiles()) {
            String text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
            found |= text.contains(subject) && text.contains("Bonjour");
        }
        assertTrue(found);
        assertTrue(new File(dir, "test/0").isDirectory());
        assertTrue(new File(dir, "test/17/150.txt").exists());
    }
}
