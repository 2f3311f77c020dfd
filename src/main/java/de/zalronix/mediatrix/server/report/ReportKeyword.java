package de.zalronix.mediatrix.server.report;

import de.zalronix.mediatrix.data.ReportData;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

/**
 * Schlagworte im Zeitraum: je Schlagwort der gegebenen Projekte Name und Zahl der Fragen,
 * die es tragen; wahlweise nur bestimmte Schlagworte und Teilprojekte.
 */
public class ReportKeyword {

    private final List<Integer> projekte;
    private final List<Integer> schlagworte;
    private final List<Integer> teilprojekte;
    private final int emailKind;

    /**
     * @param projektList Ids der Projekte
     * @param schlagwortList Ids der Schlagworte; leer: alle
     * @param teilprojektList Ids der Teilprojekte; leer: alle
     * @param emailKind 1 offene, 2 erledigte, sonst alle Fragen
     */
    public ReportKeyword(String projektList, String schlagwortList, String teilprojektList, int emailKind) {
        projekte = ReportGenerator.ids(projektList);
        schlagworte = ReportGenerator.ids(schlagwortList);
        teilprojekte = ReportGenerator.ids(teilprojektList);
        this.emailKind = emailKind;
    }

    public ReportData getReportTable(Connection con, long start, long end, int eMailTyp) throws SQLException {
        ReportGenerator.Query query = new ReportGenerator.Query("SELECT schlagwort.name, COUNT(DISTINCT frage.id) "
                + "FROM schlagwortfrage JOIN schlagwort ON schlagwortfrage.schlagwortid = schlagwort.id "
                + "JOIN frage ON schlagwortfrage.frageid = frage.id "
                + "WHERE frage.geloeschtam = 0 AND frage.email_date BETWEEN ? AND ?", start, end)
                .in("schlagwort.projektid", projekte).typ("frage.email_typ", eMailTyp).kind("frage.status", emailKind);
        if (!schlagworte.isEmpty()) {
            query.in("schlagwort.id", schlagworte);
        }
        if (!teilprojekte.isEmpty()) {
            query.in("frage.teilprojektid", teilprojekte);
        }
        return query.add(" GROUP BY schlagwort.id, schlagwort.name ORDER BY schlagwort.name")
                .table(con, ReportGenerator.headers("ReportKeyword", 2));
    }
}
