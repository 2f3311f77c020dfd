/*
 * Declares two shared server helpers: building a ProjectArchiveSetting for a project id from a
 * ResultSet the caller supplies, and writing a log entry keyed by operator, question, answer and
 * action ids.
 */
package de.zalronix.mediatrix.api.server;

import de.zalronix.mediatrix.data.ProjectArchiveSetting;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

/** Server API of ServerCommon, as its callers use it. */
public interface ISCommon {

    ProjectArchiveSetting createProjectArchiveSettings(Connection con, ResultSet rs, int projectId) throws SQLException;

    boolean writeLog(Connection con, int operatorid, int questionid, int answerid, int action, String parameter, boolean operator) throws SQLException;
}
