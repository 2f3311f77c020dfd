package de.zalronix.mediatrix.api.server;

import java.sql.Connection;
import java.sql.SQLException;

/** Server API of ServerBestScout, as its callers use it. */
public interface ISScout {

    String handlingOfContact(Connection con, int operatorId) throws SQLException;
}
