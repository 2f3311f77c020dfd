/*
 * Counts the non-deleted questions whose email_date lies between start and end per status, in
 * status order, as a two-column table with the ReportAllState headers; the email type filter is
 * applied before grouping.
 */
package de.zalronix.mediatrix.server.report;

import de.zalronix.mediatrix.data.ReportData;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Stand aller Fragen, die im Zeitraum eingegangen sind: je Status die Anzahl.
 */
public class ReportAllState {

    public ReportData getReportTable(Connection con, long start, long end, int eMailTyp) throws SQLException {
        return new ReportGenerator.Query("SELECT status, COUNT(*) FROM frage WHERE geloeschtam = 0 "
                + "AND email_date BETWEEN ? AND ?", start, end).typ("email_typ", eMailTyp)
                .add(" GROUP BY status ORDER BY status").table(con, ReportGenerator.headers("ReportAllState", 2));
    }
}
