package de.zalronix.mediatrix.server.report;

import de.zalronix.mediatrix.data.ReportData;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

/**
 * Mitarbeiterstand der gegebenen Teilprojekte je Zeitraum: Beginn, angemeldete Mitarbeiter,
 * taetige Mitarbeiter, erledigte Fragen und ihre mittlere Bearbeitungszeit in Sekunden.
 */
public class ReportOperatorState implements ReportGenerator {

    private final List<Integer> teilprojekte;

    /** @param teilprojektList Ids der Teilprojekte, durch Komma getrennt */
    public ReportOperatorState(String teilprojektList) {
        teilprojekte = ReportGenerator.ids(teilprojektList);
    }

    @Override
    public ReportData.ReportRow getReportRow(Connection con, long startTime, long endTime, int eMailTyp) throws SQLException {
        // Sitzungen, die den Zeitraum beruehren, von Mitarbeitern, die fuer die Teilprojekte zustaendig sind
        long angemeldet = new Query("SELECT COUNT(DISTINCT sessions.mitarbeiterid) FROM sessions "
                + "JOIN zustaendigkeit ON zustaendigkeit.mitarbeiterid = sessions.mitarbeiterid "
                + "WHERE sessions.starttime <= ? AND (sessions.endtime = 0 OR sessions.endtime >= ?)", endTime, startTime)
                .in("zustaendigkeit.teilprojektid", teilprojekte).number(con);
        long taetig = new Query("SELECT COUNT(DISTINCT mitarbeiterlog.mitarbeiterid) FROM mitarbeiterlog "
                + "JOIN frage ON mitarbeiterlog.frageid = frage.id WHERE mitarbeiterlog.zeit BETWEEN ? AND ?",
                startTime, endTime).in("frage.teilprojektid", teilprojekte).typ("frage.email_typ", eMailTyp).number(con);
        long[] erledigt = new Query("SELECT COUNT(*), FLOOR(AVG(bearbeitungszeit) / 1000) FROM frage WHERE id IN "
                + "(SELECT frageid FROM mitarbeiterlog WHERE aktion IN (1,5) AND zeit BETWEEN ? AND ?)",
                startTime, endTime).in("teilprojektid", teilprojekte).typ("email_typ", eMailTyp).numbers(con);
        return new Row(ReportGenerator.time(startTime), angemeldet, taetig, erledigt[0], erledigt[1]);
    }
}
