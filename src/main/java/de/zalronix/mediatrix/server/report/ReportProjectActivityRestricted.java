package de.zalronix.mediatrix.server.report;

/**
 * ReportProjectActivity, beschraenkt auf die Teilprojekte, fuer die ein Mitarbeiter zustaendig ist.
 */
public class ReportProjectActivityRestricted extends ReportProjectActivity {

    /** Mitarbeiter; 0: keine Beschraenkung */
    private int userId;

    public ReportProjectActivityRestricted(String projektList) {
        super(projektList);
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
