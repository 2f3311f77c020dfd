/*
 * Addresses one emailreport row by subproject id and day start value and changes it through a
 * connection set from outside. insertIfNotExists creates the row and treats a constraint violation
 * as meaning it is already there. updateExisting adds each entry's count to its column and inserts
 * the row again if the update finds none. Both statements run through
 * executeUpdate_retryOnDeadlock. equals and hashCode use only the two key fields, so instances
 * serve as keys in EmailReportRowInserter's cache.
 */
package de.zalronix.mediatrix.server.connect;

import de.zalronix.base.Global;
import de.zalronix.mediatrix.data.ColumnUpdateEntry;
import de.zalronix.mediatrix.modules.tools.logger.Log;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Collection;

final class EmailReportRow {
    private final int subprojectId;
    private final long startdate;
    /**
     * Not part of equality; it must be set before insertIfNotExists or updateExisting, which use
     * it directly.
     */
    private Connection con;

    public EmailReportRow(int subprojectId, long startdate) {
        this.subprojectId = subprojectId;
        this.startdate = startdate;
    }

    public int getSubprojectId() {
        return subprojectId;
    }

    public long getStartdate() {
        return startdate;
    }

    public Connection getConnection() {
        return con;
    }

    public void setConnection(Connection con) {
        this.con = con;
    }

    public void createOrUpdateRow(Collection<ColumnUpdateEntry> updateEntries) throws SQLException {
        insertIfNotExists();
        updateExisting(updateEntries);
    }

    public void insertIfNotExists() throws SQLException {
        PreparedStatement st = con.prepareStatement("INSERT INTO emailreport (teilprojektid, startdatum) VALUES (?, ?)");
        try {
            st.setInt(1, subprojectId);
            st.setLong(2, startdate);
            try {
                executeUpdate_retryOnDeadlock(st);
            } catch (SQLException e) {
                // SQL state class 23 (integrity constraint violation): the row already exists
                String sqlState = e.getSQLState();
                if (sqlState == null || !sqlState.startsWith("23")) {
                    throw e;
                }
            }
        } finally {
            st.close();
        }
    }

    public void updateExisting(Collection<ColumnUpdateEntry> updateEntries) throws SQLException {
        // The global property emailreportignore set to "1", or the system property
        // de.zalronix.emailreportignore set to true, skips the update, and nothing is written.
        if (Global.getProperty("emailreportignore", "0").equals("1")
            || Boolean.getBoolean("de.zalronix.emailreportignore")) {
            Log.debug("DEBUG:> updateEmailReport was suppressed. EmailReport will be damaged or unreadable");
            return;
        }
        StringBuilder sb = new StringBuilder("UPDATE emailreport SET ");
        String nextPrefix = "";
        for (ColumnUpdateEntry columnUpdateEntry : updateEntries) {
            String columnName = columnUpdateEntry.getColumnName();
            // Column names go into the statement text, while counts are bound later. For
            // erledigt_markiert and erledigt the text becomes UPDATE emailreport SET
            // erledigt_markiert=erledigt_markiert+?, erledigt=erledigt+? WHERE teilprojektid = ?
            // AND startdatum = ?
            sb.append(nextPrefix).append(columnName).append("=").append(columnName).append("+?");
            nextPrefix = ", ";
        }
        sb.append(" WHERE teilprojektid = ? AND startdatum = ?");

        PreparedStatement ps = con.prepareStatement(sb.toString());
        try {
            int pos = 1;
            // Parameters follow the text's order: one count per entry, then the subproject id,
            // then the start value. The collection is iterated twice, so both passes must yield
            // the same order.
            for (ColumnUpdateEntry columnUpdateEntry : updateEntries) {
                int count = columnUpdateEntry.getCount();
                ps.setInt(pos++, count);
            }
            ps.setInt(pos++, subprojectId);
            ps.setLong(pos++, startdate);
            boolean done = false;
            // Repeats until exactly one row changes. A count of zero means the row is missing, so
            // it is created and the same update runs again.
            while (!done) {
                int rows = executeUpdate_retryOnDeadlock(ps);
                done = rows == 1;
                if (rows == 0) {
                    // The row is missing although it was expected, so it is created before the next pass.
                    insertIfNotExists();
                }
                if (Global.getProperty("emailreportcreation.debug", "0").equals("1")) {
                    Log.debug("DEBUG:> updateEmailReport successfully inserted or updated.");
                }
            }
        } finally {
            ps.close();
        }
    }

    /**
     * Retries the same statement after a 100 ms pause for as long as the failure counts as a
     * deadlock. Any other SQLException is rethrown, and an interrupt during the pause ends the
     * loop with a RuntimeException.
     */
    private static int executeUpdate_retryOnDeadlock(PreparedStatement st) throws SQLException {
        for (;;) {
            try {
                return st.executeUpdate();
            } catch (SQLException e) {
                if (!isDeadlock(e)) {
                    throw e;
                }
            }
            try {
                Thread.sleep(100L);
            } catch (InterruptedException ie) {
                throw new RuntimeException("Thread interrupted", ie);
            }
        }
    }

    // SQL state classes 40 and 72 are treated as deadlocks / serialization failures
    private static boolean isDeadlock(SQLException e) {
        String sqlState = e.getSQLState();
        return sqlState != null && (sqlState.startsWith("40") || sqlState.startsWith("72"));
    }

    @Override
    public int hashCode() {
        // Folds the long into an int as Long.hashCode does; for example, startdate 0 and
        // subprojectId 7 give 31*0+7 = 7.
        int result = (int) (startdate ^ (startdate >>> 32));
        result = 31 * result + subprojectId;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        EmailReportRow other = (EmailReportRow) obj;
        return subprojectId == other.subprojectId
            && startdate == other.startdate;
    }

}
