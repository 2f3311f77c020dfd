/*
 * Reads and replaces the selfservice word aliases of one project in selfservice_alias.
 * loadAliasesForProject maps each row through createAlias. storeAliasesForProject replaces the
 * whole set by deleting all rows of the project and inserting the given ones in one batch.
 */
package de.zalronix.mediatrix.server.connect;

import de.zalronix.mediatrix.api.server.ISSelfserviceAlias;
import de.zalronix.mediatrix.data.SelfserviceAlias;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ServerSelfserviceAlias implements ISSelfserviceAlias {
    /**
     * Returns an empty list when the project has no aliases. The result set and statement are
     * closed in the finally block even if the query fails.
     */
    public List<SelfserviceAlias> loadAliasesForProject(Connection con, int projectId) throws SQLException {
        List<SelfserviceAlias> ret = new ArrayList<SelfserviceAlias>();
        PreparedStatement ps = null;
        ResultSet rs = null;

        try {
            ps = con.prepareStatement("SELECT grundform, wortalias, sprache, projektid FROM selfservice_alias WHERE projektid = ?");
            ps.setInt(1, projectId);
            rs = ps.executeQuery();

            // Alias erzeugen
            while (rs.next()) {
                SelfserviceAlias syn = createAlias(rs);
                ret.add(syn);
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
     * Copies the four selected columns. The column names must match the SELECT in
     * loadAliasesForProject.
     */
    private SelfserviceAlias createAlias(ResultSet rs) throws SQLException {
        String word = rs.getString("grundform");
        String alias = rs.getString("wortalias");
        int language = rs.getInt("sprache");
        int projectId = rs.getInt("projektid");

        SelfserviceAlias syn = new SelfserviceAlias();
        syn.setWord(word);
        syn.setAlias(alias);
        syn.setLanguage(language);
        syn.setProjectId(projectId);

        return syn;
    }

    /**
     * Replaces the project's aliases, so an empty collection leaves the project with none. Each
     * alias object gets projectId written into it, which changes the caller's objects. The delete
     * and the batch are separate statements, so whether they commit together depends on the
     * connection's auto-commit setting. Returns true whenever no exception is thrown.
     */
    public boolean storeAliasesForProject(Connection con, int projectId, Collection<SelfserviceAlias> listOfAliases) throws SQLException {
        PreparedStatement ps = null;
        ResultSet rs = null;

        try {
            ps = con.prepareStatement("DELETE FROM selfservice_alias WHERE projektid = ?");
            ps.setInt(1, projectId);
            ps.executeUpdate();
            // Closed and set to null before reuse, so the finally block only closes a statement
            // that is still open.
            ps.close();
            ps = null;

            ps = con.prepareStatement("INSERT INTO selfservice_alias (projektid, sprache, grundform, wortalias) VALUES (?, ?, ?, ?)");

            // Alias einfügen

            for (SelfserviceAlias synonym : listOfAliases) {
                synonym.setProjectId(projectId);
                ps.setInt(1, synonym.getProjectId());
                ps.setInt(2, synonym.getLanguage());
                ps.setString(3, synonym.getWord());
                ps.setString(4, synonym.getAlias());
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
