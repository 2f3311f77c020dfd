package de.zalronix.mediatrix.server.report;

import de.zalronix.mediatrix.data.ReportData;
import de.zalronix.mediatrix.server.connect.SqlInBuilder;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.commons.dbutils.DbUtils;

/**
 * Diese Klasse erzeugt die interne Darstellung einer Reportzeile mit einer
 * Willkommenskachel vom Typ 1. Es werden alle Countdaten
 * des WelcomeOne-Objektes berechnet, die sich auf einen User beziehen:
 * 
 * <UL>
 * <LI>Neue Mails (innerhalb der gegebenen Ressourcen)
 * <LI>Erledigte Mails
 * <LI>Die Anzahl der Mails in der ersten Eskalationsstufe
 * <LI>Die Anzahl der Mails in der zweiten Eskalationsstufe
 * </UL>
 */
public class ReportWelcomeOne implements ReportGenerator {

    /**
     * Liste mit den zu beernhmenden Ressourcen.
     */
    private String teilprojektList;

    /** Mitarbeiter fuer den die Column berechnet werden soll. Id als Int */
    private int mitarbeiterId;

    public ReportWelcomeOne() {
    }

    public String getTeilprojektList() {
        return teilprojektList;
    }

    public void setTeilprojektList(String teilprojektList) {
        this.teilprojektList = teilprojektList;
    }

    /**
     * Runs four independent count queries over the window from startTime to endTime. Each
     * try/finally closes its result set and statement before st and rs are reused. eMailTyp is not
     * read.
     */
    @Override
    public ReportData.ReportRow getReportRow(Connection con, long startTime, long endTime, int eMailTyp) throws SQLException {
        PreparedStatement st = null;
        ResultSet rs = null;
        int eingang = 0;
        int escaleted1 = 0;
        int escaleted2 = 0;
        int erledigt = 0;
        // The resource filter is built once with a leading " AND", so it can follow the last WHERE
        // condition of the first three queries. The erledigt query filters by mitarbeiterId
        // instead and does not use teilprojektList.
        String teilprojektCond = " AND" 
        		+ SqlInBuilder.makeSQLInFromString("teilprojektid", teilprojektList, true);
        try {
            // DISTINCT counts each question id only once. The escalation queries below use a plain
            // COUNT.
            st = con.prepareStatement(
                "select count(distinct frage.id) as eingang from frage "
                + " join email on emailid=email.id where emaildate between ? and ? " + teilprojektCond);
            st.setLong(1, startTime);
            st.setLong(2, endTime);
            rs = st.executeQuery();
            // An aggregate without GROUP BY always returns exactly one row, so the result of
            // next() is not checked. COUNT gives 0 when nothing matches.
            rs.next();
            eingang = rs.getInt("eingang");
        } finally {
            DbUtils.closeQuietly(rs);
            DbUtils.closeQuietly(st);
        }
        try {
        	// Escalation level 1 counts only questions that are not 'erledigt' and not deleted
        	// (geloeschtam = 0) and whose email arrived within the window.
        	st = con.prepareStatement(
        			"SELECT COUNT(frage.id) AS eskaliert1 FROM frage "
        			+" join email on emailid=email.id " +
        			"WHERE " +
        			" emaildate between ? and ? AND status <> 'erledigt' AND geloeschtam = 0 " +
        			"and eskstufe=1 "+ teilprojektCond
        	);
        	st.setLong(1, startTime);
            st.setLong(2, endTime);
            rs = st.executeQuery();
            rs.next();
        	escaleted1 = rs.getInt("eskaliert1");
        } finally {
        	DbUtils.closeQuietly(rs);
        	DbUtils.closeQuietly(st);
        } 
        try {
        	// Same filter as level 1 but for eskstufe=2, so the two counts never overlap.
        	st = con.prepareStatement(
        			"SELECT COUNT(frage.id) AS eskaliert2 FROM frage " +
        			" join email on emailid=email.id " +
        			"WHERE emaildate between ? and ? AND status <> 'erledigt' AND geloeschtam = 0 " +
        			" and eskstufe=2 "+ teilprojektCond
        	);
        	st.setLong(1, startTime);
            st.setLong(2, endTime);
            rs = st.executeQuery();
            rs.next();
        	escaleted2 = rs.getInt("eskaliert2");
        } finally {
        	DbUtils.closeQuietly(rs);
        	DbUtils.closeQuietly(st);
        }
        try {
            // Completed questions come from this agent's log entries with action 1 or 5 and a
            // bearbeitungsende inside the window. DISTINCT frageid makes several log entries for
            // one question count once.
            st = con.prepareStatement("SELECT COUNT(DISTINCT frageid) AS erledigt "
                    + "FROM mitarbeiterlog, frage WHERE "
                    + "mitarbeiterlog.frageid=frage.id AND "
                    + "bearbeitungsende between ? and ? " 
                    + "AND aktion in (1,5) "
                    + "and mitarbeiterid=?");
            st.setLong(1, startTime);
            st.setLong(2, endTime);
            st.setInt(3, getMitarbeiterId());
            rs = st.executeQuery();
            rs.next();
            erledigt = rs.getInt("erledigt");
        } finally {
            DbUtils.closeQuietly(rs);
            DbUtils.closeQuietly(st);
        }
        ReportData.WelcomeOne wo = new ReportData.WelcomeOne();
        wo.setIncoming(eingang);
        wo.setCompleted(erledigt);
        wo.setEscalation1(escaleted1);
        wo.setEscalation2(escaleted2);
        return wo;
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
        // Integer.parseInt throws NumberFormatException for null or non-numeric text, and in that
        // case the previous id is kept.
        this.mitarbeiterId = Integer.parseInt(mitarbeiterId);
    }
    
    public void setMitarbeiterId(int mitarbeiterId) {
        this.mitarbeiterId = mitarbeiterId;
    }

}
