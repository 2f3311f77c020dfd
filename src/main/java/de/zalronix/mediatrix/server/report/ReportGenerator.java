package de.zalronix.mediatrix.server.report;

import de.zalronix.mediatrix.data.ReportData;
import de.zalronix.mediatrix.server.connect.SqlInBuilder;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.commons.dbutils.DbUtils;

/**
 * Erzeugt eine Reportzeile fuer einen Zeitraum; dazu die gemeinsamen Hilfen der Reports
 * (Zeile aus Werten, SQL mit Parametern).
 */
public interface ReportGenerator {

    /** Ein Tag in ms; die Zaehler in emailreport und teilprojektreport gelten je Tag ab startdatum. */
    long DAY = 86400000L;

    ReportData.ReportRow getReportRow(Connection con, long startTime, long endTime, int eMailTyp) throws SQLException;

    /** Eine Reportzeile aus ihren Werten in Spaltenreihenfolge. */
    class Row extends ReportData.ReportRow {
        private static final long serialVersionUID = 1L;
        private final List<Object> cells = new ArrayList<Object>();

        public Row(Object... cells) {
            this.cells.addAll(Arrays.asList(cells));
        }

        public Row(List<Object> cells) {
            this.cells.addAll(cells);
        }

        @Override
        protected List<Object> values() {
            return new ArrayList<Object>(cells);
        }
    }

    /** Ein SQL-Text mit seinen ?-Parametern, Stueck fuer Stueck zusammengesetzt. */
    class Query {
        private final StringBuilder sql = new StringBuilder();
        private final List<Object> params = new ArrayList<Object>();

        public Query(String text, Object... values) {
            add(text, values);
        }

        public Query add(String text, Object... values) {
            sql.append(text);
            params.addAll(Arrays.asList(values));
            return this;
        }

        /** " AND spalte IN (?,?,..)"; eine leere Liste trifft nichts. */
        public Query in(String column, Collection<?> values) {
            sql.append(" AND").append(SqlInBuilder.makeSQLInFromList(column,
                    Collections.nCopies(values.size(), "?"), true));
            params.addAll(values);
            return this;
        }

        /** E-Mail-Typ: ein Wert groesser 0 schraenkt auf diesen Typ ein, sonst alle Typen. */
        public Query typ(String column, int eMailTyp) {
            if (eMailTyp > 0) {
                add(" AND " + column + " = ?", eMailTyp);
            }
            return this;
        }

        /** Art der Mails: 1 nur offene, 2 nur erledigte Fragen, sonst alle. */
        public Query kind(String statusColumn, int emailKind) {
            if (emailKind == 1) {
                add(" AND " + statusColumn + " <> 'erledigt'");
            } else if (emailKind == 2) {
                add(" AND " + statusColumn + " = 'erledigt'");
            }
            return this;
        }

        /** Alle Zeilen des Ergebnisses, je Zeile die Spaltenwerte. */
        public List<Object[]> rows(Connection con) throws SQLException {
            List<Object[]> result = new ArrayList<Object[]>();
            PreparedStatement st = null;
            ResultSet rs = null;
            try {
                st = con.prepareStatement(sql.toString());
                for (int i = 0; i < params.size(); i++) {
                    st.setObject(i + 1, params.get(i));
                }
                rs = st.executeQuery();
                int count = rs.getMetaData().getColumnCount();
                while (rs.next()) {
                    Object[] row = new Object[count];
                    for (int i = 0; i < count; i++) {
                        row[i] = rs.getObject(i + 1);
                    }
                    result.add(row);
                }
            } finally {
                DbUtils.closeQuietly(rs);
                DbUtils.closeQuietly(st);
            }
            return result;
        }

        /** Die Werte der ersten Ergebniszeile als Zahlen (NULL wird 0); keine Zeile ergibt Nullen. */
        public long[] numbers(Connection con) throws SQLException {
            List<Object[]> rows = rows(con);
            if (rows.isEmpty()) {
                return new long[0];
            }
            Object[] row = rows.get(0);
            long[] result = new long[row.length];
            for (int i = 0; i < row.length; i++) {
                result[i] = row[i] instanceof Number ? ((Number) row[i]).longValue() : 0;
            }
            return result;
        }

        /** Die erste Ergebniszeile als Reportzeile aus Zahlen. */
        public Row numberRow(Connection con) throws SQLException {
            List<Object> cells = new ArrayList<Object>();
            for (long n : numbers(con)) {
                cells.add(n);
            }
            return new Row(cells);
        }

        public long number(Connection con) throws SQLException {
            long[] n = numbers(con);
            return n.length == 0 ? 0 : n[0];
        }

        /** Ein Report mit den Ueberschriften und einer Zeile je Ergebniszeile. */
        public ReportData table(Connection con, String... headers) throws SQLException {
            ReportData rd = new ReportData();
            for (String header : headers) {
                rd.addColumnHeader(header);
            }
            for (Object[] row : rows(con)) {
                if (!rd.addRow(new Row(row))) {
                    break;
                }
            }
            return rd;
        }
    }

    /** Ueberschriften (Bundle-Schluessel) "ReportData.<name>.<nr>" */
    static String[] headers(String name, int count) {
        String[] headers = new String[count];
        for (int i = 0; i < count; i++) {
            headers[i] = "ReportData." + name + "." + i;
        }
        return headers;
    }

    /** Beginn des Tages (lokale Zeit) des Zeitpunkts */
    static long dayStart(long millis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /** Zeitpunkt als Text einer Reportzelle */
    static String time(long millis) {
        return new SimpleDateFormat("dd.MM.yyyy HH:mm").format(new Date(millis));
    }

    /** Zerlegt eine durch Komma (oder Semikolon/Leerzeichen) getrennte Id-Liste. */
    static List<Integer> ids(String list) {
        List<Integer> ids = new ArrayList<Integer>();
        if (list != null) {
            for (String s : list.split("[,; ]+")) {
                if (s.trim().length() > 0) {
                    ids.add(Integer.valueOf(s.trim()));
                }
            }
        }
        return ids;
    }
}
