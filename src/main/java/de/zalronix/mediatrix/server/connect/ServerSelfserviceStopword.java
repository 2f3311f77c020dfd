/*
 * Reads and replaces the selfservice stopwords of one project in selfservice_stopword, using the
 * three SQL constants. Loading builds one SelfserviceStopword per row. Storing deletes all rows of
 * the project and then batch-inserts the given list.
 */
package de.zalronix.mediatrix.server.connect;

import de.zalronix.mediatrix.api.server.ISSelfserviceStopword;
import de.zalronix.mediatrix.data.SelfserviceStopword;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Verwaltet die Stoppwoerter fuer das Selfservice.
 */
public class ServerSelfserviceStopword implements ISSelfserviceStopword {
    private static final String INSERT__STORE_FOR_PROJECTID_SQL = "INSERT INTO selfservice_stopword (projektid, sprache, stopword) VALUES (?, ?, ?)";

    private static final String DELETE_STORE_FOR_PROJECTID_SQL = "DELETE FROM selfservice_stopword WHERE projektid = ?";

    private static final String LOAD_STOPWORDS_FOR_PROJECT_SQL = "SELECT st.sprache, st.stopword FROM selfservice_stopword st WHERE st.projektid = ?";


    /**
     * The query does not select projektid, so each stopword gets the projectId argument instead. A
     * project without rows yields an empty list.
     */
    public List<SelfserviceStopword> loadStopwordsForProject(Connection con, int projectId) throws SQLException {
        List<SelfserviceStopword> ret = new ArrayList<SelfserviceStopword>();
        PreparedStatement ps = null;
        ResultSet rs = null;

        try {
            ps = con.prepareStatement(LOAD_STOPWORDS_FOR_PROJECT_SQL);
            ps.setInt(1, projectId);
            rs = ps.executeQuery();

            // Stoppwoerter erzeugen
            while (rs.next()) {
                SelfserviceStopword s = new SelfserviceStopword(rs.getInt("sprache"), rs.getString("stopword"));
                s.setProjectId(projectId);

                ret.add(s);
            }

        } finally {
            if (rs != null) {
                rs.close();
            }
            if (ps != null) {
                ps.close();
            }
        }
        return ret;
    }

    /**
     * Replaces the stopwords of the project, so an empty list clears it. The project id written
     * comes from the argument, not from the stopword objects, which are left unchanged. The delete
     * and the batch are separate statements, so whether they commit together depends on the
     * connection's auto-commit setting. Returns true whenever no exception is thrown.
     */
    public boolean storeStopwordsForProject(Connection con, int projectId, List<SelfserviceStopword> listOfStopwords) throws SQLException {
        PreparedStatement ps = null;

        try {
            ps = con.prepareStatement(DELETE_STORE_FOR_PROJECTID_SQL);
            ps.setInt(1, projectId);
            ps.executeUpdate();
            // Set to null after closing, so the finally block does not close the delete statement
            // again.
            ps.close();
            ps = null;

            ps = con.prepareStatement(INSERT__STORE_FOR_PROJECTID_SQL);

            // Stoppwoerter einfuegen
            for (SelfserviceStopword stopword : listOfStopwords) {
                ps.setInt(1, projectId);
                ps.setInt(2, stopword.getLanguage()); // sprache
                ps.setString(3, stopword.getStop()); // wort

                ps.addBatch();
            }
            ps.executeBatch();
            ps.close();
            ps = null;

        } finally {
            if (ps != null) {
                ps.close();
            }
        }

        return true;
    }
}
