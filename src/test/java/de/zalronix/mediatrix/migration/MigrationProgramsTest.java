/*
 * Tests migration programs by writing rows with the helpers from MigrationToolsTest and then
 * starting the program through run(). run() launches a separate JVM with this JVM's class path and
 * collects its exit status and combined output in a Result, and the tests then read the tables
 * back. The home directory from TestUnit.ownHome() is passed to each program as -u, -c or
 * --config, and sharedUnit() switches back to the shared home afterwards. One test calls
 * WhiteKeyPreparation.prepareMetainf directly on a connection borrowed from the pool.
 */
package de.zalronix.mediatrix.migration;

import static de.zalronix.mediatrix.migration.MigrationToolsTest.longValue;
import static de.zalronix.mediatrix.migration.MigrationToolsTest.newProject;
import static de.zalronix.mediatrix.migration.MigrationToolsTest.newSubproject;
import static de.zalronix.mediatrix.migration.MigrationToolsTest.update;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.zalronix.base.dbpooling.DBConnectionPoolFactory;
import de.zalronix.base.tools.connect.ServerSequencer;
import de.zalronix.contex.impl.document.CDocumentContainer;
import de.zalronix.contex.impl.document.text.string.StringDocument;
import de.zalronix.contex.interfaces.document.CDocument;
import de.zalronix.mediatrix.TestUnit;
import de.zalronix.mediatrix.api.API;
import de.zalronix.mediatrix.api.factories.MetaInformationFactory;
import de.zalronix.mediatrix.api.interfaces.IConnectionPool;
import de.zalronix.mediatrix.data.metainformation.MetaInformationInt;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The migration programs that end with System.exit, each started as its own process (java -cp ... CLASS ARGS) on
 * rows written first; and WhiteKeyPreparation's job as its main() calls it.
 */
public class MigrationProgramsTest {

    /**
     * Set once before any test; the child programs receive it as their configuration directory.
     */
    private static String home;

    /** The migrations change whole tables: a database of their own. */
    @BeforeClass
    public static void unit() throws Exception {
        home = TestUnit.ownHome().getPath();
    }

    @AfterClass
    public static void sharedUnit() throws Exception {
        TestUnit.home();
    }

    @Test
    public void setArchiveSettingsResetsAnUnusableSettingByUnitHome() throws Exception {
        int project = newProject();
        int setting = ServerSequencer.GetId("projektarchiv");
        // The setting starts with aktiv 0 and minalter 0. After the run the test expects minalter
        // 365 and aktiv 2.
        update("INSERT INTO projektarchiv (id, projektid, aktiv, minalter) VALUES (?, " + project + ", 0, 0)", setting);
        Result run = run(SetArchiveSettings.class, "-u", home);
        assertEquals(run.output, 0, run.exit);
        assertEquals(run.output, 365, longValue("SELECT minalter FROM projektarchiv WHERE id=?", setting));
        assertEquals(2, longValue("SELECT aktiv FROM projektarchiv WHERE id=?", setting));
    }

    /** The licence stand-in refuses to register the question, so it gets no white key; the tool ends with status 1. */
    @Test
    public void setWhiteKeyWritesNoKeyWithoutLicence() throws Exception {
        int subproject = newSubproject(newProject());
        int email = ServerSequencer.GetId("email");
        update("INSERT INTO email (id, kontoname) VALUES (?, 'j5whitekey')", email);
        int question = ServerSequencer.GetId("frage");
        // The question starts with an empty whitekey. The test expects exit status 1, a
        // LicensingException line in the output, and the whitekey still empty.
        update("INSERT INTO frage (id, emailid, teilprojektid, whitekey) VALUES (?, " + email + ", " + subproject + ", '')", question);
        Result run = run(SetWhiteKey.class, "-u", home);
        assertEquals(run.output, 1, run.exit);
        assertTrue(run.output, run.output.contains("LicensingException: No licence"));
        assertEquals("", stringValue(question));
    }

    @Test
    public void migrationStarterRunsTheMigrations() throws Exception {
        int email = ServerSequencer.GetId("email");
        update("INSERT INTO email (id, typ, subject, sender, emaildate) VALUES (?, 3, 'j5 subject', 'j5@example.org', 1234)", email);
        int question = ServerSequencer.GetId("frage");
        update("INSERT INTO frage (id, emailid) VALUES (?, " + email + ")", question);
        // The email's emaildate of 1234 must be copied into the question's email_date column.
        Result run = run(MigrationStarter.class, "-c", home, "-S", "--questiontablemigrationQuestionTableMigrationsteps", "2000");
        assertEquals(run.output, 0, run.exit);
        assertTrue(run.output, run.output.contains("Migration executed successfully!"));
        assertEquals(1234, longValue("SELECT email_date FROM frage WHERE id=?", question));
    }

