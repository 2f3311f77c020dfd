/*
 * Builds a time series of keyword counts: the keyword columns are read once, then each time range
 * of the client adds one row with its start and a count per keyword. Columns are the keywords of
 * the projects in param1, narrowed to param2 if it is not empty, ordered by name; the client's
 * mail type and kind filter the counts.
 */
package de.zalronix.mediatrix.server.report;

import de.zalronix.mediatrix.data.ReportData;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/**
 * Verlauf der Schlagworte ueber die Zeitraeume der Anfrage: je Zeitraum Beginn und je Schlagwort
 * der Projekte in param1 (wahlweise nur die Schlagworte in param2) die Zahl der Fragen.
 */
public class ReportKeywordTime {

    private final ReportData.Client clientData;

    public ReportKeywordTime(ReportData.Client clientData) {
        this.clientData = clientData;
    }

    public ReportData getReportTable(Connection con) throws SQLException {
        ReportGenerator.Query keywords = new ReportGenerator.Query("SELECT id, name FROM schlagwort WHERE geloeschtam = 0")
                .in("projektid", ReportGenerator.ids(clientData.getParam1()));
        List<Integer> ausgewaehlt = ReportGenerator.ids(clientData.getParam2());
        if (!ausgewaehlt.isEmpty()) {
            keywords.in("id", ausgewaehlt);
        }
        // Read once, so every row has the same columns in the same order as the headers.
        List<Object[]> schlagworte = keywords.add(" ORDER BY name").rows(con);
        List<Integer> ids = new ArrayList<Integer>();
        ReportData rd = new ReportData();
        // The first column holds the range start, so the keyword headers begin at the second.
        rd.addColumnHeader("ReportData.TX9");
        for (Object[] row : schlagworte) {
            ids.add(((Number) row[0]).intValue());
            rd.addColumnHeader(String.valueOf(row[1]));
        }
        Enumeration<ReportData.Client.TimeRange> ranges = clientData.iterator();
        while (ranges.hasMoreElements()) {
            ReportData.Client.TimeRange tr = ranges.nextElement();
            // One query per range; limiting to ids keeps keywords outside the columns out of the
            // result.
            List<Object[]> counts = new ReportGenerator.Query("SELECT schlagwortfrage.schlagwortid, COUNT(DISTINCT frage.id) "
                    + "FROM schlagwortfrage JOIN frage ON schlagwortfrage.frageid = frage.id "
                    + "WHERE frage.geloeschtam = 0 AND frage.email_date BETWEEN ? AND ?", tr.getStart(), tr.getEnd())
                    .in("schlagwortfrage.schlagwortid", ids).typ("frage.email_typ", clientData.getEmailTyp())
                    .kind("frage.status", clientData.getEmailKind())
                    .add(" GROUP BY schlagwortfrage.schlagwortid").rows(con);
            List<Object> cells = new ArrayList<Object>();
            cells.add(ReportGenerator.time(tr.getStart()));
            for (Integer id : ids) {
                long count = 0;
                // A keyword with no questions in the range has no result row and stays 0.
                for (Object[] row : counts) {
                    if (((Number) row[0]).intValue() == id) {
                        count = ((Number) row[1]).longValue();
                    }
                }
                cells.add(count);
            }
            // Once addRow returns false, the remaining ranges are skipped.
            if (!rd.addRow(new ReportGenerator.Row(cells))) {
                break;
            }
        }
        return rd;
    }
}
