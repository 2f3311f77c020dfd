/*
 * Declares server reads and writes for subprojects. They load subprojects by id, by id list or by
 * name, and fetch names, relevance and change data. Others fill a given Subproject with related
 * data such as escalation persons, holidays, operators, work time and auto-reply settings. Every
 * method except flushCache takes a JDBC connection from the caller.
 */
package de.zalronix.mediatrix.api.server;

import de.zalronix.mediatrix.api.interfaces.IViewFilter;
import de.zalronix.mediatrix.data.CheckList;
import de.zalronix.mediatrix.data.ExTagViewList;
import de.zalronix.mediatrix.data.OperatorShort;
import de.zalronix.mediatrix.data.Subproject;
import de.zalronix.mediatrix.data.SubprojectInfo;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/** Server API of ServerSubproject, as its callers use it. */
public interface ISSubproject {

    void flushCache();

    List<CheckList> getCheckList(Connection con,Subproject subproject) throws SQLException;

    List<ExTagViewList> getExTagViewList(Connection con, Subproject subproject) throws SQLException;

    Map<Integer, Long> getSubprojectChangeData(Connection con) throws SQLException;

    String getSubprojectName(Connection con,Integer id) throws SQLException;

    int getSubprojectRelevance(Connection con, int id) throws SQLException;

    List<IViewFilter> getViewFilterList(Connection con, Subproject subproject) throws SQLException;

    Subproject load(Connection con, int id) throws SQLException;

    /**
     * Of the four load overloads, this one adds a cache flag. The list variant takes many ids in
     * one call, and the name variant also needs a project name, a check flag and a project id.
     */
    Subproject load(Connection con, int id, boolean cache) throws SQLException;

    List<Subproject> load(Connection con, List<Integer> subprojectIds) throws SQLException;

    Subproject load(Connection con, String name, String proname, boolean procheck, int projectid) throws SQLException;

    void loadAutoReplyConfiguration(Connection con, Subproject subproject) throws SQLException;

    Subproject loadByName(Connection con, String subprojectName) throws SQLException;

    /**
     * The three escalation loaders, like loadHolidays and loadOperator, take the Subproject to
     * work on and return a boolean.
     */
    boolean loadEscalationPersonLevel1(Connection con, Subproject subproject) throws SQLException;

    boolean loadEscalationPersonLevel2(Connection con, Subproject subproject) throws SQLException;

    boolean loadEscalationPersonLevel3(Connection con, Subproject subproject) throws SQLException;

    boolean loadHolidays(Connection con, Subproject subproject) throws SQLException;

    boolean loadOperator(Connection con, Subproject subproject) throws SQLException;

    List<SubprojectInfo> loadSubprojectInfo(Connection con, int projectId) throws SQLException;

    void loadWorkTime(Connection con, Subproject subproject) throws SQLException;

    boolean storeFavoritesForwarding(Connection con, int subprojectSource, int subprojectDestination) throws SQLException;

    /**
     * Unlike the other list results, this one is declared as a Vector.
     */
    Vector<OperatorShort> loadOperatorShort(Connection con, Subproject subproject) throws SQLException;
}
