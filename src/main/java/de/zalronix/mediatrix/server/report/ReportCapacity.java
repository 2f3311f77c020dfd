/*
 * Builds one capacity row per non-deleted subproject of the named project from a single query with
 * four correlated subqueries, then derives the done-per-capacity value in Java. The placeholders
 * are bound in the order they appear in the SQL, and restrict lets a subclass append further
 * conditions before the ordering.
 */
package de.zalronix.mediatrix.server.report;

import de.zalronix.mediatrix.data.ReportData;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Kapazitaet eines Projekts: je Teilprojekt Name, Eingang und Erledigung im Zeitraum, offene
 * Fragen, die Kapazitaet der zustaendigen Mitarbeiter (Summe ihrer Prozente / 100) und die
 * Erledigungen je voller Mitarbeiterkapazitaet.
 */
public class ReportCapacity {

    private final String projektname;

    /** @param projektname Name des Projekts */
    public ReportCapacity(String projektname) {
        this.projektname = projektname;
    }

    public ReportData getReportTable(Connection con, long start, long end, int eMailTyp) throws SQLException {
        ReportGenerator.Query query = new ReportGenerator.Query("SELECT teilprojekt.name, "
                + "(SELECT COUNT(*) FROM frage WHERE frage.teilprojektid = teilprojekt.id AND frage.email_date BETWEEN ? AND ?"
                + " AND frage.geloeschtam = 0"
                + typ(eMailTyp) + "), "
                + "(SELECT COUNT(*) FROM frage WHERE frage.teilprojektid = teilprojekt.id AND frage.bearbeitungsende BETWEEN ? AND ?"
                + " AND frage.geloeschtam = 0"
                + typ(eMailTyp) + "), "
                + "(SELECT COUNT(*) FROM frage WHERE frage.teilprojektid = teilprojekt.id AND frage.status <> 'erledigt' "
                + "AND frage.geloeschtam = 0" + typ(eMailTyp) + "), "
                + "(SELECT COALESCE(SUM(prozent), 0) / 100 FROM zustaendigkeit WHERE zustaendigkeit.teilprojektid = teilprojekt.id) "
                + "FROM teilprojekt JOIN projekt ON teilprojekt.projektid = projekt.id "
                + "WHERE projekt.name = ? AND teilprojekt.geloeschtam = 0");
        // Bindings follow placeholder order: received range, type, done range, type, open type,
        // project name; addTyp binds only when typ added its clause, since both test eMailTyp > 0.
        query.add("", start, end);
        addTyp(query, eMailTyp);
        query.add("", start, end);
        addTyp(query, eMailTyp);
        addTyp(query, eMailTyp);
        query.add("", projektname);
        // Runs after the project name is bound and before ORDER BY, so any placeholder a subclass
        // appends comes last.
        restrict(query);
        query.add(" ORDER BY teilprojekt.name");
        ReportData rd = new ReportData();
        for (String header : ReportGenerator.headers("ReportCapacity", 6)) {
            rd.addColumnHeader(header);
        }
        for (Object[] row : query.rows(con)) {
            double kapazitaet = ((Number) row[4]).doubleValue();
            long erledigt = ((Number) row[2]).longValue();
            // Rounded to two decimals, e.g. 10 done with capacity 3 gives 3.333 * 100 = 333.3,
            // rounded 333, so 3.33; zero capacity yields an empty cell instead of dividing by
            // zero.
            Object jeKapazitaet = kapazitaet > 0 ? Math.round(erledigt / kapazitaet * 100) / 100.0 : "";
            // A false from addRow ends the loop, leaving the remaining rows out.
            if (!rd.addRow(new ReportGenerator.Row(row[0], row[1], erledigt, row[3], kapazitaet, jeKapazitaet))) {
                break;
            }
        }
        return rd;
    }

    /** Schraenkt die Teilprojekte ein; hier nicht. */
    protected void restrict(ReportGenerator.Query query) {
    }

    private static String typ(int eMailTyp) {
        return eMailTyp > 0 ? " AND frage.email_typ = ?" : "";
    }

    private static void addTyp(ReportGenerator.Query query, int eMailTyp) {
        if (eMailTyp > 0) {
            query.add("", eMailTyp);
        }
    }
}
