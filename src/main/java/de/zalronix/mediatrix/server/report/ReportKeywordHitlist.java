/*
 * Ranks the keywords of the given projects by their question count in the period with one grouped
 * query, most frequent first and ties by name. The count sum over all returned keywords is the
 * base for the percent column, and at most plaetze rows are written.
 */
package de.zalronix.mediatrix.server.report;

import de.zalronix.mediatrix.data.ReportData;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

/**
 * Hitliste der Schlagworte der Projekte in param1 im Zeitraum: Rang, Name, Zahl der Fragen und
 * Anteil in Prozent, die haeufigsten zuerst; param2 begrenzt die Zahl der Plaetze (leer: alle).
 */
public class ReportKeywordHitlist {

    private final List<Integer> projekte;
    private final int plaetze;
    private final int emailKind;

    public ReportKeywordHitlist(ReportData.Client clientData) {
        projekte = ReportGenerator.ids(clientData.getParam1());
        String max = clientData.getParam2();
        // A blank or missing param2 means no limit; text that is not an integer makes parseInt
        // throw.
        plaetze = max == null || max.trim().length() == 0 ? Integer.MAX_VALUE : Integer.parseInt(max.trim());
        emailKind = clientData.getEmailKind();
    }

    public ReportData getReportTable(Connection con, long start, long end, int eMailTyp) throws SQLException {
        List<Object[]> rows = new ReportGenerator.Query("SELECT schlagwort.name, COUNT(DISTINCT frage.id) AS anzahl "
                + "FROM schlagwortfrage JOIN schlagwort ON schlagwortfrage.schlagwortid = schlagwort.id "
                + "JOIN frage ON schlagwortfrage.frageid = frage.id "
                + "WHERE frage.geloeschtam = 0 AND frage.email_date BETWEEN ? AND ?", start, end)
                .in("schlagwort.projektid", projekte).typ("frage.email_typ", eMailTyp).kind("frage.status", emailKind)
                .add(" GROUP BY schlagwort.id, schlagwort.name ORDER BY anzahl DESC, schlagwort.name").rows(con);
        // A question with several keywords counts once per keyword, and keywords beyond the cut
        // still count, so the shown percentages need not add up to 100.
        long summe = 0;
        for (Object[] row : rows) {
            summe += ((Number) row[1]).longValue();
        }
        ReportData rd = new ReportData();
        for (String header : ReportGenerator.headers("ReportKeywordHitlist", 4)) {
            rd.addColumnHeader(header);
        }
        for (int i = 0; i < rows.size() && i < plaetze; i++) {
            long anzahl = ((Number) rows.get(i)[1]).longValue();
            // Percent with one decimal: 7 of 30 gives round(233.3) = 233, then 23.3; summe is
            // never 0 here because each returned row counts at least one joined question.
            if (!rd.addRow(new ReportGenerator.Row(i + 1, rows.get(i)[0], anzahl,
                    Math.round(anzahl * 1000.0 / summe) / 10.0))) {
                break;
            }
        }
        return rd;
    }
}
