/*
 * Declares moving a Case of a Project into the archive, reported as a boolean, and restoring it,
 * reported as an ArchiveMessage.
 */
package de.zalronix.mediatrix.api.server;

import de.zalronix.mediatrix.data.ArchiveMessage;
import de.zalronix.mediatrix.data.Case;
import de.zalronix.mediatrix.data.Project;
import java.sql.Connection;
import java.sql.SQLException;

/** Server API of ServerProjectArchive, as its callers use it. */
public interface ISProjectArchive {

    ArchiveMessage restoreFromArchive(Connection con, Project project, Case vorgang) throws SQLException;

    boolean putIntoArchive(Connection con, Project project, Case vorgang) throws SQLException;
}
