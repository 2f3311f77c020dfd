/*
 * Inserts a textbaustein row with no history, runs UpdateTo2.main with -update.textobject against
 * the unit home, and checks that exactly one history_tb_log row was made from it, holding its long
 * text, aktiv 1 and its sprache 2.
 */
package de.zalronix.mediatrix.update.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.zalronix.base.tools.connect.ServerSequencer;
import de.zalronix.mediatrix.TestUnit;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.BeforeClass;
import org.junit.Test;

/** -update.textobject gives each text object without history its first, active history entry. */
public class UpdateTo2Test {

    @BeforeClass
    public static void unit() throws Exception {
        TestUnit.home();
    }

    @Test
    public void createsMissingTextObjectHistory() throws Exception {
        int id = ServerSequencer.GetId("textbaustein");
        String text = "J7 Langtext " + id;
        try (Connection con = TestUnit.connect(); Statement st = con.createStatement()) {
            // Inserted before main runs, so this id has no history entry yet.
            st.executeUpdate("INSERT INTO textbaustein (id, kurz_bez, lang_bez, sprache, geloeschtam) VALUES (" + id
                    + ", 'J7', '" + text + "', 2, 0)");
            UpdateTo2.main(new String[] {"-config", TestUnit.home().getPath(), "-update.textobject"});
            ResultSet rs = st.executeQuery("SELECT langb, aktiv, sprache FROM history_tb_log WHERE tbid = " + id);
            assertTrue(rs.next());
            assertEquals(text, rs.getString(1));
            assertEquals(1, rs.getInt(2));
            assertEquals(2, rs.getInt(3));
            // A second row for the id would fail here: exactly one entry is expected.
            assertFalse(rs.next());
        }
    }
}
