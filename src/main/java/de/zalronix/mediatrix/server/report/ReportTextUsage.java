package de.zalronix.mediatrix.server.report;

import de.zalronix.mediatrix.data.ReportData;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

/**
 * Nutzung der Textbausteine der gegebenen Projekte: je Baustein Kurzbezeichnung und wie oft er in
 * Antworten verwendet wurde, die im Zeitraum versandt wurden; die meistgenutzten zuerst.
 */
public class ReportTextUsage {

    private final List<Integer> projekte;
    private final int emailKind;

    /**
     * @param projektList Ids der Projekte
     * @param emailKind 1 nur Antworten auf offene, 2 auf erledigte Fragen, sonst alle
     */
    public ReportTextUsage(String projektList, int emailKind) {
        projekte = ReportGenerator.ids(projektList);
        this.emailKind = emailKind;
    }

    public ReportData getReportTable(Connection con, long start, long end, int eMailTyp) throws SQLException {
        return new ReportGenerator.Query("SELECT textbaustein.kurz_bez, COUNT(*) AS anzahl FROM txtlink "
                + "JOIN textbaustein ON txtlink.bausteinid = textbaustein.id "
                + "JOIN antwort ON antwort.emailid = txtlink.emailid "
                + "JOIN frage ON antwort.frageid = frage.id WHERE antwort.sendtime BETWEEN ? AND ?", start, end)
                .in("textbaustein.projektid", projekte).typ("frage.email_typ", eMailTyp).kind("frage.status", emailKind)
                .add(" GROUP BY textbaustein.id, textbaustein.kurz_bez ORDER BY anzahl DESC, textbaustein.kurz_bez")
                .table(con, ReportGenerator.headers("ReportTextUsage", 2));
    }
}
