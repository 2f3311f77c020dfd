/*
 * Declares lock handling for a Lock object, an operator id and a session id, together with
 * inserting forwarding entries and setting an external idle time for a question.
 */
package de.zalronix.mediatrix.api.server;

import de.zalronix.mediatrix.data.base.Lock;
import de.zalronix.mediatrix.data.base.LockResult;
import java.sql.Connection;
import java.sql.SQLException;

/** Server API of ServerLock, as its callers use it. */
public interface ISLock {

    void insertIntoForwarding(Connection con, int questionId, int subprojectId) throws SQLException;

    /**
     * Both lock calls return a String rather than a boolean and take the time as a boxed Long,
     * which can be null, unlike the primitive long in setSubprojectExternalTime.
     */
    String releaseLock(Connection con, Lock lock, int operatorId, String sessionid, Long currentTimeMillis) throws SQLException;

    /**
     * Also takes a caller-supplied LockResult and the opMode boolean.
     */
    String setLock(Connection con, Lock lock, int operatorId, String sessionid, Long currentTime, LockResult lockResult, boolean opMode) throws SQLException;

    void setSubprojectExternalTime(Connection con, int questionId, long idleTime, int eMailType) throws SQLException;
}
