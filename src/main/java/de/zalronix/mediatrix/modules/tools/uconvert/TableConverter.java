/*
 * Rewrites the text columns of a fixed list of tables through UTFCodec, row by row, over one
 * database connection. For each table, the column metadata picks out the columns whose JDBC class
 * is String. For each such column, every id is read, each row's value is decoded repeatedly and
 * then encoded once, and the row is updated when the result differs from the decoded text. A
 * failure on one column is logged and the next column runs, but a failure while reading a table's
 * metadata ends the whole run.
 */
package de.zalronix.mediatrix.modules.tools.uconvert;

import de.zalronix.base.dbpooling.DBConnection;
import de.zalronix.base.tools.encoder.UTFCodec;
import de.zalronix.mediatrix.modules.tools.logger.Log;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Iterator;

public class TableConverter {

    /**
     * Opened in the constructor, this connection serves every query and update of the run.
     */
    private final DBConnection con;

    UTFCodec codec = new UTFCodec();

    public TableConverter() throws Exception {
        con = new DBConnection();
    }

    /**
     * Tables are handled one at a time in this order, and each table is finished column by column
     * before the next starts.
     */
    public void convert() throws SQLException {

        // ChatAttachement, ChatMessage: the schema has no such tables
        convert("faqanswer");
        convert("faqquestion");
        convert("htmlattachement");
        convert("htmltemplate");
        convert("antwort");
        convert("attachment");
        convert("buzzword");
        convert("email");
        convert("emailliste");
        convert("filter");
        convert("frage");
        convert("kampagnenart");
        convert("kategorie");
        convert("konto");
        convert("kunde");
        convert("mitarbeiter");
        convert("mitarbeiteraktion");
        convert("projekt");
        convert("schlagwort");
        convert("schlagwortkategorie");
        convert("servicecenter");
        convert("sessions");
        convert("teilprojekt");
        convert("textbaustein");
        convert("vorgang");
        convert("notiz");
        convert("notiz_attachment");
        convert("termin");
        convert("adressbuch");
        convert("aufgabe");

    }

    public void convert(String tableName) throws SQLException {

        HashSet<String> column = new HashSet<String>();

        {
            Statement st = con.getConnection().createStatement();
            // The always-false condition returns no rows but still gives metadata for every
            // column.
            ResultSet rs = st.executeQuery("select * from " + tableName + " where 1 = 0");
            ResultSetMetaData rsmd = rs.getMetaData();
            int colmnCount = rsmd.getColumnCount();
            for (int i = 1; i <= colmnCount; i++) {
                String classname = rsmd.getColumnClassName(i);
                // Only columns the driver maps to java.lang.String are converted; numeric, date
                // and binary columns are left as they are.
                if (classname.equals(String.class.getName())) {
                    String name = rsmd.getColumnName(i);
                    column.add(name);
                }
            }
            rs.close();
            st.close();
        }

        if (!column.isEmpty()) {

            Iterator iter = column.iterator();
            while (iter.hasNext()) {
                String columnName = (String) iter.next();
                Log.message("Konvertiere Tabelle " + tableName + " Spalte " + columnName);
                try {
                    // The key column is "id" for every table.
                    convert(tableName, "id", columnName);
                } catch (SQLException ex) {
                    Log.message("SQLException Tabelle " + tableName + " Spalte " + columnName);
                    Log.exception(ex, true);
                }
            }

        }

    }

    /**
     * Loads every key and closes that query before the per-row selects and updates begin, so only
     * one statement is open at a time.
     */
    private void convert(String table, String primarykey, String column) throws SQLException {

        String selectPrimaryKey = "select " + primarykey + " from " + table;

        PreparedStatement st = con.getConnection().prepareStatement(selectPrimaryKey);
        ResultSet rs;
        try {
            rs = st.executeQuery();
        } catch (SQLException ex) {
            st.close();
            throw ex;
        }

        HashSet ht = new HashSet();
        Integer key;
        String selectColumn;
        String updateColumn;
        String value;
        String valuenew;
        String decoded;
        boolean loaded;
        int count = 0;

        while (rs.next()) {
            // Keys are read with getInt into a HashSet, so equal ids collapse into one entry and
            // rows are visited in no fixed order.
            int k = rs.getInt(primarykey);
            ht.add(new Integer(k));
        }

        rs.close();
        st.close();

        Iterator iter = ht.iterator();
        while (iter.hasNext()) {
            key = (Integer) iter.next();

            // The key is an Integer, so its decimal text is placed directly into the statement.
            selectColumn = "select " + column + " from " + table + " where " + primarykey + "=" + key;

            st = con.getConnection().prepareStatement(selectColumn);

            ResultSet load;
            try {
                load = st.executeQuery();
            } catch (SQLException ex) {
                st.close();
                throw ex;
            }

            loaded = false;
            value = null;

            // A row deleted after the keys were read yields no result and is skipped.
            if (load.next()) {
                loaded = true;

                value = load.getString(column);
                decoded = UTFCodec.decode(value);

                // decode repeatedly while the value still shrinks
                while (decoded != null && value != null && decoded.length() < value.length()) {
                    // Each pass decodes once. The loop stops once one more decode no longer
                    // shortens the text.
                    value = decoded;
                    decoded = UTFCodec.decode(value);
                }

                // Encoding runs once on the fully decoded text, so a value decoded twice is
                // encoded only once.
                valuenew = UTFCodec.encode(value);

                // No update is made when encoding leaves the decoded text unchanged, or when
                // encode returns null, because value then becomes null.
                if (valuenew != null && valuenew.equals(value)) {
                    loaded = false;
                }

                value = valuenew;
            }
            load.close();
            st.close();

            if (loaded && value != null) {
                updateColumn = "update " + table + " set " + column + " = ? where " + primarykey + "=" + key;
                st = con.getConnection().prepareStatement(updateColumn);
                st.setString(1, value);
                // The counter rises before the update runs, so a failed update still counts in the
                // logged total.
                count++;
                try {
                    st.executeUpdate();
                } catch (SQLException ex) {
                    Log.message("SQL:" + updateColumn);
                    Log.message("value:" + value);
                    Log.exception(ex, true);
                }
                st.close();
            }
        }

        st.close();

        Log.message("Konvertierte " + count + " Zeilen");

    }

    public static void main(String[] args) throws Exception {
        TableConverter conv = new TableConverter();
        conv.convert();
    }

}
