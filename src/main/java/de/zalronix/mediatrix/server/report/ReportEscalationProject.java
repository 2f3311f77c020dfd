/*
 * Produces one escalation row per subproject and adds every row into total, which is never reset.
 * A caller sets teilprojektId, calls getReportRow for each subproject of the map from
 * getTeilprojekte, and then calls addSummaryLine to get the sum of all rows built so far by this
 * instance.
 */
package de.zalronix.mediatrix.server.report;

import de.zalronix.mediatrix.data.ReportData;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Eskalations-Report eines Projekts: je Teilprojekt Name, Eskalationen der Stufe 1 und 2 im
 * Zeitraum (emailreport) und die noch offenen Fragen des Zeitraums in Stufe 1, 2 und 3;
 * dazu eine Summenzeile.
 */
public class ReportEscalationProject implements ReportGenerator {

    private int teilprojektId;
    private final long[] total = new long[5];

    public void setTeilprojektId(int teilprojektId) {
        this.teilprojektId = teilprojektId;
    }

    /** Alle nicht geloeschten Teilprojekte des Projekts, Name auf Id */
    public Map<String, Integer> getTeilprojekte(Connection con, int projektId) throws SQLException {
        Map<String, Integer> result = new HashMap<String, Integer>();
        // Duplicate names keep the id read last, and the HashMap gives no particular order.
        for (Object[] row : new Query("SELECT name, id FROM teilprojekt WHERE projektid = ? AND geloeschtam = 0",
                projektId).rows(con)) {
            result.put(String.valueOf(row[0]), ((Number) row[1]).intValue());
        }
        return result;
    }

    @Override
    public ReportData.ReportRow getReportRow(Connection con, long startTime, long endTime, int eMailTyp) throws SQLException {
        // Escalations come from emailreport with the lower bound startTime minus DAY, while open
        // questions below are filtered by email_date over the plain period and by the email type.
        long[] eskaliert = new Query("SELECT SUM(eskaliert_1), SUM(eskaliert_2) FROM emailreport WHERE teilprojektid = ? AND"
                + ReportSubprojectActivity.DAYS, teilprojektId, startTime - DAY, endTime).numbers(con);
        long[] offen = new Query("SELECT SUM(CASE WHEN eskstufe = 1 THEN 1 ELSE 0 END), "
                + "SUM(CASE WHEN eskstufe = 2 THEN 1 ELSE 0 END), SUM(CASE WHEN eskstufe = 3 THEN 1 ELSE 0 END) "
                + "FROM frage WHERE teilprojektid = ? AND status <> 'erledigt' AND geloeschtam = 0 "
                + "AND email_date BETWEEN ? AND ?", teilprojektId, startTime, endTime).typ("email_typ", eMailTyp).numbers(con);
        // Slot order defines both the column order and the total index, e.g. rows {2,1,0,3,0} and
        // {1,0,1,0,0} leave total at {3,1,1,3,0}.
        long[] counts = {eskaliert[0], eskaliert[1], offen[0], offen[1], offen[2]};
        for (int i = 0; i < counts.length; i++) {
            total[i] += counts[i];
        }
        return new Line(counts);
    }

    /** Setzt die Summe der bisher erzeugten Zeilen als Summenzeile. */
    public void addSummaryLine(ReportData rd) {
        // The clone keeps the summary line fixed when later rows add to total.
        rd.setSummaryLine(new Line(total.clone()));
    }

    /** Zeile: Teilprojektname, dann die Zaehler */
    static class Line extends ReportData.EscalationReport {
        private static final long serialVersionUID = 1L;
        private final long[] counts;

        Line(long[] counts) {
            this.counts = counts;
        }

        @Override
        protected List<Object> values() {
            List<Object> values = super.values();
            values.addAll(ReportEmailSubproject.cells(counts));
            return values;
        }
    }
}
