package de.zalronix.mediatrix.server.report;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

/**
 * Report mit einer Spalte je Eintrag (Mitarbeiter, Teilprojekt): die Spalten werden einmal fuer die
 * gesamte Spanne gelesen, je Zeitraum bekommt jede Spalte ihre Zahl.
 */
public abstract class ColumnCountReport implements ReportGenerator {

    /** Ids der Spalten in Spaltenreihenfolge */
    protected final List<Integer> columnIds = new ArrayList<Integer>();
    private final Vector<String> columnNames = new Vector<String>();

    /** Liest die Spalten aus den Ergebniszeilen (Id, Name) der Abfrage. */
    protected void readColumns(Connection con, Query query) throws SQLException {
        for (Object[] row : query.rows(con)) {
            columnIds.add(((Number) row[0]).intValue());
            columnNames.add(String.valueOf(row[1]));
        }
    }

    public Enumeration<String> getColumnNames() {
        return columnNames.elements();
    }

    /** Haengt je Spalte die Zahl aus den Ergebniszeilen (Id, Zahl) an; fehlt die Id, 0. */
    protected void addCounts(List<Object> cells, List<Object[]> counts) {
        for (Integer id : columnIds) {
            long count = 0;
            for (Object[] row : counts) {
                if (((Number) row[0]).intValue() == id) {
                    count = ((Number) row[1]).longValue();
                }
            }
            cells.add(count);
        }
    }
}
