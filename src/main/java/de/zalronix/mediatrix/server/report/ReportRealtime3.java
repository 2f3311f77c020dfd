/*
 * Counts live throughput per subproject of one project over the last few minutes. A single query
 * returns, for each subproject that is not deleted, ordered by name: the number of questions
 * received in the window, the number finished in the window, and the floored average processing
 * time in seconds of those finished. The window is recomputed from the current time on every call.
 */
package de.zalronix.mediatrix.server.report;

import de.zalronix.mediatrix.data.ReportData;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Echtzeit-Durchsatz eines Projekts in den letzten Minuten: je Teilprojekt Name, eingegangene
 * und erledigte Fragen und ihre mittlere Bearbeitungszeit in Sekunden.
 */
public class ReportRealtime3 {

    private final int projektId;
    private final int minuten;

    /** @param minuten die betrachtete Zeit bis jetzt */
    public ReportRealtime3(int projektId, int minuten) {
        this.projektId = projektId;
        this.minuten = minuten;
    }

    public ReportData getReportTable(Connection con) throws SQLException {
        long end = System.currentTimeMillis();
        // The L suffix keeps the multiplication in long arithmetic, so a large minuten cannot
        // overflow int. Example: minuten 15 gives start = end - 900000.
        long start = end - minuten * 60000L;
        // The parameters bind in order: three start/end pairs for the three subqueries' inclusive
        // BETWEEN, then projektId. COALESCE turns the average of a subproject with no finished
        // questions into 0, and dividing by 1000 turns milliseconds into seconds.
        return new ReportGenerator.Query("SELECT teilprojekt.name, "
                + "(SELECT COUNT(*) FROM frage WHERE frage.teilprojektid = teilprojekt.id AND frage.email_date BETWEEN ? AND ?), "
                + "(SELECT COUNT(*) FROM frage WHERE frage.teilprojektid = teilprojekt.id AND frage.bearbeitungsende BETWEEN ? AND ?), "
                + "(SELECT FLOOR(COALESCE(AVG(bearbeitungszeit), 0) / 1000) FROM frage WHERE frage.teilprojektid = teilprojekt.id "
                + "AND frage.bearbeitungsende BETWEEN ? AND ?) "
                + "FROM teilprojekt WHERE teilprojekt.projektid = ? AND teilprojekt.geloeschtam = 0 ORDER BY teilprojekt.name",
                start, end, start, end, start, end, projektId).table(con, ReportGenerator.headers("ReportRealtime3", 4));
    }
}
