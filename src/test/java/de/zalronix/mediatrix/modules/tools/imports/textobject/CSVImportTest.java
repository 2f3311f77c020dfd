/*
 * Checks the CSV text-object import end to end against the shared test database. A one-line
 * temporary file is written, CSVImport runs on a pooled connection inside a transaction, and a
 * join over textbaustein, textbaustein_kategorie and kategorie reads back the stored text and the
 * short name of its category. Autocommit is switched back on before the connection returns to the
 * pool.
 */
package de.zalronix.mediatrix.modules.tools.imports.textobject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.zalronix.base.dbpooling.DBConnectionPoolFactory;
import de.zalronix.mediatrix.TestUnit;
import de.zalronix.mediatrix.api.interfaces.IConnectionPool;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The CSV import of ImportTextobject (-import 0) stores each line key;text as a text object in the category
 * its key prefix names. Driven behind ImportTextobject.main, which ends the JVM.
 */
public class CSVImportTest {

    @BeforeClass
    public static void unit() throws Exception {
        TestUnit.home();
    }

    @Test
    public void importsTextObjectsFromCsv() throws Exception {
        // The base-36 nanoTime suffix makes the key unique per run, so the lookup by kurz_bez
        // finds only this run's row and not one left behind by an earlier run on the same
        // database.
        String key = "(A) J7 " + Long.toString(System.nanoTime(), 36);
        File csv = File.createTempFile("textobjects", ".csv");
        // The line has three semicolon-separated fields; the assertions expect only the second
        // field as the stored text, so the trailing "x" must not end up in it.
        Files.write(csv.toPath(), (key + ";Sehr geehrte Kundin, gerne helfen wir.;x\n").getBytes(StandardCharsets.UTF_8));
        IConnectionPool pool = DBConnectionPoolFactory.getPool();
        Connection con = pool.getCon();
        try {
            // The import writes on this connection with autocommit off, and the explicit commit
            // makes its rows permanent before they are queried.
            con.setAutoCommit(false);
            new CSVImport(con, csv.getPath()).start();
            con.commit();
            PreparedStatement ps = con.prepareStatement("SELECT t.lang_bez, k.kurz_bez FROM textbaustein t"
                    + " JOIN textbaustein_kategorie tk ON tk.t_id = t.id JOIN kategorie k ON k.id = tk.k_id WHERE t.kurz_bez = ?");
            ps.setString(1, key);
            ResultSet rs = ps.executeQuery();
            assertTrue(rs.next());
            assertEquals("Sehr geehrte Kundin, gerne helfen wir.", rs.getString(1));
            assertEquals(CSVImport.K_TITEL_A, rs.getString(2));
        } finally {
            // Autocommit is restored before release, so the next borrower of this pooled
            // connection does not inherit manual-commit mode.
            con.setAutoCommit(true);
            pool.releaseCon(con);
        }
    }
}
