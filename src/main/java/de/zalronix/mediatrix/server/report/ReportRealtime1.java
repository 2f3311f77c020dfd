package de.zalronix.mediatrix.server.report;

import de.zalronix.mediatrix.data.ReportData;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Echtzeit-Stand eines Projekts: je Teilprojekt Name, offene Fragen, davon in Bearbeitung
 * (gesperrt), reserviert, eskaliert, und das Alter der aeltesten offenen Frage in Minuten.
 */
public class ReportRealtime1 {

    private final int projektId;
    private final int emailKind;

    /** @param emailKind E-Mail-Typ der Fragen; 0 oder kleiner: alle */
    public ReportRealtime1(int projektId, int emailKind) {
        this.projektId = projektId;
        this.emailKind = emailKind;
    }

    public ReportData getReportTable(Connection con) throws SQLException {
        long now = System.currentTimeMillis();
        return new ReportGenerator.Query("SELECT teilprojekt.name, COUNT(frage.id), "
                + "COALESCE(SUM(CASE WHEN frage.gesperrtvon <> 0 THEN 1 ELSE 0 END), 0), "
                + "COALESCE(SUM(CASE WHEN frage.reserviertfuer <> 0 THEN 1 ELSE 0 END), 0), "
                + "COALESCE(SUM(CASE WHEN frage.eskstufe > 0 THEN 1 ELSE 0 END), 0), "
                + "COALESCE(FLOOR((? - MIN(frage.email_date)) / 60000), 0) FROM teilprojekt "
                + "LEFT JOIN frage ON frage.teilprojektid = teilprojekt.id AND frage.status <> 'erledigt' "
                + "AND frage.geloeschtam = 0", now).typ("frage.email_typ", emailKind)
                .add(" WHERE teilprojekt.projektid = ? AND teilprojekt.geloeschtam = 0", projektId)
                .add(" GROUP BY teilprojekt.id, teilprojekt.name ORDER BY teilprojekt.name")
                .table(con, ReportGenerator.headers("ReportRealtime1", 6));
    }
}
