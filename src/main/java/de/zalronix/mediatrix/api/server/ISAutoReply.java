package de.zalronix.mediatrix.api.server;

import java.sql.Connection;
import java.sql.SQLException;

/** Server API of ServerAutoReply, as its callers use it. */
public interface ISAutoReply {

    boolean check(Connection con, String msgID) throws SQLException;

    void store(Connection con, String msgID, String customerEmail, boolean autoflag) throws SQLException, IllegalArgumentException;
}
