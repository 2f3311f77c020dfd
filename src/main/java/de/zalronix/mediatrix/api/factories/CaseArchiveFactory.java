/*
 * Wraps the server API's project archive in an ICaseArchive bound to one connection. The
 * two-argument putIntoArchive uses the bound connection, while the forms that take a Connection
 * pass their own through unchanged. Each getCaseArchive call builds a new wrapper.
 */
package de.zalronix.mediatrix.api.factories;

import de.zalronix.mediatrix.api.API;
import de.zalronix.mediatrix.api.interfaces.ICaseArchive;
import de.zalronix.mediatrix.api.server.ISProjectArchive;
import de.zalronix.mediatrix.data.ArchiveMessage;
import de.zalronix.mediatrix.data.Case;
import de.zalronix.mediatrix.data.Project;

import java.sql.Connection;
import java.sql.SQLException;

/** Gives the case archive of a project: the server's project archive, bound to a connection. */
public final class CaseArchiveFactory {

    private CaseArchiveFactory() {
    }

    /** @param con the connection that putIntoArchive(project, case) uses */
    public static ICaseArchive getCaseArchive(Connection con, Project project) {
        return new ProjectCaseArchive(con, API.getServerAPI().getProjectArchiveAPI());
    }

    private static final class ProjectCaseArchive implements ICaseArchive {

        /**
         * Kept for the wrapper's lifetime; the wrapper never commits or closes it, so the caller
         * that passed it in does.
         */
        private final Connection con;
        private final ISProjectArchive archive;

        ProjectCaseArchive(Connection con, ISProjectArchive archive) {
            this.con = con;
            this.archive = archive;
        }

        public boolean putIntoArchive(Project project, Case vorgang) throws SQLException {
            return archive.putIntoArchive(con, project, vorgang);
        }

        /**
         * Ignores the bound connection and uses the one given, so one wrapper can serve several
         * transactions.
         */
        public boolean putIntoArchive(Connection con, Project project, Case vorgang) throws SQLException {
            return archive.putIntoArchive(con, project, vorgang);
        }

        public ArchiveMessage restoreFromArchive(Connection con, Project project, Case vorgang) throws SQLException {
            return archive.restoreFromArchive(con, project, vorgang);
        }
    }
}
