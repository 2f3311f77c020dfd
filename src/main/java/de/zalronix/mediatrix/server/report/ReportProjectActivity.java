package de.zalronix.mediatrix.server.report;

import de.zalronix.mediatrix.data.ReportData;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

/**
 * Aktivitaet der gegebenen Projekte im Zeitraum: je Teilprojekt Name und die 16 Zaehler aus
 * emailreport (Spalten von ReportData.ServerActivity).
 */
public class ReportProjectActivity {

    private final List<Integer> projekte;

    /** @param projektList Ids der Projekte, durch Komma getrennt */
    public ReportProjectActivity(String projektList) {
        projekte = ReportGenerator.ids(projektList);
    }

    public ReportData getReportTable(Connection con, long start, long end, int eMailTyp) throws SQLException {
        String[] headers = new String[17];
        headers[0] = "ReportData.ReportProjectActivity.0";
        ReportData.ServerActivity sa = new ReportData.ServerActivity();
        for (int i = 0; i < 16; i++) {
            headers[i + 1] = sa.getColumnName(i);
        }
        ReportGenerator.Query query = new ReportGenerator.Query("SELECT teilprojekt.name, " + ReportSubprojectActivity.COUNTERS
                + " FROM emailreport JOIN teilprojekt ON emailreport.teilprojektid = teilprojekt.id WHERE"
                + ReportSubprojectActivity.DAYS, start - ReportGenerator.DAY, end).in("teilprojekt.projektid", projekte);
        restrict(query);
        return query.add(" GROUP BY teilprojekt.id, teilprojekt.name ORDER BY teilprojekt.name").table(con, headers);
    }

    /** Schraenkt die Teilprojekte ein; hier nicht. */
    protected void restrict(ReportGenerator.Query query) {
    }
}
