package de.zalronix.mediatrix.server.report;

import de.zalronix.mediatrix.data.ReportData;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

/**
 * Aktivitaet der Mitarbeiter an den gegebenen Teilprojekten im Zeitraum: je Mitarbeiter Name,
 * Zahl der Aktionen, bearbeitete Fragen, erledigte Fragen und mittlere Bearbeitungszeit in Sekunden.
 */
public class ReportOperatorActivity {

    private final List<Integer> teilprojekte;

    /** @param teilprojektList Ids der Teilprojekte, durch Komma getrennt */
    public ReportOperatorActivity(String teilprojektList) {
        teilprojekte = ReportGenerator.ids(teilprojektList);
    }

    public ReportData getReportTable(Connection con, long start, long end, int eMailTyp) throws SQLException {
        return new ReportGenerator.Query("SELECT mitarbeiter.name, COUNT(*), COUNT(DISTINCT mitarbeiterlog.frageid), "
                + "COUNT(DISTINCT CASE WHEN mitarbeiterlog.aktion IN (1,5) THEN mitarbeiterlog.frageid END), "
                + "FLOOR(AVG(CASE WHEN mitarbeiterlog.aktion IN (1,5) THEN frage.bearbeitungszeit END) / 1000) "
                + "FROM mitarbeiterlog JOIN mitarbeiter ON mitarbeiterlog.mitarbeiterid = mitarbeiter.id "
                + "JOIN frage ON mitarbeiterlog.frageid = frage.id WHERE mitarbeiterlog.zeit BETWEEN ? AND ? "
                + "AND (mitarbeiter.reportinvisible = 0 OR mitarbeiter.reportinvisible IS NULL)", start, end)
                .in("frage.teilprojektid", teilprojekte).typ("frage.email_typ", eMailTyp)
                .add(" GROUP BY mitarbeiter.id, mitarbeiter.name ORDER BY mitarbeiter.name")
                .table(con, ReportGenerator.headers("ReportOperatorActivity", 5));
    }
}
