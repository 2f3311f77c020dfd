/*
 * Builds a square keyword-by-keyword table. The constructor reads the selected keywords once into
 * two parallel lists, and getReportTable turns one grouped pair query into one row per keyword,
 * with headers, rows and cells all in the name order of those lists. Only the first time range
 * that the client's iterator yields after computeEarlierstStartAndEnd is queried.
 */
package de.zalronix.mediatrix.server.report;

import de.zalronix.mediatrix.data.ReportData;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Kreuztabelle der Schlagworte der Projekte in param1 (wahlweise nur der in param2): je Paar die
 * Zahl der Fragen, die beide tragen, ueber die gesamte Spanne der Zeitraeume der Anfrage.
 */
public class ReportKeywordCross {

    private final ReportData.Client clientData;
    /**
     * Index i in ids and names belongs to the same keyword; this order fixes both the columns and
     * the rows.
     */
    private final List<Integer> ids = new ArrayList<Integer>();
    private final List<String> names = new ArrayList<String>();

    /** Liest die Schlagworte der Tabelle. */
    public ReportKeywordCross(Connection con, ReportData.Client clientData) throws SQLException {
        this.clientData = clientData;
        ReportGenerator.Query keywords = new ReportGenerator.Query("SELECT id, name FROM schlagwort WHERE geloeschtam = 0")
                .in("projektid", ReportGenerator.ids(clientData.getParam1()));
        List<Integer> ausgewaehlt = ReportGenerator.ids(clientData.getParam2());
        // An empty param2 leaves all keywords of the projects in the table.
        if (!ausgewaehlt.isEmpty()) {
            keywords.in("id", ausgewaehlt);
        }
        for (Object[] row : keywords.add(" ORDER BY name").rows(con)) {
            ids.add(((Number) row[0]).intValue());
            names.add(String.valueOf(row[1]));
        }
    }

    public ReportData getReportTable(Connection con) throws SQLException {
        clientData.computeEarlierstStartAndEnd();
        ReportData.Client.TimeRange tr = clientData.iterator().nextElement();
        // The self-join pairs every two keywords on the same question, a keyword with itself
        // included, so the diagonal cell holds the keyword's own question count; both sides are
        // limited to the table's ids.
        List<Object[]> pairs = new ReportGenerator.Query("SELECT a.schlagwortid, b.schlagwortid, COUNT(DISTINCT frage.id) "
                + "FROM schlagwortfrage a JOIN schlagwortfrage b ON a.frageid = b.frageid "
                + "JOIN frage ON a.frageid = frage.id WHERE frage.geloeschtam = 0 AND frage.email_date BETWEEN ? AND ?",
                tr.getStart(), tr.getEnd()).in("a.schlagwortid", ids).in("b.schlagwortid", ids)
                .typ("frage.email_typ", clientData.getEmailTyp()).kind("frage.status", clientData.getEmailKind())
                .add(" GROUP BY a.schlagwortid, b.schlagwortid").rows(con);
        ReportData rd = new ReportData();
        rd.addColumnHeader("ReportData.ReportKeywordCross.0");
        for (String name : names) {
            rd.addColumnHeader(name);
        }
        for (int i = 0; i < ids.size(); i++) {
            List<Object> cells = new ArrayList<Object>();
            cells.add(names.get(i));
            for (Integer other : ids) {
                long count = 0;
                // Pairs absent from the result stay 0: with ids [3,7] and rows (3,3,9), (3,7,4),
                // (7,3,4), the row of 3 is 9, 4 and the row of 7 is 4, 0.
                for (Object[] row : pairs) {
                    if (((Number) row[0]).intValue() == ids.get(i) && ((Number) row[1]).intValue() == other) {
                        count = ((Number) row[2]).longValue();
                    }
                }
                cells.add(count);
            }
            // Once addRow returns false, no further rows are added.
            if (!rd.addRow(new ReportGenerator.Row(cells))) {
                break;
            }
        }
        return rd;
    }
}
