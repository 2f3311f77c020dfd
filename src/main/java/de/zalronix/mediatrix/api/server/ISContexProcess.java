package de.zalronix.mediatrix.api.server;

import de.zalronix.mediatrix.data.ContexProcess;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

/** Server API of ServerContexProcess, as its callers use it. */
public interface ISContexProcess {

    List<ContexProcess> getContexProcess(Connection con, int projectId, int subprojectId, int allprocesses) throws SQLException, IOException, ClassNotFoundException;
}
