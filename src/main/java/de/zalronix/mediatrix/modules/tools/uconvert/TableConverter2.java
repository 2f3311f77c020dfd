/*
 * Rewrites String-typed columns through UTFCodec in the same way as TableConverter, but identifies
 * rows by where-clause strings, so tables with composite keys or keys other than "id" can be
 * handled. For each table, getPrimaryKeys runs once and builds one "col=value AND ..." clause per
 * row, and that set is reused for every String column. Each row's value is decoded while it
 * shrinks, encoded once, and written back when the result differs from the decoded text. A
 * column's SQLException is logged and the next column follows, but errors while reading metadata
 * or keys end the run.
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

public class TableConverter2 {

    /**
     * One connection, created in the constructor, serves all queries and updates of the run.
     */
    private DBConnection con;

    UTFCodec codec = new UTFCodec();

    public TableConverter2() throws Exception {
        con = new DBConnection();
    }

    public void convert() throws SQLException {

        // ChatAttachement, ChatMessage, FAQSemWords: the schema has no such tables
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
        convert("ordner");

        // tables without a single "id" primary key
        convert("autoreply", new String[] { "emaildate" });
        convert("mitarbeiterlog", new String[] { "zeit" });
        convert("mitarbeiter_telefon", new String[] { "mitarbeiterid" });
        convert("ptmelog", new String[] { "projectid", "stamp" });
        convert("termin_entryid", new String[] { "terminid", "mitarbeiterid" });

    }

    public void convert(String tableName) throws SQLException {
        // Equivalent to passing the single key column "id".
        convert(tableName, new String[] { "id" });
    }

    public void convert(String tableName, String[] primarys) throws SQLException {

        HashSet<String> column = new HashSet<String>();

        {
            Statement st = con.getConnection().createStatement();
            // The false condition returns no rows, but the metadata still describes every column.
            ResultSet rs = st.executeQuery("select * from " + tableName + " where 1 = 0");
            ResultSetMetaData rsmd = rs.getMetaData();
            int colmnCount = rsmd.getColumnCount();
            for (int i = 1; i <= colmnCount; i++) {
                String classname = rsmd.getColumnClassName(i);
                // Only columns reported as java.lang.String are converted.
                if (classname.equals(String.class.getName())) {
                    String name = rsmd.getColumnName(i);
                    column.add(name);
                }
            }
            rs.close();
            st.close();
        }

        if (!column.isEmpty()) {

            // Keys are fetched once per table, before any column is rewritten, so every column of
            // the table uses the same set of row clauses.
            HashSet ht = getPrimaryKeys(tableName, primarys);

            Iterator iter = column.iterator();
            while (iter.hasNext()) {
                String columnName = (String) iter.next();
                Log.message("Konvertiere Tabelle " + tableName + " Spalte " + columnName);
                try {
                    convert(tableName, columnName, ht);
                } catch (SQLException ex) {
                    Log.message("SQLException Tabelle " + tableName + " Spalte " + columnName);
                    Log.exception(ex, true);
                }
            }
        }

    }

    /**
     * Each entry of primarykeys is a finished where clause from getPrimaryKeys and is inserted as
     * it stands into both the select and the update.
     */
    private void convert(String table, String column, HashSet primarykeys) throws SQLException {

        PreparedStatement st;
        String key;
        String selectColumn;
        String updateColumn;
        String value;
        String valuenew;
        String decoded;
        boolean loaded;
        int count = 0;

        Iterator iter = primarykeys.iterator();
        while (iter.hasNext()) {
            key = (String) iter.next();

            selectColumn = "select " + column + " from " + table + " where " + key;

            st = con.getConnection().prepareStatement(selectColumn);
            try {

            // The finally block closes the select statement whether the query succeeds or throws.
            // A thrown SQLException leaves this method and is logged for that column by the
            // caller.
            ResultSet load = st.executeQuery();

            loaded = false;
            value = null;

            // If no row matches the clause, nothing is loaded and nothing is written.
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

                // Encoding runs once on the fully decoded text.
                valuenew = UTFCodec.encode(value);

                // If the text is unchanged after encoding, or encode returns null, the row is left
                // as it is.
                if (valuenew != null && valuenew.equals(value)) {
                    loaded = false;
                }

                value = valuenew;
            }
            load.close();
            } finally {
                st.close();
            }

            if (loaded && value != null) {
                updateColumn = "update " + table + " set " + column + " = ? where " + key;
                st = con.getConnection().prepareStatement(updateColumn);
                st.setString(1, value);
                // The counter rises before the update runs, so failed updates also count toward
                // the logged total.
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
            // Closes the last statement again; JDBC treats close on an already closed statement as
            // having no effect.
            st.close();
        }

        Log.message("Konvertierte " + count + " Zeilen");

    }

    /**
     * Builds one "key=value AND ..." where clause per row of the table.
     */
    private HashSet getPrimaryKeys(String table, String[] primarys) throws SQLException {

        HashSet ht = new HashSet();

        StringBuffer primarykey = new StringBuffer();

        // Builds ",a,b" and then drops the first comma to give the select list "a,b". primarys
        // must hold at least one name, because deleteCharAt(0) throws on an empty buffer.
        for (int i = 0; i < primarys.length; i++) {
            primarykey.append(",");
            primarykey.append(primarys[i]);
        }

        primarykey.deleteCharAt(0);

        String selectPrimaryKey = "select " + primarykey.toString() + " from " + table;

        PreparedStatement st = con.getConnection().prepareStatement(selectPrimaryKey);

        ResultSet rs = st.executeQuery();

        while (rs.next()) {

            primarykey = new StringBuffer();

            for (int i = 0; i < primarys.length; i++) {
                primarykey.append(primarys[i]);
                primarykey.append("=");
                // Each key value is read with getInt, so the key columns must be readable as
                // integers. For example, projectid 7 and stamp 123 give "projectid=7 AND
                // stamp=123".
                primarykey.append(rs.getInt(primarys[i]));
                if (i < primarys.length - 1) {
                    primarykey.append(" AND ");
                }
            }

            // Rows with identical key values produce the same clause and collapse into one entry
            // of the set.
            ht.add(primarykey.toString());
        }

        rs.close();
        st.close();

        return ht;

    }

    public static void main(String[] args) throws Exception {
        TableConverter2 conv = new TableConverter2();
        conv.convert();
    }

}
