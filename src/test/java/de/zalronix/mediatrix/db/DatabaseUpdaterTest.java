/*
 * Checks the database updater against the unit's database in three ways. The default administrator
 * must be readable through the server's operator API. A second updater run must keep an edited row
 * and re-create a dropped column. A fill document must skip a row that names an unknown column
 * while still filling the other table.
 */
package de.zalronix.mediatrix.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import de.zalronix.base.dbpooling.DBConnectionPoolFactory;
import de.zalronix.mediatrix.TestUnit;
import de.zalronix.mediatrix.api.API;
import de.zalronix.mediatrix.api.interfaces.IConnectionPool;
import de.zalronix.mediatrix.data.Operator;
import de.zalronix.mediatrix.db.updater.MediatrixUpdate;
import de.zalronix.mediatrix.db.updater.SQLUpdater;
import de.zalronix.mediatrix.db.updater.utils.DatabaseProperties;

import java.io.StringReader;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import javax.xml.transform.stream.StreamSource;

import org.junit.BeforeClass;
import org.junit.Test;

/** The updater creates the schema and default rows; the server reads them; a second run keeps the data. */
public class DatabaseUpdaterTest {

    @BeforeClass
    public static void unit() throws Exception {
        TestUnit.home();
    }

    @Test
    public void defaultAdministratorIsReadThroughTheServer() throws Exception {
        IConnectionPool pool = DBConnectionPoolFactory.getPool();
        // The connection is handed back to the pool in finally, so a failed assertion does not
        // keep it out of the pool.
        Connection con = pool.getCon();
        try {
            Operator admin = API.getServerAPI().getOperatorAPI().loadByLoginName(con, "admin");
            assertNotNull(admin);
            assertEquals("admin", admin.getLogin());
        } finally {
            pool.releaseCon(con);
        }
    }

    @Test
    public void secondRunKeepsRowsAndAddsMissingColumns() throws Exception {
        try (Connection con = TestUnit.connect(); Statement st = con.createStatement()) {
            // The edited name shows later whether the second run overwrites existing rows.
            // Dropping kunde.ort leaves the schema one column short, for the updater to restore.
            st.executeUpdate("UPDATE mitarbeiter SET name = 'kept' WHERE loginname = 'admin'");
            st.executeUpdate("ALTER TABLE kunde DROP COLUMN ort");
        }
        // Runs the updater's command-line entry point again, with the unit's configuration
        // directory, on a database that already holds data.
        MediatrixUpdate.main(new String[] {"-c", TestUnit.home().getPath(), "-Uf"});
        try (Connection con = TestUnit.connect(); Statement st = con.createStatement()) {
            ResultSet rs = st.executeQuery("SELECT name FROM mitarbeiter WHERE loginname = 'admin'");
            assertTrue(rs.next());
            assertEquals("kept", rs.getString(1));
            // Counts kunde.ort in the current schema through information_schema; a count of 1
            // means the updater added the column back.
            rs = st.executeQuery("SELECT COUNT(*) FROM information_schema.columns WHERE table_schema = DATABASE()"
                    + " AND table_name = 'kunde' AND column_name = 'ort'");
            rs.next();
            assertEquals(1, rs.getInt(1));
        }
    }

    @Test
    public void fillSkipsRowsNamingAMissingColumnAndFillsTheOtherTables() throws Exception {
        DatabaseProperties settings = new DatabaseProperties();
        settings.setProperty("dbAppendix", "mysql");
        settings.setProperty("dbHost", "127.0.0.1");
        settings.setProperty("dbPort", "3306");
        settings.setProperty("dbName", TestUnit.dbName());
        settings.setProperty("dbUser", TestUnit.USER);
        settings.setProperty("dbPassword", TestUnit.PASSWORD);
        SQLUpdater updater = new SQLUpdater(settings);
        try {
            // The mitarbeiter row names nosuchcolumn, so it must be skipped, but the rechte row
            // for mitarbeiterid 901 must still go in. The bezeichnung text carries its own quotes,
            // which gives the stored value filled that the query below compares with.
            updater.addFillXML(new StreamSource(new StringReader("<database version=\"2.2\">"
                    + "<table name=\"mitarbeiter\"><row><column name=\"id\">901</column><column name=\"nosuchcolumn\">1</column></row></table>"
                    + "<table name=\"rechte\"><row><column name=\"mitarbeiterid\">901</column><column name=\"bezeichnung\">'filled'</column>"
                    + "<column name=\"parameter\">0</column></row></table></database>")));
            updater.fillDbTables();
        } finally {
            updater.finish();
        }
        try (Connection con = TestUnit.connect(); Statement st = con.createStatement()) {
            // One row holds both counts: 0 for id 901 in mitarbeiter, because that row was
            // skipped, and 1 for the filled rechte row.
            ResultSet rs = st.executeQuery("SELECT (SELECT COUNT(*) FROM mitarbeiter WHERE id = 901),"
                    + " (SELECT COUNT(*) FROM rechte WHERE mitarbeiterid = 901 AND bezeichnung = 'filled')");
            rs.next();
            assertEquals(0, rs.getInt(1));
            assertEquals(1, rs.getInt(2));
            // Removes the filled rechte row so that a later run again counts exactly 1; no
            // mitarbeiter row was written, so none needs removing.
            st.executeUpdate("DELETE FROM rechte WHERE mitarbeiterid = 901");
        }
    }
}
