/*
 * Builds a live table with one row per employee for the given projects. The constructor reads the
 * employee list once. getReportTable then runs three queries for each listed employee: the
 * earliest start of a session that is still open, the number of that employee's locked questions
 * whose status is not 'erledigt', and the number of distinct questions logged for that employee
 * since today's day start. The employee list stays fixed after construction, so the projektList
 * passed to getReportTable only limits the two question counts. Rows keep the constructor's name
 * order.
 */
package de.zalronix.mediatrix.server.report;

import de.zalronix.mediatrix.data.ReportData;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Echtzeit-Stand der Mitarbeiter der gegebenen Projekte: je zustaendigem Mitarbeiter Name,
 * angemeldet seit, gerade gesperrte (in Bearbeitung befindliche) Fragen und heute erledigte Fragen.
 */
public class ReportRealtime2 {

    /** Die zustaendigen Mitarbeiter: Id und Name */
    private final List<Object[]> mitarbeiter;

    /** Liest die Mitarbeiter, die fuer Teilprojekte der Projekte zustaendig sind. */
    public ReportRealtime2(Connection con, String projektList) throws SQLException {
        // DISTINCT is needed because the joins yield one row per responsibility, so an employee
        // responsible for three subprojects would otherwise appear three times. Employees with a
        // non-zero geloeschtam are left out.
        mitarbeiter = new ReportGenerator.Query("SELECT DISTINCT mitarbeiter.id, mitarbeiter.name FROM mitarbeiter "
                + "JOIN zustaendigkeit ON zustaendigkeit.mitarbeiterid = mitarbeiter.id "
                + "JOIN teilprojekt ON zustaendigkeit.teilprojektid = teilprojekt.id WHERE mitarbeiter.geloeschtam = 0")
                .in("teilprojekt.projektid", ReportGenerator.ids(projektList)).add(" ORDER BY mitarbeiter.name").rows(con);
    }

    /** @param projektList die Projekte, deren Fragen gezaehlt werden */
    public ReportData getReportTable(Connection con, String projektList) throws SQLException {
        List<Integer> projekte = ReportGenerator.ids(projektList);
        // The cutoff for the erledigt count below; only log entries at or after this value are
        // counted.
        long dayStart = ReportGenerator.dayStart(System.currentTimeMillis());
        ReportData rd = new ReportData();
        for (String header : ReportGenerator.headers("ReportRealtime2", 4)) {
            rd.addColumnHeader(header);
        }
        for (Object[] ma : mitarbeiter) {
            // Only sessions with endtime 0 and logged_out 0 count, and MIN takes the oldest of
            // them if several are open.
            long login = new ReportGenerator.Query("SELECT MIN(starttime) FROM sessions WHERE mitarbeiterid = ? "
                    + "AND endtime = 0 AND logged_out = 0", ma[0]).number(con);
            long gesperrt = new ReportGenerator.Query("SELECT COUNT(*) FROM frage JOIN teilprojekt "
                    + "ON frage.teilprojektid = teilprojekt.id WHERE frage.gesperrtvon = ? AND frage.status <> 'erledigt'", ma[0])
                    .in("teilprojekt.projektid", projekte).number(con);
            // COUNT(DISTINCT frageid) counts a question once even if the employee has several log
            // entries with action 1 or 5 for it today.
            long erledigt = new ReportGenerator.Query("SELECT COUNT(DISTINCT mitarbeiterlog.frageid) FROM mitarbeiterlog "
                    + "JOIN frage ON mitarbeiterlog.frageid = frage.id JOIN teilprojekt ON frage.teilprojektid = teilprojekt.id "
                    + "WHERE mitarbeiterlog.mitarbeiterid = ? AND mitarbeiterlog.aktion IN (1,5) AND mitarbeiterlog.zeit >= ?",
                    ma[0], dayStart).in("teilprojekt.projektid", projekte).number(con);
            List<Object> cells = new ArrayList<Object>();
            cells.add(ma[1]);
            // A login value of zero or less becomes an empty cell rather than a formatted time.
            cells.add(login > 0 ? ReportGenerator.time(login) : "");
            cells.add(gesperrt);
            cells.add(erledigt);
            // Rows stop as soon as addRow returns false; the remaining employees are not queried.
            if (!rd.addRow(new ReportGenerator.Row(cells))) {
                break;
            }
        }
        return rd;
    }
}
