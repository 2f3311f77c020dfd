package de.zalronix.mediatrix.api.server;

import de.zalronix.mediatrix.data.BlacklistData;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

/** Server API of ServerBlacklist, as its callers use it. */
public interface ISBlacklist {

    List<BlacklistData> loadBlacklistdata(Connection con) throws SQLException;
}
