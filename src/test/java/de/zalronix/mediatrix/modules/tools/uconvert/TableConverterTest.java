/*
 * Inserts one notiz row whose body is a UTFCodec-encoded text, runs TableConverter and then
 * TableConverter2, and checks that the body still equals the encoded text before deleting the row.
 * The class runs on its own home from ownHome. The AfterClass method switches back to the shared
 * home, so test classes that run later in the same JVM get the shared database again.
 */
package de.zalronix.mediatrix.modules.tools.uconvert;

import static org.junit.Assert.assertEquals;

import de.zalronix.base.tools.encoder.UTFCodec;
import de.zalronix.mediatrix.TestUnit;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Both converters walk all their tables (every table and key column exists) and leave stored texts in their encoded form. */
public class TableConverterTest {

    /** The converters walk every row of their tables: a database of their own. */
    @BeforeClass
    public static void unit() throws Exception {
        TestUnit.ownHome();
    }

    @AfterClass
    public static void sharedUnit() throws Exception {
        TestUnit.home();
    }

    @Test
    public void convertersRunOverAllTables() throws Exception {
        // The text contains non-ASCII characters, and its per-run suffix keeps the row apart from
        // others.
        String text = "Gr\u00fc\u00dfe J7 " + Long.toString(System.nanoTime(), 36);
        int id;
        try (Connection con = TestUnit.connect(); Statement st = con.createStatement()) {
            // The next id is the highest id plus one. COALESCE turns the NULL of an empty table
            // into 0, so the first id is 1; with a highest id of 7 the row gets 8.
            ResultSet rs = st.executeQuery("SELECT COALESCE(MAX(id), 0) + 1 FROM notiz");
            rs.next();
            id = rs.getInt(1);
            PreparedStatement ps = con.prepareStatement("INSERT INTO notiz (id, body) VALUES (?, ?)");
            ps.setInt(1, id);
            ps.setString(2, UTFCodec.encode(text));
            ps.executeUpdate();
        }
        new TableConverter().convert();
        new TableConverter2().convert();
        try (Connection con = TestUnit.connect(); Statement st = con.createStatement()) {
            ResultSet rs = st.executeQuery("SELECT body FROM notiz WHERE id = " + id);
            rs.next();
            // Encoding the same text again gives the value that was inserted, so equality means
            // that neither converter changed the stored body.
            assertEquals(UTFCodec.encode(text), rs.getString(1));
            // The row is removed by id so that repeated runs do not leave test notes in the table.
            st.executeUpdate("DELETE FROM notiz WHERE id = " + id);
        }
    }
}
