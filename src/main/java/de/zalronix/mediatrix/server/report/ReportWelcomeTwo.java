package de.zalronix.mediatrix.server.report;

import de.zalronix.mediatrix.data.ReportData;
import de.zalronix.mediatrix.server.connect.SqlInBuilder;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Diese Klasse erzeugt die interne Darstellung einer Reportzeile mit einer
 * Willkommenskachel vom Typ 2. Es werden alle Countdaten
 * des WelcomeTwo-Objektes berechnet, die sich auf einen User beziehen:
 * <UL>
 * <LI>Ergebnis 1 (Anzahl) bestimmen, EMAIL<br>
 * Wert1: Anzahl der Mails, die dem MA reserviert wurden <br>
 * und auf Wiedervorlage stehen <br>
 *
 * <LI>Ergebnis 2 (Anzahl) bestimmen, EMAIL<br>
 * Wert2: Anzahl der Mails, die nicht reserviert sind und also<br>
 * in den Mail-Eingang gehen, und im aktuellen Zeitraum angekommen sind.<br>
 *
 *</UL>
 */
public class ReportWelcomeTwo implements ReportGenerator {

    /** Liste mit den zu berücksichtigenden Ressourcen.
     */
    private String teilprojektList;

    /** Mitarbeiter fuer den die Column berechnet werden soll. Id als Int
     */
    private int mitarbeiterId;

    public ReportWelcomeTwo() {
    }

    public String getTeilprojektList() {
        return teilprojektList;
    }

    public void setTeilprojektList(String teilprojektList) {
        this.teilprojektList = teilprojektList;
    }

    /**
     * Computes two counts of non-deleted questions whose email arrived within the window. eMailTyp
     * is not read.
     */
    @Override
    public ReportData.ReportRow getReportRow(Connection con, long startTime, long endTime, int eMailTyp) throws SQLException {
        PreparedStatement st = null;
        ResultSet rs = null;
        try {
        
            st = con.prepareStatement(
                    "SELECT COUNT(*) AS requeued FROM frage  join email on emailid=email.id WHERE emaildate " +
                    " between ? and ? and reserviertfuer =? " 
                    +" AND geloeschtam =0 AND status=?"
                    );
            // The own count covers only questions reserved for this agent with status 'wiedervorlage'.
            st.setLong(1, startTime);
            st.setLong(2, endTime);
            // The int id is widened to long for the reserviertfuer parameter.
            st.setLong(3, getMitarbeiterId());
            st.setString(4, "wiedervorlage");
            rs = st.executeQuery();
            // A single aggregate row always comes back, and COUNT(*) is 0 when nothing matches.
            rs.next();
            int ownRequeued = rs.getInt("requeued");
            rs.close();
            st.close();
        
            // The team count has no status filter. It counts every unreserved question (reserviertfuer
            // = 0) in the listed resources, despite the alias requeued.
            st = con.prepareStatement(
                    "SELECT COUNT(*) AS requeued FROM frage "
                    + " join email on emailid=email.id "                
                    + " WHERE emaildate "
                    + "between ? and ? and reserviertfuer =0 " 
                    + "AND geloeschtam=0 and" 
                    + SqlInBuilder.makeSQLInFromString("teilprojektid", getTeilprojektList(), true)
                    );
            st.setLong(1, startTime);
            st.setLong(2, endTime);
            rs = st.executeQuery();
            rs.next();
            int teamRequeued = rs.getInt("requeued");
            rs.close();
            st.close();

            ReportData.WelcomeTwo wt = new ReportData.WelcomeTwo();
            wt.setOwnRequeued(ownRequeued);
            wt.setTeamRequeued(teamRequeued);
            return wt;
        } finally {
            if (rs != null) {
                rs.close();
            }
            if (st != null) {
                st.close();
            }
        }
    }

    /** Mitarbeiter fuer der die Column berechnet werden sollen. 
     * @return mitarbeiterId
     */
    public int getMitarbeiterId() {
        return mitarbeiterId;
    }

    /** Setzt den Mitarbeiter fuer den die Column berechnet werden soll. 
     *
     * @param mitarbeiterId The mitarbeiter to set.
     */
    public void setMitarbeiterId(String mitarbeiterId) {
        this.mitarbeiterId = Integer.parseInt(mitarbeiterId);
    }
    
    public void setMitarbeiterId(int mitarbeiterId) {
        this.mitarbeiterId = mitarbeiterId;
    }    

}
