package de.zalronix.mediatrix.api.interfaces;

import de.zalronix.mediatrix.data.ArchiveMessage;
import de.zalronix.mediatrix.data.Case;
import de.zalronix.mediatrix.data.Project;

import java.sql.Connection;
import java.sql.SQLException;

/** The archive of a project's cases: moves a finished case into it and brings it back. */
public interface ICaseArchive {

    /** Archives the case over the connection the archive was created with. */
    boolean putIntoArchive(Project project, Case vorgang) throws SQLException;

    boolean putIntoArchive(Connection con, Project project, Case vorgang) throws SQLException;

    ArchiveMessage restoreFromArchive(Connection con, Project project, Case vorgang) throws SQLException;
}
