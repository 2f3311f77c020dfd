package de.zalronix.mediatrix.server.report;

import de.zalronix.mediatrix.data.ReportData;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Datenbestand der gegebenen Projekte: je Zeitraum Beginn und je Teilprojekt die Zahl der Fragen,
 * die am Ende des Zeitraums eingegangen und noch nicht erledigt waren.
 */
public class ReportProjectDataState extends ColumnCountReport {

    /** @param projektList Ids der Projekte, durch Komma getrennt; start/end: die gesamte Spanne */
    public ReportProjectDataState(Connection con, String projektList, long start, long end) throws SQLException {
        // Teilprojekte, die in der Spanne bestanden
        Query query = new Query("SELECT id, name FROM teilprojekt WHERE (geloeschtam = 0 OR geloeschtam >= ?)", start)
                .in("projektid", ReportGenerator.ids(projektList)).add(" ORDER BY name");
        readColumns(con, query);
    }

    @Override
    public ReportData.ReportRow getReportRow(Connection con, long startTime, long endTime, int eMailTyp) throws SQLException {
        List<Object[]> counts = new Query("SELECT teilprojektid, COUNT(*) FROM frage WHERE email_date <= ? "
                + "AND (bearbeitungsende = 0 OR bearbeitungsende > ?) AND (geloeschtam = 0 OR geloeschtam > ?)",
                endTime, endTime, endTime).in("teilprojektid", columnIds).typ("email_typ", eMailTyp)
                .add(" GROUP BY teilprojektid").rows(con);
        List<Object> cells = new ArrayList<Object>();
        cells.add(ReportGenerator.time(startTime));
        addCounts(cells, counts);
        return new Row(cells);
    }
}
