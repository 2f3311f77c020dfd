package de.zalronix.mediatrix.server.report;

/**
 * ReportCapacity, beschraenkt auf die Teilprojekte, fuer die ein Mitarbeiter zustaendig ist.
 */
public class ReportCapacityRestricted extends ReportCapacity {

    /** Mitarbeiter; 0: keine Beschraenkung */
    private int userId;

    public ReportCapacityRestricted(String projektname) {
        super(projektname);
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    @Override
    protected void restrict(ReportGenerator.Query query) {
        if (userId != 0) {
            query.add(" AND teilprojekt.id IN (SELECT teilprojektid FROM zustaendigkeit WHERE mitarbeiterid = ?)", userId);
        }
    }
}
