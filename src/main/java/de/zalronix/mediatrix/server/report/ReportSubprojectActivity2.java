/*
 * Builds one report row of processing and waiting statistics for a time period and e-mail type,
 * summed over the given subprojects. It reads five sums from daily rows whose day touches the
 * period. It converts the three time sums from milliseconds to whole seconds, then derives
 * averages per processing or per waiting. An empty count yields 0 instead of a division by zero.
 */
package de.zalronix.mediatrix.server.report;

import de.zalronix.mediatrix.data.ReportData;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

/**
 * Bearbeitungs- und Liegezeiten der gegebenen Teilprojekte je Zeitraum aus teilprojektreport
 * (9 Spalten von ReportData.ServerActivity4; Zeiten in Sekunden).
 */
public class ReportSubprojectActivity2 implements ReportGenerator {

    private final List<Integer> teilprojekte;

    /** @param teilprojektList Ids der Teilprojekte, durch Komma getrennt */
    public ReportSubprojectActivity2(String teilprojektList) {
        teilprojekte = ReportGenerator.ids(teilprojektList);
    }

    @Override
    public ReportData.ReportRow getReportRow(Connection con, long startTime, long endTime, int eMailTyp) throws SQLException {
        // numbers returns the five sums in SELECT order. The lower bound is moved back by DAY, so
        // a daily row that starts before startTime but still overlaps it is included.
        long[] n = new Query("SELECT SUM(bearbeitungsanzahl), SUM(bearbeitungszeit), SUM(liegeanzahl), "
                + "SUM(liegezeit), SUM(controltime) FROM teilprojektreport WHERE" + ReportSubprojectActivity.DAYS,
                startTime - DAY, endTime).in("teilprojektid", teilprojekte).typ("typ", eMailTyp).numbers(con);
        long bearbeitungen = n[0];
        // Integer division truncates before averaging. Example: 125400 ms gives 125 s, and with 4
        // processings the average is 31.
        long bearbeitungszeit = n[1] / 1000;
        long liegen = n[2];
        long liegezeit = n[3] / 1000;
        long controltime = n[4] / 1000;
        // The controltime average and the combined processing-plus-waiting average are both
        // divided by the processing count, not by the waiting count.
        return new Row(bearbeitungen, bearbeitungszeit, average(bearbeitungszeit, bearbeitungen),
                liegen, liegezeit, average(liegezeit, liegen),
                controltime, average(controltime, bearbeitungen),
                average(bearbeitungszeit + liegezeit, bearbeitungen));
    }

    private static long average(long sum, long count) {
        return count == 0 ? 0 : sum / count;
    }
}
