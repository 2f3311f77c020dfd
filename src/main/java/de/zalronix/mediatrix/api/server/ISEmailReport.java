/*
 * Declares seven report calls keyed by teilprojektid. escalated_1 through escalated_3 also take
 * eskaliertebetreffs. All seven return void and declare SQLException, so no result comes back to
 * the caller.
 */
package de.zalronix.mediatrix.api.server;

import java.sql.Connection;
import java.sql.SQLException;

/** Server API of EmailReport, as its callers use it. */
public interface ISEmailReport {

    void completed(Connection con, int teilprojektid) throws SQLException;

    void escalated_1(Connection con, int teilprojektid, int eskaliertebetreffs) throws SQLException;

    void escalated_2(Connection con, int teilprojektid, int eskaliertebetreffs) throws SQLException;

    void escalated_3(Connection con, int teilprojektid, int eskaliertebetreffs) throws SQLException;

    void forwarded_auto(Connection con, int teilprojektid) throws SQLException;

    void incoming(Connection con, int teilprojektid) throws SQLException;

    void reply(Connection con, int teilprojektid) throws SQLException;
}
