/*
 * Declares login support: checking a LoginObject to produce a LoginPermission, issuing a Nonce,
 * cleaning the secret key table given a long time value, time-stamping dead sessions at runtime
 * and at server start-up, and resetting an Operator's login lock.
 */
package de.zalronix.mediatrix.api.server;

import de.zalronix.mediatrix.data.LoginObject;
import de.zalronix.mediatrix.data.LoginPermission;
import de.zalronix.mediatrix.data.Nonce;
import de.zalronix.mediatrix.data.Operator;
import java.sql.Connection;
import java.sql.SQLException;

/** Server API of ServerLogin, as its callers use it. */
public interface ISLogin {

    LoginPermission checkLogin(Connection con, LoginObject loginObject) throws SQLException;

    void cleanSecretKeyTable(Connection con, long time) throws SQLException;

    void deadSessionsTimeStamp(Connection con) throws SQLException;

    /**
     * Separate from deadSessionsTimeStamp, with the same parameter list, for server start-up.
     */
    void deadSessionsTimeStampOnStartUpServer(Connection con) throws SQLException;

    Nonce getSecretKey(Connection con) throws SQLException;

    void resetOperatorLoginLock(Connection con, Operator operator) throws SQLException;
}
