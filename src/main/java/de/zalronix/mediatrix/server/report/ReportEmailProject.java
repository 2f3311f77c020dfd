package de.zalronix.mediatrix.server.report;

import de.zalronix.mediatrix.data.ReportData;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * E-Mail-Report eines Projekts: eine Zeile je Teilprojekt (Name und die Zaehler von
 * ReportEmailSubproject) und eine Summenzeile.
 */
public class ReportEmailProject extends ReportEmailSubproject {

    /** Summen der bisher erzeugten Zeilen */
    private final long[] total = new long[ReportData.EmailReport.COL_MAX];

    /** Die Teilprojekte des Projekts (Name auf Id), die im Zeitraum Zaehler in emailreport haben */
    public Map<String, Integer> getTeilprojekte(Connection con, int projektId, long start, long end) throws SQLException {
        Map<String, Integer> result = new HashMap<String, Integer>();
        for (Object[] row : new Query("SELECT DISTINCT teilprojekt.name, teilprojekt.id FROM teilprojekt "
                + "JOIN emailreport ON emailreport.teilprojektid = teilprojekt.id "
                + "WHERE teilprojekt.projektid = ? AND" + ReportSubprojectActivity.DAYS, projektId, start - DAY, end).rows(con)) {
            result.put(String.valueOf(row[0]), ((Number) row[1]).intValue());
        }
        return result;
    }

    @Override
    public ReportData.ReportRow getReportRow(Connection con, long startTime, long endTime, int eMailTyp) throws SQLException {
        long[] counts = counts(con, startTime, endTime);
        for (int i = 0; i < counts.length && i < total.length; i++) {
            total[i] += counts[i];
        }
        return new Line2(counts);
    }

    /** Setzt die Summe der bisher erzeugten Zeilen als Summenzeile. */
    public void addSummaryLine(ReportData rd) {
        rd.setSummaryLine(new Line2(total.clone()));
    }

    /** Zeile des Projekt-Reports: Teilprojektname, dann die Zaehler */
    static class Line2 extends ReportData.EmailReport2 {
        private static final long serialVersionUID = 1L;
        private final long[] counts;

        Line2(long[] counts) {
            this.counts = counts;
        }

        @Override
        protected List<Object> values() {
            List<Object> values = super.values();
            values.addAll(cells(counts));
            return values;
        }
    }
}
