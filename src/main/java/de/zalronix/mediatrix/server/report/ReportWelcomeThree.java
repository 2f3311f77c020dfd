package de.zalronix.mediatrix.server.report;

import de.zalronix.mediatrix.data.ReportData;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Diese Klasse erzeugt die interne Darstellung einer Reportzeile mit einer
 * Willkommenskachel vom Typ 3. Es werden alle Daten
 * des WelcomeThree-Objektes berechnet, die sich auf einen User beziehen:
 * 
 * <UL>
 * <LI>Ergebnis 1 bestimmen, EMAIL<br>
 * Wert1: Durchschnittliche Bearbeitungszeit dieses Mitarbeiters. <br>
 * 
 * <LI>Ergebnis 2 bestimmen, EMAIL<br>
 * Wert2: Durchschnittliche Bearbeitungszeit des Teams in dem dieser Mitarbeiter arbeitet.<br>
 * </UL>
 */
public class ReportWelcomeThree implements ReportGenerator {

    /** Liste mit den zu beernhmenden Ressourcen. */
    private String teilprojektList;

    /** Mitarbeiter fuer den die Column berechnet werden soll. Id als Int */
    private int mitarbeiterId;

    public ReportWelcomeThree() {
    }

    public String getTeilprojektList() {
        return teilprojektList;
    }

    public void setTeilprojektList(String teilprojektList) {
        this.teilprojektList = teilprojektList;
    }

    /**
     * Returns two averages computed from bearbeitungszeit divided by 1000: the agent's own and the
     * team's. eMailTyp is not read.
     */
    @Override
    public ReportData.ReportRow getReportRow(Connection con, long startTime, long endTime, int eMailTyp) throws SQLException {
        PreparedStatement st;
        ResultSet rs;
        
        /*
         * Eigene durchschnittliche Bearbeitungszeit des Mitarbeiters bestimmen: 
        */
        int ownAvgTime;
        st = con.prepareStatement(
                "SELECT AVG(bearbeitungszeit/1000) AS editing_time FROM mitarbeiterlog JOIN frage ON frageid=frage.id WHERE aktion IN (1,3,5) AND zeit BETWEEN ? AND ? AND mitarbeiterid=?"
                );
        try {
            // Uses only this agent's log entries with action 1, 3 or 5 whose zeit lies in the window.
            st.setLong(1, startTime);
            st.setLong(2, endTime);
            st.setInt(3, getMitarbeiterId());
            rs = st.executeQuery();
            try {
                rs.next();
                // AVG over no rows is SQL NULL, and getDouble returns 0 for NULL, so an agent without
                // entries gets 0. The cast truncates, for example 42.9 becomes 42.
                ownAvgTime = (int) rs.getDouble("editing_time");
            } finally {
                rs.close();
            }
        } finally {
            st.close();
        }

        /*
         * Bearbeitungszeit des Teams bestimmen, in dem der Mitarbeiter arbeitet): 
         */
        StringBuilder sqlString = new StringBuilder();
        // The team is every log entry, from any agent, on questions whose teilprojektid this agent
        // is assigned to in zustaendigkeit. teilprojektList is not read here.
        sqlString.append("SELECT AVG(frage.bearbeitungszeit/1000) AS editing_time FROM mitarbeiterlog ");
        // These filters sit in the ON clause of an inner join, which restricts rows the same way a
        // WHERE clause would.
        sqlString.append("INNER JOIN frage ON mitarbeiterlog.frageid=frage.id AND aktion IN (1,3,5) AND zeit BETWEEN ? AND ? ");
        sqlString.append("INNER JOIN zustaendigkeit ON  zustaendigkeit.mitarbeiterid=? AND zustaendigkeit.teilprojektid=frage.teilprojektid");		

        int teamAvgTime;
        st = con.prepareStatement(sqlString.toString());
        try {
            st.setLong(1, startTime);
            st.setLong(2, endTime);
            st.setInt(3, getMitarbeiterId());
            rs = st.executeQuery();
            try {
                rs.next();
                // As above, no matching rows give 0 and the fraction is truncated.
                teamAvgTime = (int) rs.getDouble("editing_time");
            } finally {
                rs.close();
            }
        } finally {
            st.close();
        }
                

        ReportData.WelcomeThree wt = new ReportData.WelcomeThree();
        wt.setOwnAvgTime(ownAvgTime);
        wt.setTeamAvgTime(teamAvgTime);
        return wt;
    }

    /**
     * Mitarbeiter fuer der die Column berechnet werden sollen.
     *
     * @return mitarbeiterId
     */
    public int getMitarbeiterId() {
        return mitarbeiterId;
    }

    /**
     * Setzt den Mitarbeiter fuer den die Column berechnet werden soll. 
     *
     * @param mitarbeiterId
     *            The mitarbeiter to set.
     */
    public void setMitarbeiterId(String mitarbeiterId) {
        this.mitarbeiterId = Integer.parseInt(mitarbeiterId);
    }
    
    public void setMitarbeiterId(int mitarbeiterId) {
        this.mitarbeiterId = mitarbeiterId;
    }    

}
