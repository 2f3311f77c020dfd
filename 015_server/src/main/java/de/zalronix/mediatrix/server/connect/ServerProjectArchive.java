package de.zalronix.mediatrix.server.connect;

import de.zalronix.mediatrix.api.API;
import de.zalronix.mediatrix.api.server.ISProjectArchive;
import de.zalronix.mediatrix.data.ArchiveMessage;
import de.zalronix.mediatrix.data.Case;
import de.zalronix.mediatrix.data.Project;

import java.sql.Connection;
import java.sql.SQLException;

public class ServerProjectArchive extends ServerCommon implements
		ISProjectArchive {

	@Override
	public ArchiveMessage restoreFromArchive(Connection con, Project project,
			Case vorgang) throws SQLException {
		if (project.getArchiveSettings() == null) {
			API.getServerAPI().getProjectAPI().loadArchiveSettings(con, project);
		}
		return null;
	}

	@Override
	public boolean putIntoArchive(Connection con, Project project, Case vorgang)
			throws SQLException {
		if (project.getArchiveSettings() == null) {
			API.getServerAPI().getProjectAPI().loadArchiveSettings(con, project);
		}
		return true;
	}

}