    @Test
    public void migrationStarterWithoutConfigPrintsHelp() throws Exception {
        // With no -c the program prints its usage line and still exits with status 0.
        Result run = run(MigrationStarter.class, "-S");
        assertEquals(run.output, 0, run.exit);
        assertTrue(run.output, run.output.contains("usage: java " + MigrationStarter.class.getName()));
    }

    @Test
    public void whiteKeyPreparationGivesEveryDocumentItsQuestionUri() throws Exception {
        int email = ServerSequencer.GetId("email");
        update("INSERT INTO email (id) VALUES (?)", email);
        int question = ServerSequencer.GetId("frage");
        update("INSERT INTO frage (id, emailid) VALUES (?, " + email + ")", question);
        // Builds two string documents in one container and stores them as the meta information of
        // the email behind the question.
        CDocumentContainer<CDocument> container = new CDocumentContainer<CDocument>();
        container.addDocument(new StringDocument("first", "text one"));
        container.addDocument(new StringDocument("second", "text two"));
        MetaInformationInt meta = MetaInformationFactory.createMetaInformation("DocumentContainer");
        meta.setEmailId(email);
        meta.setContent(container);
        IConnectionPool pool = DBConnectionPoolFactory.getPool();
        Connection con = pool.getCon();
        try {
            API.getServerAPI().getMetaInformationAPI().store(con, meta);
            // Maps the stored meta information's id to the question id; prepareMetainf uses this
            // map to find the question for the meta.
            HashMap<Integer, Integer> metaQuestMap = new HashMap<Integer, Integer>();
            metaQuestMap.put(meta.getId(), question);
            // The StringWriter only collects the log text, which the test ignores.
            WhiteKeyPreparation.prepareMetainf(new PrintWriter(new StringWriter()), con, meta.getId(), metaQuestMap);
            @SuppressWarnings("unchecked")
            CDocumentContainer<CDocument> stored = (CDocumentContainer<CDocument>) API.getServerAPI()
                    .getMetaInformationAPI().load(con, meta.getId()).getContent();
            assertEquals("question://" + question, stored.getDocument(0).getUri());
            assertEquals("question://" + question + "/2", stored.getDocument(1).getUri());
        } finally {
            // Runs even when an assertion fails, so the connection always goes back to the pool.
            pool.releaseCon(con);
        }
    }

    /** As its usage message says, --config may name mediatrix.properties itself. */
    @Test
    public void whiteKeyPreparationTakesThePropertiesFile() throws Exception {
        // Passes the properties file itself rather than the home directory.
        Result run = run(WhiteKeyPreparation.class, "--config", new File(home, "mediatrix.properties").getPath());
        assertEquals(run.output, 0, run.exit);
        assertTrue(run.output, run.output.contains("Checked 0 of "));
    }

    private static String stringValue(int question) throws Exception {
        try (Connection con = TestUnit.connect();
                java.sql.PreparedStatement st = con.prepareStatement("SELECT whitekey FROM frage WHERE id=?")) {
            st.setInt(1, question);
            java.sql.ResultSet rs = st.executeQuery();
            assertTrue(rs.next());
            return rs.getString(1);
        }
    }

    /**
     * Holds the child process's exit status and its stdout and stderr as one text.
     */
    static final class Result {
        int exit;
        String output;
    }

    /** Starts the program's main() in a JVM of its own, as the README's command does. */
    static Result run(Class<?> program, String... args) throws Exception {
        // Uses the java executable from this JVM's java.home with the same class path, so the
        // child sees the same classes and configuration.
        List<String> command = new ArrayList<String>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), program.getName()));
        command.addAll(Arrays.asList(args));
        // Each run gets a fresh temporary working directory, so files the program writes relative
        // to its working directory land there rather than in the project.
        File work = Files.createTempDirectory("j5run").toFile();
        File out = new File(work, "output.txt");
        // Merging stderr into a file keeps stack traces in the output and stops a full pipe buffer
        // from blocking the child.
        Process process = new ProcessBuilder(command).directory(work).redirectErrorStream(true)
                .redirectOutput(out).start();
        // Waits at most 120 seconds and fails the test if the program is still running then.
        assertTrue("program did not end", process.waitFor(120, TimeUnit.SECONDS));
        Result result = new Result();
        // exitValue is available here because waitFor returned true only once the process ended.
        result.exit = process.exitValue();
        result.output = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
        return result;
    }
}
