/*
 * Declares the server's session bookkeeping. It opens and closes an operator's session, finds
 * sessions by session id or operator, and lists open ones. It also time-stamps dead sessions, with
 * a startup variant and an overload taking session and operator id lists.
 */
package de.zalronix.mediatrix.api.server;

import de.zalronix.mediatrix.data.Operator;
import de.zalronix.mediatrix.data.Sessions;
import de.zalronix.mediatrix.data.base.MXSessionClosedException;
import java.security.PublicKey;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

/** Server API of ServerSession, as its callers use it. */
public interface ISSession {

    boolean closeSession(Connection con, Operator operator) throws SQLException;

    void deadSessionsTimeStamp(Connection con) throws SQLException;

    void deadSessionsTimeStamp(Connection con, List<Integer> sesionsIDs, List<Integer> operatorIds, boolean startup) throws SQLException;

    void deadSessionsTimeStampOnStartUpServer(Connection con) throws SQLException;

    Sessions findSession(Connection con, String sessionid) throws SQLException;

    List<Sessions> getAllOpenSessions(Connection con) throws SQLException;

    Sessions getSessionFromOperator(Connection con, int operatorId) throws SQLException;

    /**
     * Needs the client's IP address and public signature key along with the operator.
     */
    boolean openSession(Connection con, Operator operator, String clientIpAddress, PublicKey publicSignatureKey) throws SQLException;

    /**
     * Unlike the other methods, this declares MXSessionClosedException instead of SQLException, so
     * callers handle a closed session as its own case.
     */
    boolean validateSession(Connection con, String remoteAddr, String sessionId) throws MXSessionClosedException;
}
