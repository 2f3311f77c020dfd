package de.zalronix.mediatrix.server.report;

import de.zalronix.mediatrix.data.ReportData;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Verteilung der Mails der gegebenen Teilprojekte auf die Mitarbeiter: je Zeitraum Beginn, Ende
 * und je Mitarbeiter die Zahl der von ihm erledigten Fragen. Die Mitarbeiterspalten sind alle,
 * die in der gesamten Spanne Fragen dieser Teilprojekte erledigt haben.
 */
public class ReportMailboxRouting extends ColumnCountReport {

    private final List<Integer> teilprojekte;

    /** @param teilprojektList Ids der Teilprojekte, durch Komma getrennt */
    public ReportMailboxRouting(Connection con, String teilprojektList, long start, long end) throws SQLException {
        teilprojekte = ReportGenerator.ids(teilprojektList);
        Query query = new Query("SELECT DISTINCT mitarbeiter.id, mitarbeiter.name FROM mitarbeiterlog "
                + "JOIN mitarbeiter ON mitarbeiterlog.mitarbeiterid = mitarbeiter.id "
                + "JOIN frage ON mitarbeiterlog.frageid = frage.id "
                + "WHERE mitarbeiterlog.aktion IN (1,5) AND mitarbeiterlog.zeit BETWEEN ? AND ?", start, end)
                .in("frage.teilprojektid", teilprojekte).add(" ORDER BY mitarbeiter.name");
        readColumns(con, query);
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
        addCounts(cells, counts);
        return new Row(cells);
    }
}
