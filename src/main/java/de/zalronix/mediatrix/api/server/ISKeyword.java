/*
 * Declares keyword persistence for a project: loading one Keyword by id, loading the project's
 * list of AbstractKeywordCategory, storing single keywords and KeywordCategory objects, and
 * checkAndStoreKeywords for a whole category list.
 */
package de.zalronix.mediatrix.api.server;

import de.zalronix.mediatrix.data.AbstractKeywordCategory;
import de.zalronix.mediatrix.data.Keyword;
import de.zalronix.mediatrix.data.KeywordCategory;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

/** Server API of ServerKeyword, as its callers use it. */
public interface ISKeyword {

    /**
     * Takes the full category list together with the project id and returns void, reporting
     * failure only through SQLException.
     */
    void checkAndStoreKeywords(Connection con, int projectid, List<AbstractKeywordCategory> listOfKeywordCategories) throws SQLException;

    Keyword loadKeyword(Connection con, int loc) throws SQLException;

    List<AbstractKeywordCategory> loadList(Connection con, int projectId) throws SQLException;

    boolean storeKeyword(Connection con, Keyword myKeyword) throws SQLException;

    boolean storeKeywordCategory(Connection con, KeywordCategory category) throws SQLException;
}
