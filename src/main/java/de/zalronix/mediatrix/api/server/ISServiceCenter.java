/*
 * Declares loading and storing of the service center, plus loading its projects, on a connection
 * the caller supplies. loadProjects and store act on a ServiceCenter instance the caller already
 * holds.
 */
package de.zalronix.mediatrix.api.server;

import de.zalronix.mediatrix.data.ServiceCenter;
import java.sql.Connection;
import java.sql.SQLException;

/** Server API of ServerServiceCenter, as its callers use it. */
public interface ISServiceCenter {

    ServiceCenter load(Connection con) throws SQLException;

    boolean loadProjects(Connection con, ServiceCenter myServiceCenter) throws SQLException;

    boolean store(Connection con, ServiceCenter myServiceCenter, boolean activate) throws SQLException;
}
