package de.zalronix.mediatrix.server.report;

import de.zalronix.mediatrix.data.ReportData;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

/**
 * Verteilung der Mails der gegebenen Teilprojekte auf die Mitarbeiter: je Zeitraum Beginn, Ende
 * und je Mitarbeiter die Zahl der von ihm erledigten Fragen. Die Mitarbeiterspalten sind alle,
 * die in der gesamten Spanne Fragen dieser Teilprojekte erledigt haben.
 */
public class ReportMailboxRouting implements ReportGenerator {

    private final List<Integer> teilprojekte;
    private final List<Integer> mitarbeiter = new ArrayList<Integer>();
    private final Vector<String> columnNames = new Vector<String>();

    /** @param teilprojektList Ids der Teilprojekte, durch Komma getrennt */
    public ReportMailboxRouting(Connection con, String teilprojektList, long start, long end) throws SQLException {
        teilprojekte = ReportGenerator.ids(teilprojektList);
        Query query = new Query("SELECT DISTINCT mitarbeiter.id, mitarbeiter.name FROM mitarbeiterlog "
                + "JOIN mitarbeiter ON mitarbeiterlog.mitarbeiterid = mitarbeiter.id "
                + "JOIN frage ON mitarbeiterlog.frageid = frage.id "
                + "WHERE mitarbeiterlog.aktion IN (1,5) AND mitarbeiterlog.zeit BETWEEN ? AND ?", start, end)
                .in("frage.teilprojektid", teilprojekte).add(" ORDER BY mitarbeiter.name");
        for (Object[] row : query.rows(con)) {
            mitarbeiter.add(((Number) row[0]).intValue());
            columnNames.add(String.valueOf(row[1]));
        }
    }

    public Enumeration<String> getColumnNames() {
        return columnNames.elements();
    }

    @Override
    public ReportData.ReportRow getReportRow(Connection con, long startTime, long endTime, int eMailTyp) throws SQLException {
        List<Object[]> counts = new Query("SELECT mitarbeiterlog.mitarbeiterid, COUNT(DISTINCT mitarbeiterlog.frageid) "
                + "FROM mitarbeiterlog JOIN frage ON mitarbeiterlog.frageid = frage.id "
                + "WHERE mitarbeiterlog.aktion IN (1,5) AND mitarbeiterlog.zeit BETWEEN ? AND ?", startTime, endTime)
                .in("frage.teilprojektid", teilprojekte).typ("frage.email_typ", eMailTyp)
                .add(" GROUP BY mitarbeiterlog.mitarbeiterid").rows(con);
        List<Object> cells = new ArrayList<Object>();
        cells.add(ReportGenerator.time(startTime));
        cells.add(ReportGenerator.time(endTime));
        for (Integer id : mitarbeiter) {
            long count = 0;
            for (Object[] row : counts) {
                if (((Number) row[0]).intValue() == id) {
                    count = ((Number) row[1]).longValue();
                }
            }
            cells.add(count);
        }
        return new Row(cells);
    }
}
