package de.zalronix.mediatrix.server.report;

import de.zalronix.mediatrix.data.ReportData;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

/**
 * Leistung der Postfaecher (alle Teilprojekte der gegebenen Projekte) je Zeitraum: die 16 Zaehler
 * aus emailreport (Spalten von ReportData.ServerActivity).
 */
public class ReportMailboxPerformance implements ReportGenerator {

    private final List<Integer> projekte;

    /** @param projektList Ids der Projekte, durch Komma getrennt */
    public ReportMailboxPerformance(String projektList) {
        projekte = ReportGenerator.ids(projektList);
    }

    @Override
    public ReportData.ReportRow getReportRow(Connection con, long startTime, long endTime, int eMailTyp) throws SQLException {
        return query(startTime, endTime).numberRow(con);
    }

    protected Query query(long startTime, long endTime) {
        return new Query("SELECT " + ReportSubprojectActivity.COUNTERS
                + " FROM emailreport JOIN teilprojekt ON emailreport.teilprojektid = teilprojekt.id WHERE"
                + ReportSubprojectActivity.DAYS, startTime - DAY, endTime).in("teilprojekt.projektid", projekte);
    }
}
