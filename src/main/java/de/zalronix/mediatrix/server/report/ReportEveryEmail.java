package de.zalronix.mediatrix.server.report;

import de.zalronix.mediatrix.data.ReportData;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

/**
 * Liste aller Fragen der gegebenen Teilprojekte, die im Zeitraum eingegangen sind: Id, Eingang,
 * Absender, Betreff, Teilprojekt, Status, erledigt am; wahlweise nur mit einem Status.
 */
public class ReportEveryEmail {

    private final List<Integer> teilprojekte;
    private final String status;
    private final int emailKind;

    /**
     * @param teilprojektList Ids der Teilprojekte
     * @param status nur Fragen mit diesem Status; leer: alle
     * @param emailKind 1 offene, 2 erledigte, sonst alle Fragen
     */
    public ReportEveryEmail(String teilprojektList, String status, int emailKind) {
        teilprojekte = ReportGenerator.ids(teilprojektList);
        this.status = status == null ? "" : status.trim();
        this.emailKind = emailKind;
    }

    public ReportData getReportTable(Connection con, long start, long end, int eMailTyp) throws SQLException {
        ReportGenerator.Query query = new ReportGenerator.Query("SELECT frage.id, frage.email_date, frage.email, "
                + "frage.email_subject, teilprojekt.name, frage.status, frage.bearbeitungsende FROM frage "
                + "JOIN teilprojekt ON frage.teilprojektid = teilprojekt.id "
                + "WHERE frage.geloeschtam = 0 AND frage.email_date BETWEEN ? AND ?", start, end)
                .in("frage.teilprojektid", teilprojekte).typ("frage.email_typ", eMailTyp).kind("frage.status", emailKind);
        if (status.length() > 0) {
            query.add(" AND frage.status = ?", status);
        }
        ReportData rd = new ReportData();
        for (String header : ReportGenerator.headers("ReportEveryEmail", 7)) {
            rd.addColumnHeader(header);
        }
        for (Object[] row : query.add(" ORDER BY frage.email_date").rows(con)) {
            long erledigt = row[6] instanceof Number ? ((Number) row[6]).longValue() : 0;
            if (!rd.addRow(new ReportGenerator.Row(row[0], ReportGenerator.time(((Number) row[1]).longValue()),
                    row[2], row[3], row[4], row[5], erledigt > 0 ? ReportGenerator.time(erledigt) : ""))) {
                break;
            }
        }
        return rd;
    }
}
