/*
 * Declares storing and deleting a Filter, plus applyResult, which takes a Filter, its FilterResult
 * list, a Question and a StringBuffer.
 */
package de.zalronix.mediatrix.api.server;

import de.zalronix.mediatrix.data.Filter;
import de.zalronix.mediatrix.data.FilterResult;
import de.zalronix.mediatrix.data.Question;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

/** Server API of ServerFilter, as its callers use it. */
public interface ISFilter {

    /**
     * Returns void, so any result appears only through the passed objects, such as the
     * StringBuffer, or in the database.
     */
    void applyResult(Connection con, Filter filter, List<FilterResult> filterResult, Question frage, StringBuffer sb) throws SQLException;

    boolean delete(Connection con, Filter myFilter) throws SQLException;

    boolean store(Connection con, Filter myFilter) throws SQLException;
}
