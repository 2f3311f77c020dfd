/*
 * Sums one subproject's daily counters in emailreport over a period into a fixed array and turns
 * it into a report row. teilprojektId must be set before getReportRow; counts is reused by
 * ReportEmailProject, and cells by other report lines that append the same kind of numbers.
 */
package de.zalronix.mediatrix.server.report;

import de.zalronix.mediatrix.data.ReportData;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * E-Mail-Report eines Teilprojekts je Zeitraum aus den Zaehlern in emailreport
 * (ReportData.EmailReport.COL_MAX Spalten): Eingang, neue Fragen, beantwortet, erledigt,
 * Zwischenbescheide, Rueckantworten, weitergeleitet, wiedervorgelegt, eskaliert, geloescht.
 */
public class ReportEmailSubproject implements ReportGenerator {

    private int teilprojektId;

    public void setTeilprojektId(int teilprojektId) {
        this.teilprojektId = teilprojektId;
    }

    @Override
    public ReportData.ReportRow getReportRow(Connection con, long startTime, long endTime, int eMailTyp) throws SQLException {
        return new Line(counts(con, startTime, endTime));
    }

    /** Die COL_MAX Zaehler des Teilprojekts im Zeitraum */
    protected long[] counts(Connection con, long startTime, long endTime) throws SQLException {
        // The lower bound passed is startTime minus DAY; the forwarding columns, both resubmission
        // columns and both escalation levels are each summed into one counter, giving ten sums in
        // this order.
        return new Query("SELECT SUM(eingang), SUM(neue_frage), SUM(beantwortet), SUM(erledigt), "
                + "SUM(zwischenbescheid), SUM(rueckantwort), "
                + "SUM(weitergeleitet_teilprojekt + weitergeleitet_adress + weitergeleitet_auto + weitergeleitet_kenntnisnahme), "
                + "SUM(wiedervorgelegt_mitarbeiter + wiedervorgelegt_teilprojekt), SUM(eskaliert_1 + eskaliert_2), "
                + "SUM(geloescht) FROM emailreport WHERE teilprojektid = ? AND" + ReportSubprojectActivity.DAYS,
                teilprojektId, startTime - DAY, endTime).numbers(con);
    }

    /**
     * Boxes each counter as a Long in array order.
     */
    static List<Object> cells(long[] counts) {
        List<Object> cells = new ArrayList<Object>();
        for (long n : counts) {
            cells.add(n);
        }
        return cells;
    }

    /** Zeile des Teilprojekt-Reports */
    static class Line extends ReportData.EmailReport {
        private static final long serialVersionUID = 1L;
        /**
         * Keeps the given array as is, not a copy, so values reflects later changes to it.
         */
        private final long[] counts;

        Line(long[] counts) {
            this.counts = counts;
        }

        @Override
        protected List<Object> values() {
            return cells(counts);
        }
    }
}
