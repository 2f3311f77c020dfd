package de.zalronix.mediatrix.server.report;

import de.zalronix.mediatrix.data.ReportData;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

/**
 * Eine Zeile ueber einen Vorgang (13 Spalten): Id, Titel, angelegt am, Kunde, Kunden-E-Mail,
 * Fragen im Zeitraum, davon offen, davon erledigt, eskaliert, Antworten, erste und letzte Mail
 * und die gesamte Bearbeitungszeit in Sekunden.
 */
public class ReportCase implements ReportGenerator {

    private final int vorgangId;
    private final long from;
    private final long till;

    /** @param vorgangId Id des Vorgangs; from/till: der Zeitraum der gezaehlten Fragen */
    public ReportCase(String vorgangId, long from, long till) {
        this.vorgangId = Integer.parseInt(vorgangId.trim());
        this.from = from;
        this.till = till;
    }

    /** Zaehlt die Fragen des Vorgangs im Zeitraum des Konstruktors (gleich dem uebergebenen). */
    @Override
    public ReportData.ReportRow getReportRow(Connection con, long startTime, long endTime, int eMailTyp) throws SQLException {
        List<Object[]> vorgang = new Query("SELECT vorgang.id, vorgang.titel, vorgang.erstelltam, "
                + "kunde.vorname, kunde.name, kunde.email FROM vorgang LEFT JOIN kunde ON vorgang.kundenid = kunde.id "
                + "WHERE vorgang.id = ?", vorgangId).rows(con);
        if (vorgang.isEmpty()) {
            return null;
        }
        Object[] v = vorgang.get(0);
        long[] fragen = new Query("SELECT COUNT(*), SUM(CASE WHEN status <> 'erledigt' THEN 1 ELSE 0 END), "
                + "SUM(CASE WHEN status = 'erledigt' THEN 1 ELSE 0 END), SUM(CASE WHEN eskstufe > 0 THEN 1 ELSE 0 END), "
                + "MIN(email_date), MAX(email_date), FLOOR(SUM(bearbeitungszeit) / 1000) FROM frage "
                + "WHERE vorgangid = ? AND geloeschtam = 0 AND email_date BETWEEN ? AND ?", vorgangId, from, till)
                .typ("email_typ", eMailTyp).numbers(con);
        long antworten = new Query("SELECT COUNT(*) FROM antwort JOIN frage ON antwort.frageid = frage.id "
                + "WHERE frage.vorgangid = ? AND antwort.geloeschtam = 0 AND frage.email_date BETWEEN ? AND ?",
                vorgangId, from, till).typ("frage.email_typ", eMailTyp).number(con);
        String kunde = (v[3] == null ? "" : v[3] + " ") + (v[4] == null ? "" : v[4]);
        return new Row(v[0], v[1], v[2] instanceof Number ? ReportGenerator.time(((Number) v[2]).longValue()) : "", kunde.trim(), v[5],
                fragen[0], fragen[1], fragen[2], fragen[3], antworten,
                fragen[0] == 0 ? "" : ReportGenerator.time(fragen[4]),
                fragen[0] == 0 ? "" : ReportGenerator.time(fragen[5]), fragen[6]);
    }
}
