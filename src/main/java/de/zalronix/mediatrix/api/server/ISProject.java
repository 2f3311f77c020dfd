/*
 * Declares project data access: loading Project objects by id or name, with optional caching;
 * project and subproject lists; accounts; filters; alarm and archive settings; customer data
 * mapping; view filters; and change data. flushCache is the one method that takes no Connection
 * and declares no exception.
 */
package de.zalronix.mediatrix.api.server;

import de.zalronix.mediatrix.api.interfaces.IViewFilter;
import de.zalronix.mediatrix.data.AlarmSettings;
import de.zalronix.mediatrix.data.CustomerDataMapping;
import de.zalronix.mediatrix.data.Project;
import de.zalronix.mediatrix.data.ProjectInfo;
import de.zalronix.mediatrix.data.Subproject;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

/** Server API of ServerProject, as its callers use it. */
public interface ISProject {

    void flushCache();

    List<String> getDefinitions(Connection con, int vfid) throws SQLException;

    /**
     * Returns a Map from Integer keys to Long values.
     */
    Map<Integer, Long> getProjectChangeData(Connection con) throws SQLException;

    /**
     * The id is a boxed Integer, so a null can be passed, unlike the int ids elsewhere in this
     * API.
     */
    String getProjectName(Connection con, Integer id) throws SQLException;

    List<IViewFilter> getViewFilterList(Connection con, int proId) throws SQLException;

    List<IViewFilter> getViewFilterListAll(Connection con, int proID, int subprojectId) throws SQLException;

    /**
     * The cache flag is passed positionally. The two-argument overload below omits it.
     */
    Project load(Connection con, int id, boolean cache) throws SQLException;

    Project load(Connection con, int id) throws SQLException;

    Project load(Connection con, String name) throws SQLException;

    /**
     * Overloaded with and without the usecache flag, as are loadProjectInfos, loadSubprojects and
     * load.
     */
    boolean loadAccounts(Connection con, Project project, boolean usecache) throws SQLException;

    boolean loadAccounts(Connection con, Project project) throws SQLException;

    AlarmSettings loadAlarmSettings(Connection con, int projectId) throws SQLException;

    boolean loadArchiveSettings(Connection con, Project project) throws SQLException;

    CustomerDataMapping loadCustomerDataMapping(Connection con, int projectId) throws SQLException;

    boolean loadFilter(Connection con, Project project) throws SQLException;

    List<Integer> loadProjectIds(Connection con, boolean usecache) throws SQLException;

    List<ProjectInfo> loadProjectInfos(Connection con) throws SQLException;

    List<ProjectInfo> loadProjectInfos(Connection con, boolean usecache) throws SQLException;

    List<Subproject> loadSubprojects(Connection con, int project, boolean cache) throws SQLException;

    List<Subproject> loadSubprojects(Connection con, int project) throws SQLException;

    ProjectInfo loadinfo(Connection con, int locId) throws SQLException;

    boolean storeArchiveSettings(Connection con, Project pro) throws SQLException;

    /**
     * Takes three lists of IViewFilter (aktListe, altListe and viefilterList) plus proID and
     * tproID. All three lists have the same type, so the compiler does not catch them being passed
     * in the wrong order.
     */
    boolean storeViewFilterListUpdate(Connection con, List<IViewFilter> aktListe, List<IViewFilter> altListe, List<IViewFilter> viefilterList, int proID, int tproID) throws SQLException;
}
