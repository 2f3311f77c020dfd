/*
 * Extends IServerContex with three calls: running filter logic for a Filter, Question and Project;
 * listing the Contex_subcat entries assigned to an id; and setting a login name in a document
 * pool.
 */
package de.zalronix.mediatrix.api.server;

import de.zalronix.contex.dbo.adminstration.Contex_subcat;
import de.zalronix.contex.interfaces.designer.IServerContex;
import de.zalronix.mediatrix.data.Filter;
import de.zalronix.mediatrix.data.FilterResult;
import de.zalronix.mediatrix.data.Project;
import de.zalronix.mediatrix.data.Question;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

/** Server API of ServerContex, as its callers use it. */
public interface ISContex extends IServerContex {

    /**
     * Declares no checked exception, unlike getAssignedContexMasters (SQLException) and
     * setUserNameInDocPool (Exception).
     */
    List<FilterResult> executeContexLogic(Connection con, Filter filter, Question question, Project project);

    List<Contex_subcat> getAssignedContexMasters(Connection con, int id) throws SQLException;

    void setUserNameInDocPool(String docpoolId, String loginname) throws Exception;
}
