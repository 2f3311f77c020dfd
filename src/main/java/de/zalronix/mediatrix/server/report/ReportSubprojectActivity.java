package de.zalronix.mediatrix.server.report;

import de.zalronix.mediatrix.data.ReportData;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

/**
 * Aktivitaet der gegebenen Teilprojekte je Zeitraum: die 16 Zaehler aus emailreport
 * (Spalten von ReportData.ServerActivity). Der E-Mail-Typ wird in emailreport nicht gezaehlt.
 */
public class ReportSubprojectActivity implements ReportGenerator {

    /** Die 16 Zaehler aus emailreport in der Reihenfolge der Spalten */
    static final String COUNTERS = "SUM(eingang), SUM(neue_frage), SUM(beantwortet), SUM(erledigt), "
            + "SUM(erledigt_markiert), SUM(zwischenbescheid), SUM(rueckantwort), "
            + "SUM(weitergeleitet_teilprojekt), SUM(weitergeleitet_adress), SUM(weitergeleitet_auto), "
            + "SUM(weitergeleitet_kenntnisnahme), SUM(externweitergeleitet_frage), "
            + "SUM(wiedervorgelegt_mitarbeiter), SUM(wiedervorgelegt_teilprojekt), SUM(eskaliert_1), SUM(eskaliert_2)";

    /** Tageszeilen, deren Tag den Zeitraum beruehrt */
    static final String DAYS = " startdatum > ? AND startdatum <= ?";

    private final List<Integer> teilprojekte;

    /** @param teilprojektList Ids der Teilprojekte, durch Komma getrennt */
    public ReportSubprojectActivity(String teilprojektList) {
        teilprojekte = ReportGenerator.ids(teilprojektList);
    }

    @Override
    public ReportData.ReportRow getReportRow(Connection con, long startTime, long endTime, int eMailTyp) throws SQLException {
        return new Query("SELECT " + COUNTERS + " FROM emailreport WHERE" + DAYS, startTime - DAY, endTime)
                .in("teilprojektid", teilprojekte).numberRow(con);
    }
}
