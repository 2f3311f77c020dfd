package de.zalronix.mediatrix.server.report;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * ReportMailboxPerformance, beschraenkt auf die Teilprojekte, fuer die ein Mitarbeiter zustaendig ist.
 */
public class ReportMailboxPerformanceRestricted extends ReportMailboxPerformance {

    /** Teilprojekte des Mitarbeiters; null: keine Beschraenkung */
    private List<Integer> teilprojekte;

    public ReportMailboxPerformanceRestricted(String projektList) {
        super(projektList);
    }

    /** Liest die Zustaendigkeiten des Mitarbeiters. */
    public void setUserId(Connection con, int userId) throws SQLException {
        teilprojekte = zustaendigkeiten(con, userId);
    }

    @Override
    protected Query query(long startTime, long endTime) {
        Query query = super.query(startTime, endTime);
        return teilprojekte == null ? query : query.in("emailreport.teilprojektid", teilprojekte);
    }

    /** Die Ids der Teilprojekte, fuer die der Mitarbeiter zustaendig ist */
    static List<Integer> zustaendigkeiten(Connection con, int userId) throws SQLException {
        List<Integer> ids = new ArrayList<Integer>();
        for (Object[] row : new ReportGenerator.Query(
                "SELECT teilprojektid FROM zustaendigkeit WHERE mitarbeiterid = ?", userId).rows(con)) {
            ids.add(((Number) row[0]).intValue());
        }
        return ids;
    }
}
