/*
 * Persists and loads projects and their dependent data through JDBC: accounts, filters, view
 * filters, keyword trees, archive settings, alarm settings and the customer-field mapping. Most
 * SQL text is read once by the constructor from the properties loaded for this class.
 * Single-project reads go through static per-unit caches and reload when the stored changedat
 * stamp is newer than the cached project's. store writes the project row and then hands each
 * dependent list to a store helper, which compares it with the database state. The remaining
 * methods compute mail statistics, test a mail account login, and select or delete emails,
 * questions, cases and customers in bulk. No method here commits, rolls back or closes the
 * connection.
 */
package de.zalronix.mediatrix.server.connect;

import de.zalronix.base.Global;
import de.zalronix.base.MXProperties;
import de.zalronix.base.MXString;
import de.zalronix.base.MediatrixServerBundle;
import de.zalronix.base.UnitDirectory;
import de.zalronix.base.tools.connect.ServerSequencer;
import de.zalronix.base.tools.encoder.PWDEngine;
import de.zalronix.base.tools.encoder.UTFCodec;
import de.zalronix.check.SyncFactory;
import de.zalronix.mediatrix.api.API;
import de.zalronix.mediatrix.api.factories.ViewFilterFactory;
import de.zalronix.mediatrix.api.interfaces.IInfo;
import de.zalronix.mediatrix.api.interfaces.IViewFilter;
import de.zalronix.mediatrix.api.server.ISProject;
import de.zalronix.mediatrix.data.AbstractKeywordCategory;
import de.zalronix.mediatrix.data.Account;
import de.zalronix.mediatrix.data.AccountTestData;
import de.zalronix.mediatrix.data.AlarmSettings;
import de.zalronix.mediatrix.data.Customer;
import de.zalronix.mediatrix.data.CustomerDataMapping;
import de.zalronix.mediatrix.data.DeleteProcessConfigData;
import de.zalronix.mediatrix.data.DetailsFilter;
import de.zalronix.mediatrix.data.Filter;
import de.zalronix.mediatrix.data.Keyword;
import de.zalronix.mediatrix.data.KeywordCategory;
import de.zalronix.mediatrix.data.LogEntry;
import de.zalronix.mediatrix.data.Operator;
import de.zalronix.mediatrix.data.Project;
import de.zalronix.mediatrix.data.ProjectArchiveSetting;
import de.zalronix.mediatrix.data.ProjectDayRecord;
import de.zalronix.mediatrix.data.ProjectInfo;
import de.zalronix.mediatrix.data.ProjectStatistic;
import de.zalronix.mediatrix.data.Subproject;
import de.zalronix.mediatrix.data.base.MXException;
import de.zalronix.mediatrix.modules.tools.logger.Log;
import de.zalronix.mediatrix.server.connect.cache.DataCache;
import de.zalronix.mediatrix.server.connect.cache.UnitCache;
import de.zalronix.mediatrix.server.util.ServerObjectsControlRules;

import java.lang.ref.WeakReference;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;

import javax.mail.Folder;
import javax.mail.Session;
import javax.mail.Store;

import org.apache.commons.dbutils.DbUtils;

/**
 * Implements ISProject on top of ServerCommon. Instances hold only SQL text and a resource bundle.
 * The four static caches are shared by every instance and are split by unit name.
 */
public class ServerProject extends ServerCommon implements ISProject {

    /**
     * SQL statements taken from the properties by key in the constructor. Because the constructor
     * only logs a loading failure, every field not yet assigned when the failure happens stays
     * null.
     */
    private MXString sloadProject;
    private MXString sloadProjectInfo;
    private MXString sinsertProject;
    private MXString supdateProject;
    private MXString sselectSubprojects;
    private MXString sselectCustomers;
    private MXString sselectSession;
    private MXString sselectProjects;
    private MXString sselectProjectIds;
    private MXString sselectProjecteAliase;
    private MXString sselectIncoming;
    private MXString sselectOutgoing;
    private MXString sselectQueueLength;
    private MXString sselectIncomingInTimeRange;
    private MXString sselectOutgoingInTimeRange;
    private MXString sselectOperatorCount;
    private MXString sselectOnlineOperators;
    private MXString sselectAverageAge;
    private MXString sselectOldestMail;
    private MXString sselectescalatedMailsCount;
    private MXString sselectAverageAgeCount;
    private MXString sselectAccounts;
    private MXString sselectFilter;
    private MXString shasProjectName;
    private MXString sallAliase;
    private MXString ssearchProjectForOperator;
    private MXString sloadProjectName;
    private MXString sselectViewFilter;
    private MXString sloadProjectInfoAdmin;
    private MXString sloadProjectInfoOperator;
    private MXString sinsertAlarmData;
    private MXString sdeleteAlarmData;
    private MXString sloadAlarmData;
    private MXString sstorePassword;
    private MXString sInsertCustomerTagMatchMapping;
    private MXString sDeleteCustomerTagMatchMapping;
    private MXString sLoadCustomerTagMatchMapping;
    private MXString sisAllHTMLeMailSendAllowed;

    /**
     * Per-unit caches: projects by id, subproject lists by project id, project-info lists by
     * operator id, and account lists by project id. flushCacheInternal clears all of them except
     * subProjectCache, which is only overwritten when loadSubprojects runs.
     */
    private static final UnitCache<Project> projectCache = new UnitCache<>();
    private static final UnitCache<List<Subproject>> subProjectCache = new UnitCache<>();
    private static final UnitCache<List<ProjectInfo>> proInfoCache = new UnitCache<>();
    private static final UnitCache<List<Account>> accountNewCache = new UnitCache<>();

    /**
     * Message bundle that supplies the texts of the exceptions thrown by testAccount.
     */
    private final ResourceBundle bundle;

    /**
     * Loads the bundle first, then the SQL texts by property key. An exception while loading is
     * logged and swallowed, so the object is still created with whatever fields were assigned
     * before the failure.
     */
    public ServerProject() {
        bundle = MediatrixServerBundle.getBundle("de/zalronix/base/Base");
        try {
            MXProperties p = MXProperties.loadForClass(ServerProject.class);
            sloadProject = p.get("loadProjekt");
            sloadProjectInfo = p.get("loadProjectInfo");
            sloadProjectName = p.get("loadProjektName");
            sinsertProject = p.get("insertProjekt");
            supdateProject = p.get("updateProjekt");
            sstorePassword = p.get("storePassword");
            sselectSubprojects = p.get("selectTeilprojekte");
            sselectCustomers = p.get("selectKunden");
            sselectSession = p.get("selectSession");
            sselectProjects = p.get("selectProjekte");
            sselectProjectIds = p.get("selectProjektIDs");
            sselectProjecteAliase = p.get("selectProjekteAlias");
            sselectIncoming = p.get("selectEingehende");
            sselectOutgoing = p.get("selectAusgehende");
            sselectIncomingInTimeRange = p.get("selectEingehendeInZeitraum");
            sselectOutgoingInTimeRange = p.get("selectAusgehendeInZeitraum");
            sselectAverageAge = p.get("selectDurchschnittAlter");
            sselectAverageAgeCount = p.get("selectDurchschnittAlterAnzahl");
            sselectOldestMail = p.get("selectAeltesteMail");
            sselectescalatedMailsCount = p.get("selectAnzahlEskalierteMails");
            sselectQueueLength = p.get("selectQueueLength");
            sselectOperatorCount = p.get("selectAnzahlMitarbeiter");
            sselectOnlineOperators = p.get("selectAngemeldeteMitarbeiter");
            sselectAccounts = p.get("selectKonten");
            sselectFilter = p.get("selectFilter");
            shasProjectName = p.get("hasProjektName");
            ssearchProjectForOperator = p.get("sucheProjektFuerMitarbeiter");
            sallAliase = p.get("allAlias");
            sselectViewFilter = p.get("selectViewFilter");
            sloadProjectInfoAdmin = p.get("loadProjektInfoAdmin");
            sloadProjectInfoOperator = p.get("loadProjektInfoMitarbeiter");
            sdeleteAlarmData = p.get("deleteAlarmData");
            sinsertAlarmData = p.get("insertAlarmData");
            sloadAlarmData = p.get("loadAlarmData");
            sInsertCustomerTagMatchMapping = p.get("insertCustomerTagMatchMapping");
            sDeleteCustomerTagMatchMapping = p.get("deleteCustomerTagMatchMapping");
            sLoadCustomerTagMatchMapping = p.get("loadCustomerTagMatchMapping");
            sisAllHTMLeMailSendAllowed = p.get("isAllHTMLeMailSendAllowed");
        } catch (Exception ex) {
            Log.exception(ex, true);
        }
    }

    /**
     * Adds the customer to the in-memory project only; the connection is not used and nothing is
     * written. Returns false when the project or the customer is null.
     */
    public boolean addCustomer(Connection con, Project project,
            Customer customer) throws SQLException {
        if (project != null && customer != null) {
            project.addCustomer(customer);
            return true;
        }
        return false;
    }

    public boolean store(Connection con, Project project) throws SQLException {
        // Stores that get the same lock object from SyncFactory for the key "store" with this
        // connection and project run one at a time.
        synchronized (SyncFactory.getSync().getSyncObject("store", new Object[]{con, project})) {
            try {
                // The rule hooks frame the whole write, the pre hook before any SQL and the post
                // hook after every dependent list is stored. An exception from any step aborts the
                // rest, and the finally block still flushes the cache.
                ServerObjectsControlRules.preProjektStore(con, project);
                // Takes the insert path when the project has no id yet or carries a positive
                // archive id; otherwise it updates by id. Example: id 0, archiveId 0 gets a fresh
                // sequence id. Id 5, archiveId 17 is inserted with id 17, and archiveId is reset
                // to 0 so the next store takes the update path.
                if (project.getId() == 0 || project.getArchiveId() > 0) {
                    int newId = ServerSequencer.GetId("projekt");
                    project.setId(newId);
                    if (project.getArchiveId() > 0) {
                        project.setId(project.getArchiveId());
                        project.setArchiveId(0);
                    }
                    // The parameter indexes must match the placeholder order of the insertProjekt
                    // SQL: 51 values, with the id first and the SLA time last. Strings passed
                    // through UTFCodec.encode are stored in encoded form.
                    PreparedStatement insertProjekt = con.prepareStatement(sinsertProject.toString());
                    insertProjekt.setInt(1, project.getId()); //int
                    // Only the insert trims the name before encoding it; the update writes
                    // getName() as it is.
                    insertProjekt.setString(2, UTFCodec.encode(project.getName().trim())); //String
                    insertProjekt.setInt(3, project.getLockedBy()); //int
                    insertProjekt.setLong(4, project.getLockedAt()); //long
                    insertProjekt.setString(5, UTFCodec.encode(project.getEmailAddress())); //String
                    insertProjekt.setInt(6, project.getCaseVisibleDefault() ? 1 : 0); //boolean
                    insertProjekt.setString(7, UTFCodec.encode(project.getDirectoryAttach())); //String
                    insertProjekt.setString(8, UTFCodec.encode(project.getSupportName())); //String
                    insertProjekt.setInt(9, project.getSupportPublic() ? 1 : 0); //boolean
                    insertProjekt.setString(10, UTFCodec.encode(project.getEmailServerIn())); //String
                    insertProjekt.setString(11, UTFCodec.encode(project.getProtocolIn())); //String
                    insertProjekt.setString(12, UTFCodec.encode(project.getEmailServerOut())); //String
                    insertProjekt.setString(13, UTFCodec.encode(project.getProtocolOut())); //String
                    insertProjekt.setLong(14, project.getDeletedAt()); //long
                    insertProjekt.setInt(15, project.getAutoFilter()); //int
                    insertProjekt.setInt(16, project.getSubprojectTemplate()); //int
                    insertProjekt.setString(17, UTFCodec.encode(project.getAlias())); //String
                    insertProjekt.setInt(18, project.getOwnerId()); //int
                    insertProjekt.setInt(19, project.isCite() ? 1 : 0); //boolean
                    insertProjekt.setString(20, UTFCodec.encode(project.getSenderName())); //String
                    insertProjekt.setInt(21, project.isKeywordObligation() ? 1 : 0); //boolean
                    insertProjekt.setString(22, UTFCodec.encode(project.getBcc())); //String
                    insertProjekt.setString(23, project.getEflowp1()); //String
                    insertProjekt.setString(24, project.getEflowp2()); //String
                    insertProjekt.setString(25, project.getEflowp3()); //String
                    insertProjekt.setInt(26, project.getNotification()); //int
                    insertProjekt.setString(27, UTFCodec.encode(project.getEmailSenderAddress())); //String
                    insertProjekt.setInt(28, project.getCancel()); //int
                    insertProjekt.setInt(29, project.useCancel() ? 1 : 0); //boolean
                    insertProjekt.setInt(30, project.isTagsResolve() ? 1 : 0); //boolean
                    insertProjekt.setString(31, UTFCodec.encode(project.getURLConnector())); //String
                    insertProjekt.setInt(32, project.isViewComments() ? 1 : 0); //boolean
                    insertProjekt.setString(33, UTFCodec.encode(project.getEmailOut())); //String
                    insertProjekt.setInt(34, project.isExternalForwarding() ? 1 : 0); //boolean
                    insertProjekt.setInt(35, project.isHTMLeMailSend() ? 1 : 0); //boolean
                    insertProjekt.setInt(36, project.isLoadOpenedCases() ? 1 : 0); //boolean
                    insertProjekt.setString(37, UTFCodec.encode(project.getContexViewer(), 255)); //String
                    insertProjekt.setInt(38, project.isMIPreview() ? 1 : 0); //boolean
                    insertProjekt.setInt(39, project.isFavorites() ? 1 : 0); //boolean
                    insertProjekt.setInt(40, project.getAutoReplayMaxCount()); //int
                    insertProjekt.setInt(41, project.getAutoReplyMaxTime()); //int
                    // Both statements write a constant 0 here: position 42 in the insert and
                    // position 40 in the update.
                    insertProjekt.setInt(42, 0); //int
                    insertProjekt.setString(43, project.getCategorizerType().toString()); //String
                    // Oracle stores an empty string as NULL, so an empty doc pool value is written
                    // as a single space there. Other databases receive the value unchanged.
                    insertProjekt.setString(44, MXProperties.isOracle() && project.getDocPoolMaster().length() == 0 ? " " : project.getDocPoolMaster());
                    insertProjekt.setInt(45, project.getDocPoolPrio()); //int
                    insertProjekt.setString(46, MXProperties.isOracle() && project.getDocPoolParameterOut().length() == 0 ? " " : project.getDocPoolParameterOut());
                    insertProjekt.setString(47, MXProperties.isOracle() && project.getDocPoolParameterIn().length() == 0 ? " " : project.getDocPoolParameterIn());
                    // The license token, the eflow parameters and the doc pool values are bound
                    // without UTFCodec.encode, unlike most other strings in this statement.
                    insertProjekt.setString(48, project.getLicenseToken());
                    insertProjekt.setInt(49, project.getReplyToAddressValue()); // int
                    insertProjekt.setInt(50, project.isUserOverride() ? 1 : 0); // boolean
                    insertProjekt.setLong(51, project.getSlaTime());
                    insertProjekt.executeUpdate();
                    insertProjekt.close();

                } else {
                    // The update has 50 parameters, with the project id last as the WHERE key. The
                    // lock fields come first, so the order differs from the insert and must follow
                    // the updateProjekt SQL.
                    PreparedStatement updateProjekt = con.prepareStatement(supdateProject.toString());
                    updateProjekt.setInt(1, project.getLockedBy()); //int
                    updateProjekt.setLong(2, project.getLockedAt()); //long
                    updateProjekt.setString(3, UTFCodec.encode(project.getName())); //String
                    updateProjekt.setInt(4, project.getCaseVisibleDefault() ? 1 : 0); //boolean
                    updateProjekt.setString(5, UTFCodec.encode(project.getEmailAddress())); //String
                    updateProjekt.setInt(6, project.getSupportPublic() ? 1 : 0); //boolean
                    updateProjekt.setString(7, UTFCodec.encode(project.getDirectoryAttach())); //String
                    updateProjekt.setString(8, UTFCodec.encode(project.getSupportName())); //String
                    updateProjekt.setString(9, UTFCodec.encode(project.getEmailServerIn())); //String
                    updateProjekt.setString(10, UTFCodec.encode(project.getProtocolIn())); //String
                    updateProjekt.setString(11, UTFCodec.encode(project.getEmailServerOut())); //String
                    updateProjekt.setString(12, UTFCodec.encode(project.getProtocolOut())); //String
                    updateProjekt.setInt(13, project.getAutoFilter()); //int
                    updateProjekt.setInt(14, project.getSubprojectTemplate()); //int
                    updateProjekt.setString(15, UTFCodec.encode(project.getAlias())); //String
                    updateProjekt.setInt(16, project.getOwnerId()); //int
                    updateProjekt.setInt(17, project.isCite() ? 1 : 0); //boolean
                    updateProjekt.setString(18, UTFCodec.encode(project.getSenderName())); //String
                    updateProjekt.setInt(19, project.isKeywordObligation() ? 1 : 0); //boolean
                    updateProjekt.setString(20, UTFCodec.encode(project.getBcc())); //String
                    updateProjekt.setString(21, project.getEflowp1()); //String
                    updateProjekt.setString(22, project.getEflowp2()); //String
                    updateProjekt.setString(23, project.getEflowp3()); //String
                    updateProjekt.setInt(24, project.getNotification()); //int
                    updateProjekt.setString(25, UTFCodec.encode(project.getEmailSenderAddress())); //String
                    updateProjekt.setInt(26, project.getCancel()); //int
                    updateProjekt.setInt(27, project.useCancel() ? 1 : 0); //boolean
                    updateProjekt.setInt(28, project.isTagsResolve() ? 1 : 0); //boolean
                    updateProjekt.setString(29, UTFCodec.encode(project.getURLConnector())); //String
                    updateProjekt.setInt(30, project.isViewComments() ? 1 : 0); //boolean
                    updateProjekt.setString(31, UTFCodec.encode(project.getEmailOut())); //String
                    updateProjekt.setInt(32, project.isExternalForwarding() ? 1 : 0); //boolean
                    updateProjekt.setInt(33, project.isHTMLeMailSend() ? 1 : 0); //boolean
                    updateProjekt.setInt(34, project.isLoadOpenedCases() ? 1 : 0); //boolean
                    updateProjekt.setString(35, UTFCodec.encode(project.getContexViewer(), 255)); //String
                    updateProjekt.setInt(36, project.isMIPreview() ? 1 : 0); //boolean
                    updateProjekt.setInt(37, project.isFavorites() ? 1 : 0); //boolean
                    updateProjekt.setInt(38, project.getAutoReplayMaxCount()); //int
                    updateProjekt.setInt(39, project.getAutoReplyMaxTime()); //int
                    updateProjekt.setInt(40, 0); //int
                    updateProjekt.setString(41, project.getCategorizerType().toString()); //String
                    updateProjekt.setString(42, MXProperties.isOracle() && project.getDocPoolMaster().length() == 0 ? " " : project.getDocPoolMaster());
                    updateProjekt.setInt(43, project.getDocPoolPrio()); //int
                    updateProjekt.setString(44, MXProperties.isOracle() && project.getDocPoolParameterOut().length() == 0 ? " " : project.getDocPoolParameterOut());
                    updateProjekt.setString(45, MXProperties.isOracle() && project.getDocPoolParameterIn().length() == 0 ? " " : project.getDocPoolParameterIn());
                    updateProjekt.setString(46, project.getLicenseToken());
                    updateProjekt.setInt(47, project.getReplyToAddressValue()); // int
                    updateProjekt.setInt(48, project.isUserOverride() ? 1 : 0); // boolean
                    updateProjekt.setLong(49, project.getSlaTime());
                    updateProjekt.setInt(50, project.getId()); //int
                    updateProjekt.executeUpdate();
                    updateProjekt.close();
                }

                // The password is written only when its plain form is non-empty, so storing with a
                // blank password leaves the stored one untouched. The value written is
                // getPasswordOut(), not the plain one.
                if (project.getPasswordOutPlain().length() > 0) {
                    storePassword(con, project.getId(), project.getPasswordOut());
                }
                // Dependent data is written after the row so that the project id is final.
                // storeAccounts and storeFilter do nothing when their list is null; setLock and
                // releaseLock rely on this to skip those comparisons.
                checkAndStoreKeywords(con, project);
                storeAccounts(con, project);
                storeFilter(con, project);
                storeArchiveSettings(con, project);
                storeViewFilterList(con, project);

                ServerObjectsControlRules.postProjektStore(con, project);
                return true;
            } finally {
                // Runs on success and on exception alike, so the cache is flushed even when one of
                // the steps throws.
                super.flushCache();
            }

        }
    }

    /**
     * Reads all customerfield to tagmatchidentifier pairs of the project into a new mapping. A
     * project id of 0 or below throws IllegalStateException. With no rows the mapping stays empty
     * and only an info line is logged. setChanged(false) is called after the puts, so the freshly
     * loaded mapping reports itself unchanged.
     */
    @Override
    public CustomerDataMapping loadCustomerDataMapping(Connection con, final int projectId) throws SQLException {
        if (projectId <= 0) {
            throw new IllegalStateException("Attempt to load customer-data-mapping failed because project id was " + projectId);
        }
        CustomerDataMapping mapping = new CustomerDataMapping(projectId);
        PreparedStatement pStmt = null;
        ResultSet rs = null;
        try {
            pStmt = con.prepareStatement(sLoadCustomerTagMatchMapping.toString());
            pStmt.setInt(1, projectId);
            rs = pStmt.executeQuery();
            boolean found = false;
            while (rs.next()) {
                found = true;
                String key = rs.getString("customerfield");
                String value = rs.getString("tagmatchidentifier");
                mapping.put(key, value);
            }
            if (!found) {
                Log.loginfo("No Customer-Data-Mapping found for projectId " + projectId);
            }
            mapping.setChanged(false);
            return mapping;
        } finally {
            DbUtils.closeQuietly(rs);
            DbUtils.closeQuietly(pStmt);
        }
    }

    /**
     * Replaces the stored mapping: it first deletes every row of the project, then inserts one row
     * per entry. Because of the b && chain, a false result stops further inserts; both helpers
     * return true or throw. An empty mapping only clears the stored rows.
     */
    public boolean storeCustomerTagMatchMapping(Connection con, CustomerDataMapping mapping) throws SQLException {
        if (mapping == null) {
            throw new IllegalStateException(
                    "Attempt to store Customer-Tagmatch-Mapping from a project but the mapping was null!");
        }

        if (mapping.getProjectId() <= 0) {
            throw new IllegalStateException(
                    "Tried to store a project with an invalid id: " + mapping.getProjectId());
        }

        boolean b = deleteCustomerTagMatchMapping(con, mapping);
        int projectId = mapping.getProjectId();
        Set<Map.Entry<String, String>> entrySet = mapping.entrySet();
        for (Map.Entry<String, String> entry : entrySet) {
            b = b && insertIntenCustomerTagMatchMapping(con, entry.getKey(), entry.getValue(), projectId);
        }
        return b;
    }

    /**
     * Inserts one mapping row and returns true. The statement is closed in all cases, and an
     * SQLException propagates to the caller.
     */
    private boolean insertIntenCustomerTagMatchMapping(Connection con, String customerField,
            String vtagmatchidentifier, int projectId) throws SQLException {
        PreparedStatement pStmt = null;
        try {
            pStmt = con.prepareStatement(sInsertCustomerTagMatchMapping.toString());
            pStmt.setInt(1, projectId);
            pStmt.setString(2, customerField);
            pStmt.setString(3, vtagmatchidentifier);
            pStmt.executeUpdate();
            return true;
        } finally {
            DbUtils.closeQuietly(pStmt);
        }
    }

    /**
     * Deletes all mapping rows of the project that owns the mapping. It checks the same
     * preconditions as the store and returns true unless an exception is thrown.
     */
    public boolean deleteCustomerTagMatchMapping(Connection con, CustomerDataMapping mapping) throws SQLException {
        if (mapping == null) {
            throw new IllegalStateException(
                    "Attempt to delete Customer-Tagmatch-Mapping from a project but the mapping was null!");
        }

        if (mapping.getProjectId() <= 0) {
            throw new IllegalStateException(
                    "Tried to store a project with an invalid id: " + mapping.getProjectId());
        }

        PreparedStatement pStmt = null;
        try {
            pStmt = con.prepareStatement(sDeleteCustomerTagMatchMapping.toString());
            pStmt.setInt(1, mapping.getProjectId());
            pStmt.executeUpdate();
            return true;
        } finally {
            DbUtils.closeQuietly(pStmt);
        }
    }

    @Override
    public ProjectInfo loadinfo(Connection con, int locId) throws SQLException {
        ProjectInfo project = null;
        try {
            PreparedStatement loadProject = con.prepareStatement(sloadProjectInfo.toString());
            loadProject.setInt(1, locId);
            ResultSet rs = loadProject.executeQuery();
            if (rs.next()) {
                project = createProjectInfo(rs);
            }
            rs.close();
            loadProject.close();
        } catch (SQLException ex) {
            throw ex;
        }
        return project;
    }

    /**
     * Cached load keyed by project id within the current unit. With cache=true, the changedat
     * stamp comes from the changedAt cache or its loader and is compared with the cached project's
     * getChangedAt(). With cache=false the entry is always invalidated first. Loader failures
     * arrive as ExecutionException and are logged, which leaves the result null.
     */
    @Override
    public Project load(Connection con, int id, boolean cache) throws SQLException {
        String unitName = UnitDirectory.getInstance().getUnitInfo().getUnitName();
        Project project = null;
        Callable<Long> changedAtCall = getChangedAtCall(con, id);
        Callable<Project> loadProjectCall = getLoadProjectCall(con, id);
        DataCache<Project> dataCache = projectCache.getDataCache(unitName);
        try {
            if (cache) {
                long changedAt = dataCache.getChangedAtCache().get(id, changedAtCall);
                project = dataCache.getObjectCache().get(id, loadProjectCall);
                // Example: a cached project with changedAt 1000 and a stamp of 1200 turns cache
                // off, so the entry is invalidated and loaded again. Equal stamps keep the cached
                // object.
                if (changedAt > project.getChangedAt()) {
                    cache = false;
                }
            }
            if (!cache) {
                dataCache.getObjectCache().invalidate(id);
            }
            // After an invalidate, this get runs load(con, id) through the loader. Otherwise it
            // returns the object fetched above.
            project = dataCache.getObjectCache().get(id, loadProjectCall);
        } catch (ExecutionException e) {
            Log.exception(e);
        }
        // A null result is only logged at debug level, together with a synthetic stack trace, and
        // null is returned; callers must check for it.
        if (project == null) {
            StackTraceElement[] stackTrace = new RuntimeException("Oh no! Could load Project with id " + id + ". Check this please").getStackTrace();
            Log.debug("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
            Log.debug("! Oh no! Could load Project with id " + id + ". Check this please! !");
            for (StackTraceElement stackTraceElement : stackTrace) {
                Log.debug("! " + stackTraceElement + " !");
            }
            Log.debug("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        }
        return project;
    }

    /**
     * Uncached load straight from the database. It runs the pre-load rule, reads the project row,
     * then attaches keyword categories and project-level view filters through initProject.
     * Accounts, filters and customers are loaded separately by loadAccounts, loadFilter and
     * loadCustomers. postProjektLoad runs even when no row matched, and then receives null.
     */
    @Override
    public Project load(Connection con, int id) throws SQLException {
        Project project = null;
        try {
            ServerObjectsControlRules.preProjektLoad(con, id);
            PreparedStatement loadProjekt = con.prepareStatement(sloadProject.toString());
            loadProjekt.setInt(1, id);
            ResultSet rs = loadProjekt.executeQuery();
            if (rs.next()) {
                project = createProject(con, rs);
                // The cursor and statement are closed before initProject issues its own queries on
                // the same connection.
                rs.close();
                loadProjekt.close();
                initProject(con, project);
            } else {
                rs.close();
                loadProjekt.close();
            }
            ServerObjectsControlRules.postProjektLoad(con, project);
        } catch (SQLException ex) {
            throw ex;
        }
        return project;
    }

    @Override
    public Project load(Connection con, String name) throws SQLException {
        Project myProjekt = null;
        try {
            PreparedStatement loadProjekt = con.prepareStatement(sloadProjectName.toString());
            loadProjekt.setString(1, name);
            ResultSet rs = loadProjekt.executeQuery();
            if (rs.next()) {
                myProjekt = createProject(con, rs);
                rs.close();
                loadProjekt.close();
                initProject(con, myProjekt);
            } else {
                rs.close();
                loadProjekt.close();
            }

        } catch (SQLException ex) {
            throw ex;
        }
        return myProjekt;
    }

    @Override
    public List<Subproject> loadSubprojects(Connection con, int project, boolean cache) throws SQLException {
        String unitName = UnitDirectory.getInstance().getUnitInfo().getMXUnitName();
        if (cache) {
            ConcurrentMap<Integer, List<Subproject>> map = subProjectCache
                    .getDataCache(unitName)
                    .getObjectCache()
                    .asMap();
            // Reading through asMap does not trigger a loader, so a miss falls through to the
            // database query below.
            if (map != null && !map.isEmpty() && map.get(project) != null) {
                return map.get(project);
            }
        }

        return loadSubprojects(con, project);
    }

    @Override
    public List<Subproject> loadSubprojects(Connection con, int project) throws SQLException {
        List<Subproject> subprojects = new ArrayList<>();
        LinkedHashMap<Integer, Subproject> sps = new LinkedHashMap<>();
        Subproject tempteilprojekt = null;
        try {
            PreparedStatement selectTeilprojekte = con.prepareStatement(sselectSubprojects.toString());
            selectTeilprojekte.setInt(1, project);
            ResultSet rs = selectTeilprojekte.executeQuery();
            while (rs.next()) {
                tempteilprojekt = createSubproject(con, rs);
                // A repeated id would replace the earlier subproject object but keep its first
                // position in the map.
                sps.put(tempteilprojekt.getId(), tempteilprojekt);
            }
            rs.close();
            selectTeilprojekte.close();
            // Every ServerSubproject loader receives this same id selection, covering exactly the
            // project's subprojects with geloeschtam = 0.
            String sql = "SELECT teilprojekt.id FROM teilprojekt where geloeschtam = 0 AND projektid = "+project;
            ServerSubproject.loadHolidays(con, sps, sql);
            ServerSubproject.loadWorkTime(con, sps, sql);
            ServerSubproject.loadContex(con, sps, sql);
            ServerSubproject.loadCheckList(con, sps, sql);
            ServerSubproject.loadExTagView(con, sps, sql);
            ServerSubproject.loadViewFilter(con, sps, sql);

            subprojects.addAll(sps.values());
            for (Subproject subproject : subprojects) {
                API.getServerAPI().getSubprojectAPI().loadAutoReplyConfiguration(con, subproject);
            }

            String unitName = UnitDirectory.getInstance().getUnitInfo().getMXUnitName();
            subProjectCache.getDataCache(unitName).getObjectCache().put(project, subprojects);
            Log.debug("####load subprojects from project " + project);

            return subprojects;

        } catch (SQLException ex) {
            throw ex;
        }
    }

    @Override
    public boolean loadAccounts(Connection con, Project project, boolean usecache) throws SQLException {
        String unitName = UnitDirectory.getInstance().getUnitInfo().getMXUnitName();
        if (usecache) {
            List<Account> accountList = accountNewCache.getDataCache(unitName).getObjectCache().getIfPresent(
                    project.getId());
            if (accountList != null) {
                project.setAccounts(accountList);
                return true;
            }
        }
        boolean b = loadAccounts(con, project);
        accountNewCache.getDataCache(unitName).getObjectCache().put(project.getId(), project.getAccounts());
        return b;
    }

    @Override
    public boolean loadAccounts(Connection con, Project project) throws SQLException {
        List<Account> accounts = new ArrayList<>();
        Account tempKonto = null;
        try {
            PreparedStatement selectKonten = con.prepareStatement(sselectAccounts.toString());
            selectKonten.setInt(1, project.getId());
            ResultSet rs = selectKonten.executeQuery();
            while (rs.next()) {
                tempKonto = createAccount(rs);
                accounts.add(tempKonto);
            }
            rs.close();
            selectKonten.close();
            project.setAccounts(accounts);
            return true;
        } catch (SQLException ex) {
            throw ex;
        }
    }

    /**
     * Logs in to the mail server described by the test data and checks that the named folder
     * exists. Returns false without connecting when the protocol is null or the trimmed login or
     * server is empty. Any other failure is wrapped in MXException with the bundle prefix and the
     * original message: a failed login, an absent folder, a non-numeric port, or a null login,
     * password or server.
     */
    public boolean testAccount(Connection con, AccountTestData test) {
        try {
            String user = test.getLogin().trim();
            String password = PWDEngine.decodeString(test.getPassword().trim());
            // When the decoded password equals this fixed literal and the test names a stored
            // account (id not 0), that account's decoded password is used instead. If the account
            // cannot be loaded, the literal itself is sent.
            if (password.equals("_*_*_*_*") && test.getId() != 0) {
                Account account = API.getServerAPI().getAccountAPI().load(con, test.getId());
                if (account != null) {
                    password = PWDEngine.decodeString(account.getPassword());
                }
            }
            String emailServer = test.getServer().trim();
            String protocol = test.getProtocol();
            String portString = test.getPort();
            // A port of -1 is passed to connect when no port string is given; JavaMail then uses
            // the protocol's default port.
            int port = -1;
            if (protocol == null) {
                return false;
            }
            if (user.length() < 1) {
                return false;
            }
            if (emailServer.length() < 1) {
                return false;
            }
            // These properties go into the JVM-wide System properties, so they stay set for every
            // later Session in the process that is built from System.getProperties().
            Properties props = System.getProperties();
            props.setProperty("mail.imap.partialfetch", "false");
            // Only a Global value of "1" disables the plain and NTLM mechanisms, for both imap and
            // imaps. Any other value, including the default "0", writes "false".
            boolean plainDisabled = Global.getProperty("mail.imap.auth.plain.disable", "0").equals("1");
            props.setProperty("mail.imap.auth.plain.disable", Boolean.toString(plainDisabled));
            props.setProperty("mail.imaps.auth.plain.disable", Boolean.toString(plainDisabled));

            boolean ntlmDisabled = Global.getProperty("mail.imap.auth.ntlm.disable", "0").equals("1");
            props.setProperty("mail.imap.auth.ntlm.disable", Boolean.toString(ntlmDisabled));
            props.setProperty("mail.imaps.auth.ntlm.disable", Boolean.toString(ntlmDisabled));
            if (portString != null) {
                port = Integer.parseInt(portString);
            }
            // Creates a new session without an authenticator. setDebug(true) makes JavaMail print
            // the protocol exchange to its debug output.
            Session session = Session.getInstance(props, null);
            session.setDebug(true);
            Store store = null;
            store = session.getStore(protocol);
            try {
                store.connect(emailServer, port, user, password);

                Folder fold = store.getFolder(test.getMessageBox());
                // A folder that does not exist raises an exception with the bundle text, which the
                // outer catch wraps. The finally block closes the store in either case.
                if (!fold.exists()) {
                    throw new Exception(bundle.getString("ServerProject.TX39"));
                }
            } finally {
                store.close();
            }
            return true;
        } catch (Exception ex) {
            throw new MXException(bundle.getString("ServerProject.TX40") + ex.getMessage(), ex);
        }
    }

    @Override
    public boolean loadFilter(Connection con, Project project) throws SQLException {
        List<Filter> filters = new ArrayList<>();
        Filter tempFilter = null;
        try {
            PreparedStatement selectFilter = con.prepareStatement(sselectFilter.toString());
            selectFilter.setInt(1, project.getId());
            ResultSet rs = selectFilter.executeQuery();
            while (rs.next()) {
                tempFilter = createFilter(rs);
                filters.add(tempFilter);
            }
            rs.close();
            selectFilter.close();

            LinkedHashMap<Integer, List<DetailsFilter>> content = new LinkedHashMap<>();
            LinkedHashMap<Integer, List<DetailsFilter>> titel = new LinkedHashMap<>();
            LinkedHashMap<Integer, List<DetailsFilter>> header = new LinkedHashMap<>();
            LinkedHashMap<Integer, List<DetailsFilter>> keyword = new LinkedHashMap<>();
            LinkedHashMap<Integer, Vector<Keyword>> keywords = new LinkedHashMap<>();

            for (Filter filter : filters) {
                // An empty list is created for each filter up front, so rows for filter ids not in
                // this set are dropped by the containsKey checks below.
                content.put(filter.getId(), (new Vector()));
                titel.put(filter.getId(), (new Vector()));
                header.put(filter.getId(), (new Vector()));
                keyword.put(filter.getId(), (new Vector()));
                keywords.put(filter.getId(), (new Vector()));
            }

            // Schlagworte
            LinkedHashMap<Integer, Keyword> keyw = new LinkedHashMap<>();
            // Builds an id to Keyword map for the keywords referenced by type-3 rows. A keyword
            // joined by several such rows is put once per row, and each later put replaces the
            // earlier entry for that id.
            PreparedStatement pf = con.prepareStatement("SELECT schlagwort.*, titelfilter.uuid FROM schlagwort inner join titelfilter on schlagwort.id = titelfilter.begriff and titelfilter.filtertype=3 WHERE schlagwort.projektid = ? AND schlagwort.geloeschtam = 0");
            pf.setInt(1, project.getId());
            ResultSet rf = pf.executeQuery();
            while (rf.next()) {
                Keyword k = createKeyword(con, rf);
                Filter.KeywordAdapter ka = new Filter.KeywordAdapter(k);
                ka.setUuid(rf.getLong("uuid"));

                keyw.put(k.getId(), k);
            }
            rf.close();
            pf.close();

            // Filter
            PreparedStatement ps = con.prepareStatement(
                    "select inf.filter, inf.begriff, inf.uuid, 4 as filtertype from inhaltfilter inf INNER JOIN filter f on f.id = inf.filter WHERE f.projekt = ? "
                    + " UNION ALL "
                    + " select inf.filter, inf.begriff, inf.uuid, inf.filtertype from titelfilter inf INNER JOIN filter f on f.id = inf.filter WHERE f.projekt = ? "
                    + " ORDER BY 1, 3, 2");
            ps.setInt(1, project.getId());
            ps.setInt(2, project.getId());

            rs = ps.executeQuery();
            while (rs.next()) {
                int fid = rs.getInt("filter");
                String begriff = UTFCodec.decode(rs.getString("begriff"));
                int type = rs.getInt("filtertype");

                DetailsFilter df = new DetailsFilter(fid, begriff);
                // The filtertype picks the target list: 0 title, 1 header, 2 keyword details, 3
                // keyword objects, 4 content. Any other value is ignored. Example: a titelfilter
                // row with filtertype 1 for filter 7 goes into header.get(7) together with its
                // uuid.
                switch (type) {
                    case 0:
                        if (titel.containsKey(fid)) {
                            df.setUuid(rs.getLong("uuid"));
                            titel.get(fid).add(df);
                        }
                        break;
                    case 1:
                        if (header.containsKey(fid)) {
                            df.setUuid(rs.getLong("uuid"));
                            header.get(fid).add(df);
                        }
                        break;
                    case 2:
                        if (keyword.containsKey(fid)) {
                            df.setUuid(rs.getLong("uuid"));
                            keyword.get(fid).add(df);
                        }
                        break;
                    case 3:
                        // For type 3 the term holds a keyword id as text. A term that is not a
                        // number is logged and skipped.
                        try {
                            if (keywords.containsKey(fid)) {
                                keywords.get(fid).add(keyw.get(Integer.parseInt(begriff)));
                            }
                        } catch (NumberFormatException nfe) {
                            Log.logerror(nfe);
                        }

                        break;
                    case 4:
                        if (content.containsKey(fid)) {
                            df.setUuid(rs.getLong("uuid"));
                            content.get(fid).add(df);
                        }
                        break;
                }
            }

            rs.close();
            ps.close();

            for (Filter filter : filters) {
                filter.setContent(content.get(filter.getId()));
                filter.setTitle(titel.get(filter.getId()));
                filter.setHeader(header.get(filter.getId()));
                filter.setKeyword(keyword.get(filter.getId()));
                filter.setKeywords(keywords.get(filter.getId()));
            }

            project.setFilter(filters);

            return true;

        } catch (SQLException ex) {
            throw ex;
        }
    }

    /**
     * Replaces the project's customer list with a new one and adds each customer row through
     * addCustomer. Returns true or throws SQLException.
     */
    public boolean loadCustomers(Connection con, Project project) throws SQLException {
        project.customers = new ArrayList<>();
        Customer tempkunde = null;
        try {
            PreparedStatement selectKunden = con.prepareStatement(sselectCustomers.toString());
            selectKunden.setInt(1, project.getId());
            ResultSet rs = selectKunden.executeQuery();
            while (rs.next()) {
                tempkunde = createCustomer(con, rs);
                addCustomer(con, project, tempkunde);
            }
            rs.close();
            selectKunden.close();
            return true;
        } catch (SQLException ex) {
            throw ex;
        }
    }

    /**
     * Builds a ProjectStatistic for the project; project id 0 returns null. The service level is
     * always computed, from the last 24 hours. All other figures are filled only when
     * completeInfos is true. Otherwise the online-operator list is set empty and the remaining
     * fields keep the values ProjectStatistic starts with. Productivity is fixed at 1.
     */
    public ProjectStatistic getStatistic(Connection con, int locId, int month,
            int year, boolean completeInfos) throws SQLException {
        ProjectStatistic tempstatistik = null;
        if (locId == 0) {
            return null;
        }
        try {
            tempstatistik = new ProjectStatistic();

            if (completeInfos) {
                tempstatistik.setQueueLength(getQueueLength(con, locId));
            }
            int ausgehende = getOutgoingCount(con, locId);
            int eingehende = getIncomingCount(con, locId);
            // With no incoming mail the ratio becomes 0/1 = 0, whatever the outgoing count,
            // instead of an infinite or NaN float quotient.
            if (eingehende == 0) {
                eingehende = 1;
                ausgehende = 0;
            }
            // Example: 30 outgoing over 40 incoming gives 0.75; 50 over 40 gives 1.25, which the
            // cap reduces to 1.0.
            float summe = (float) ausgehende / (float) eingehende;
            if (summe > 1.0) {
                summe = 1.0f;
            }
            tempstatistik.setServiceLevel(summe);

            if (completeInfos) {
                tempstatistik.setOperatorInProject(getOperatorCount(con, locId));
            }
            if (completeInfos) {
                tempstatistik.setNumOfEscalMail(getEscalatedMailsCount(con, locId));
            }
            if (completeInfos) {
                tempstatistik.setAvgMailAge(getAverageAge(con, locId));
            }
            if (completeInfos) {
                tempstatistik.setOnlineOperator(getOnlineOperators(con, locId));
            } else {
                tempstatistik.setOnlineOperator(new ArrayList<Operator>());
            }
            if (completeInfos) {
                tempstatistik.setOldestMail(getOldestMail(con, locId));
            }
            if (completeInfos) {
                tempstatistik.setAvgProductivity(1f);
            }
            if (completeInfos) {
                tempstatistik.setTimeFlowData(getMonthInOut(con, locId, month,
                        year));
            }

        } catch (SQLException ex) {
            throw ex;
        }
        return tempstatistik;
    }

    /**
     * Returns the day records of the month from getMonthInOut, or null for project id 0.
     */
    public List<ProjectDayRecord> getMonthStatistic(Connection con, int locId,
            int month, int year) throws SQLException {
        return locId == 0 ? null : getMonthInOut(con, locId, month, year);
    }

    /**
     * Returns the incoming and outgoing totals for the interval in one record, or null for project
     * id 0.
     */
    public ProjectDayRecord getTimeStatistic(Connection con, int locId,
            Calendar begin, Calendar end) throws SQLException {
        return locId == 0 ? null : getTimeInOut(con, locId, begin, end);
    }

    /**
     * Counts incoming and outgoing mail per day from the first of the month, each day running from
     * 00:00:00.000 to 23:59:59.999 local time. It always produces 31 records, so shorter months
     * run into the next one: for February 2023, records 29 to 31 carry March 1 to 3 as their month
     * and day. Counts go into slot 0 of each record.
     */
    private List<ProjectDayRecord> getMonthInOut(Connection con, int id,
            int month, int year) throws SQLException {
        String selectIncoming = sselectIncomingInTimeRange.toString();
        String selectOutgoing = sselectOutgoingInTimeRange.toString();
        // Calendar.MONTH is zero-based, hence month - 1; the month argument is expected in the
        // range 1 to 12.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, month - 1);
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        Calendar calEnd = Calendar.getInstance();
        calEnd.set(Calendar.YEAR, year);
        calEnd.set(Calendar.MONTH, month - 1);
        calEnd.set(Calendar.DAY_OF_MONTH, 1);
        calEnd.set(Calendar.HOUR_OF_DAY, 23);
        calEnd.set(Calendar.MINUTE, 59);
        calEnd.set(Calendar.SECOND, 59);
        calEnd.set(Calendar.MILLISECOND, 999);

        ProjectDayRecord projectDayRecord = null;
        List<ProjectDayRecord> result = new ArrayList<>();
        try {
            PreparedStatement selectEingehendeProStunde = con
                    .prepareStatement(selectIncoming);
            selectEingehendeProStunde.setInt(1, id);

            for (int i = 0; i < 31; i++) {
                projectDayRecord = new ProjectDayRecord(year,
                        cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DATE));
                result.add(projectDayRecord);
                selectEingehendeProStunde.setLong(2, cal.getTimeInMillis());
                selectEingehendeProStunde.setLong(3, calEnd.getTimeInMillis());

                ResultSet rsin = selectEingehendeProStunde.executeQuery();
                if (rsin.next()) {
                    int count = rsin.getInt("number_");

                    projectDayRecord.setIncoming(0, count);
                } else {
                    projectDayRecord.setIncoming(0, 0);
                }

                rsin.close();
                cal.add(Calendar.DAY_OF_YEAR, 1);
                calEnd.add(Calendar.DAY_OF_YEAR, 1);

            }
            selectEingehendeProStunde.close();

            // Moving both calendars back 31 days returns them to the first day, so the outgoing
            // pass queries exactly the intervals the incoming pass used and fills the same
            // records.
            cal.add(Calendar.DAY_OF_YEAR, -31);
            calEnd.add(Calendar.DAY_OF_YEAR, -31);
            PreparedStatement selectAusgehendeProStunde = con
                    .prepareStatement(selectOutgoing);
            selectAusgehendeProStunde.setInt(1, id);

            for (int i = 0; i < 31; i++) {
                projectDayRecord = result.get(i);
                selectAusgehendeProStunde.setLong(2, cal.getTimeInMillis());
                selectAusgehendeProStunde.setLong(3, calEnd.getTimeInMillis());
                ResultSet rsout = selectAusgehendeProStunde.executeQuery();
                if (rsout.next()) {
                    int count = rsout.getInt("number_");
                    projectDayRecord.setOutgoing(0, count);
                } else {
                    projectDayRecord.setOutgoing(0, 0);
                }
                rsout.close();
                cal.add(Calendar.DAY_OF_YEAR, 1);
                calEnd.add(Calendar.DAY_OF_YEAR, 1);
            }
            selectAusgehendeProStunde.close();

        } catch (SQLException ex) {
            throw ex;
        }
        return result;
    }

    /**
     * Runs the incoming and outgoing range queries once over begin to end in milliseconds and puts
     * both counts into slot 0 of a record dated 1999-01-01, whatever the interval. When a query
     * returns no row, that slot is left as the record was created.
     */
    private ProjectDayRecord getTimeInOut(Connection con, int locId,
            Calendar begin, Calendar end) throws SQLException {
        ProjectDayRecord tagesrecord = null;
        try {
            tagesrecord = new ProjectDayRecord(1999, 1, 1);
            PreparedStatement selectEingehendeInZeitraum = con
                    .prepareStatement(sselectIncomingInTimeRange.toString());
            selectEingehendeInZeitraum.setInt(1, locId);
            selectEingehendeInZeitraum.setLong(2, begin.getTime().getTime());
            selectEingehendeInZeitraum.setLong(3, end.getTime().getTime());
            ResultSet rsin = selectEingehendeInZeitraum.executeQuery();
            if (rsin.next()) {
                tagesrecord.setIncoming(0, rsin.getInt("number_"));
            }
            rsin.close();
            selectEingehendeInZeitraum.close();
            PreparedStatement selectAusgehendeInZeitraum = con
                    .prepareStatement(sselectOutgoingInTimeRange.toString());
            selectAusgehendeInZeitraum.setInt(1, locId);
            selectAusgehendeInZeitraum.setLong(2, begin.getTime().getTime());
            selectAusgehendeInZeitraum.setLong(3, end.getTime().getTime());
            ResultSet rsout = selectAusgehendeInZeitraum.executeQuery();
            if (rsout.next()) {
                tagesrecord.setOutgoing(0, rsout.getInt("number_"));
            }
            rsout.close();
            selectAusgehendeInZeitraum.close();

        } catch (SQLException ex) {
            throw ex;
        }
        return tagesrecord;
    }

    /**
     * Returns one Operator per row of the online-operators query for the project; the list is
     * empty when no row matches.
     */
    private List<Operator> getOnlineOperators(Connection con, int locId)
            throws SQLException {
        Operator tempmitarbeiter = null;
        List<Operator> templiste = null;
        try {
            templiste = new ArrayList<>();
            PreparedStatement selectAngemeldeteMitarbeiter = con
                    .prepareStatement(sselectOnlineOperators.toString());
            selectAngemeldeteMitarbeiter.setInt(1, locId);
            ResultSet rs = selectAngemeldeteMitarbeiter.executeQuery();
            while (rs.next()) {
                tempmitarbeiter = createOperator(con, rs);
                templiste.add(tempmitarbeiter);
            }
            rs.close();
            selectAngemeldeteMitarbeiter.close();
        } catch (SQLException ex) {
            throw ex;
        }
        return templiste;
    }

    /**
     * The result is the number of rows the operator query returns, counted while iterating over
     * them rather than read from a count column.
     */
    private int getOperatorCount(Connection con, int locId) throws SQLException {
        int counter = 0;
        try {
            PreparedStatement selectAnzahlMitarbeiter = con
                    .prepareStatement(sselectOperatorCount.toString());
            selectAnzahlMitarbeiter.setInt(1, locId);
            ResultSet rs = selectAnzahlMitarbeiter.executeQuery();
            while (rs.next()) {
                counter++;
            }
            rs.close();
            selectAnzahlMitarbeiter.close();
        } catch (SQLException ex) {
            throw ex;
        }
        return counter;
    }

    /**
     * Reads number_ from the first row, or returns 0 when there is none; a SQL NULL also reads as
     * 0 through getInt.
     */
    private int getEscalatedMailsCount(Connection con, int locId)
            throws SQLException {
        int result = 0;
        try {
            PreparedStatement selectAnzahlEskalierteMails = con
                    .prepareStatement(sselectescalatedMailsCount.toString());
            selectAnzahlEskalierteMails.setInt(1, locId);
            ResultSet rs = selectAnzahlEskalierteMails.executeQuery();
            if (rs.next()) {
                result = rs.getInt("number_");
            }
            rs.close();
            selectAnzahlEskalierteMails.close();
        } catch (SQLException ex) {
            throw ex;
        }
        return result;
    }

    /**
     * Returns the age of the oldest mail in whole minutes. The maxalter value is read as a
     * millisecond timestamp and subtracted from the current time. Example: a value 1,000,000 ms
     * before now gives 1,000,000 / 60,000 = 16 minutes, truncated. No row, or a NULL value,
     * returns 0.
     */
    private int getOldestMail(Connection con, int locId) throws SQLException {
        String tempstr = "";
        try {
            PreparedStatement selectAeltesteMail = con
                    .prepareStatement(sselectOldestMail.toString());
            selectAeltesteMail.setInt(1, locId);
            ResultSet rs = selectAeltesteMail.executeQuery();
            if (rs.next()) {
                tempstr = UTFCodec.decode(rs.getString("maxalter"));
                if (rs.wasNull()) {
                    rs.close();
                    selectAeltesteMail.close();
                    return 0;
                }
            } else {
                rs.close();
                selectAeltesteMail.close();
                return 0;
            }
            rs.close();
            selectAeltesteMail.close();
            // Long.valueOf parses the decoded text; a value with a fraction or any other
            // non-integer text throws NumberFormatException.
            long minTime = Long.valueOf(tempstr);
            long diffTime = System.currentTimeMillis() - minTime;
            diffTime = diffTime / 60000;
            return (int) diffTime;
        } catch (SQLException ex) {
            throw ex;
        }
    }

    /**
     * Divides the durchschnitt value of the average-age query by the anzahl value of a second
     * query, both truncated to int, so the division is an integer division. Example: durchschnitt
     * 900.7 and anzahl 3 give 900 / 3 = 300. Returns 0 when the first query has no row or when
     * either value is NULL.
     */
    private int getAverageAge(Connection con, int locId) throws SQLException {
        String tempstr = "";
        String divisor = "";
        try {
            PreparedStatement selectDurchschnittAlter = con
                    .prepareStatement(sselectAverageAge.toString());
            long lalt = System.currentTimeMillis() / 60000;
            // The current time in minutes is logged and bound as the first parameter of the
            // average-age query, ahead of the project id.
            Log.message("LAlt: " + lalt);
            selectDurchschnittAlter.setLong(1, lalt);
            selectDurchschnittAlter.setInt(2, locId);
            ResultSet rs = selectDurchschnittAlter.executeQuery();
            if (rs.next()) {
                tempstr = UTFCodec.decode(rs.getString("durchschnitt"));
                boolean rsWasNull = rs.wasNull();
                rs.close();
                selectDurchschnittAlter.close();
                PreparedStatement selectDurchschnittAlterAnzahl = con
                        .prepareStatement(sselectAverageAgeCount.toString());
                selectDurchschnittAlterAnzahl.setInt(1, locId);
                ResultSet rsanzahl = selectDurchschnittAlterAnzahl
                        .executeQuery();
                if (rsanzahl.next()) {
                    divisor = UTFCodec.decode(rsanzahl.getString("anzahl"));
                }
                // A divisor that truncates to 0 returns 0; an int division by zero would otherwise
                // throw ArithmeticException.
                if (rsWasNull || rsanzahl.wasNull() || Float.valueOf(divisor).intValue() == 0) {
                    rsanzahl.close();
                    selectDurchschnittAlterAnzahl.close();
                    return 0;
                }
                rsanzahl.close();
                selectDurchschnittAlterAnzahl.close();
                return (Float.valueOf(tempstr).intValue() / Float
                        .valueOf(divisor).intValue());
            } else {
                rs.close();
                selectDurchschnittAlter.close();
                return 0;
            }
        } catch (SQLException ex) {
            throw ex;
        }
    }

    private int getIncomingCount(Connection con, int locId) throws SQLException {
        long zeit = 0;
        // 24 hours in milliseconds, 86,400,000; the cutoff is now minus this value, so only the
        // last day's mail is counted.
        final long timeoffset = 24 * 60 * 60 * 1000;
        try {
            zeit = System.currentTimeMillis() - timeoffset;
            PreparedStatement selectEingehende = con.prepareStatement(sselectIncoming.toString());
            selectEingehende.setInt(1, locId);
            selectEingehende.setLong(2, zeit);
            ResultSet rs = selectEingehende.executeQuery();
            if (rs.next()) {
                int i = rs.getInt("number_");
                rs.close();
                selectEingehende.close();
                return i;
            } else {
                rs.close();
                selectEingehende.close();
                return 0;
            }

        } catch (SQLException ex) {
            throw ex;
        }
    }

    /**
     * Counterpart of getIncomingCount for outgoing mail, with the same 24-hour cutoff and the same
     * 0 result when no row comes back.
     */
    private int getOutgoingCount(Connection con, int locId) throws SQLException {
        long zeit = 0;
        final long timeoffset = 24 * 60 * 60 * 1000;
        try {
            zeit = System.currentTimeMillis() - timeoffset;
            PreparedStatement selectAusgehende = con
                    .prepareStatement(sselectOutgoing.toString());
            selectAusgehende.setInt(1, locId);
            selectAusgehende.setLong(2, zeit);
            ResultSet rs = selectAusgehende.executeQuery();
            if (rs.next()) {
                int i = rs.getInt("number_");
                rs.close();
                selectAusgehende.close();
                return i;
            } else {
                rs.close();
                selectAusgehende.close();
                return 0;
            }
        } catch (SQLException ex) {
            throw ex;
        }
    }

    /**
     * Returns number_ of the first row for the project, or 0. The branch closes the result set and
     * statement, and finally closes them again; closing an already closed JDBC object has no
     * effect.
     */
    private int getQueueLength(Connection con, int locId) throws SQLException {
        PreparedStatement selectQueueLength = null;
        ResultSet rs = null;
        try {
            selectQueueLength = con.prepareStatement(sselectQueueLength.toString());
            selectQueueLength.setInt(1, locId);
            rs = selectQueueLength.executeQuery();
            if (rs.next()) {
                int i = rs.getInt("number_");
                rs.close();
                selectQueueLength.close();
                return i;
            } else {
                rs.close();
                selectQueueLength.close();
                return 0;
            }

        } catch (SQLException ex) {
            throw ex;
        } finally {
            if (rs != null) {
                rs.close();
            }
            if (selectQueueLength != null) {
                selectQueueLength.close();
            }
        }
    }

    /**
     * Drops the current unit's entries from the project, project-info and account caches; the
     * subproject cache is not touched. Being static and package-private, it can be called without
     * an instance.
     */
    static void flushCacheInternal() {
        String unitName = UnitDirectory.getInstance().getUnitInfo().getMXUnitName();
        projectCache.flushUnit(unitName);
        proInfoCache.flushUnit(unitName);
        accountNewCache.flushUnit(unitName);
    }

    /**
     * Deprecated alias of loadProjects.
     */
    @Deprecated
    public List<Project> sucheProject(Connection con, boolean usecache) throws SQLException {
        return loadProjects(con, usecache);
    }

    /**
     * With usecache and a non-empty id map, the list is rebuilt from the id map's weak references.
     * Otherwise every project row is read and registered in both the object cache and the id map,
     * and view filters and keyword trees are attached for all projects in two bulk passes.
     */
    public List<Project> loadProjects(Connection con, boolean usecache) throws SQLException {
        String unitName = UnitDirectory.getInstance().getUnitInfo().getMXUnitName();
        DataCache<Project> dataCache = projectCache.getDataCache(unitName);
        if (usecache && !dataCache.getIdMap().isEmpty()) {
            ArrayList<Project> proList = null;
            // The rebuild holds the id map's monitor while it iterates and replaces entries.
            synchronized (dataCache.getIdMap()) {
                proList = new ArrayList<>();
                for (Map.Entry<Integer, WeakReference<Project>> entry : dataCache.getIdMap().entrySet()) {
                    WeakReference<Project> ref = entry.getValue();
                    // A cleared reference triggers load(con, id, true), which may be answered from
                    // the object cache or the database. The fresh WeakReference is written back
                    // through the entry.
                    if (ref.get() == null) {
                        ref = new WeakReference<>(load(con, entry.getKey(), true));
                        entry.setValue(ref);
                    }
                    proList.add(ref.get());
                }
            }
            return proList;
        }

        List<Project> result = new ArrayList<>();
        Project tempProjekt = null;
        try {
            PreparedStatement selectProjekte = con.prepareStatement(sselectProjects.toString());
            ResultSet rs = selectProjekte.executeQuery();
            Map<Integer, Project> pm = new LinkedHashMap<>();
            while (rs.next()) {
                tempProjekt = createProject(con, rs);
                result.add(tempProjekt);
                pm.put(tempProjekt.getId(), tempProjekt);
                dataCache.getObjectCache().put(tempProjekt.getId(), tempProjekt);
                dataCache.getIdMap().put(tempProjekt.getId(), new WeakReference<>(tempProjekt));
            }
            rs.close();
            selectProjekte.close();
            // The bulk loaders take an id to project map so that each fetched row can be routed to
            // its project, with one query per table instead of one per project.
            getViewFilterListAll(con, pm);
            loadKeywordList(con, pm);
        } catch (SQLException ex) {
            throw ex;
        }
        return result;
    }

    /**
     * Alias of loadProjectIds.
     */
    public List<Integer> sucheProjectIds(Connection con, boolean usecache) throws SQLException {
        return loadProjectIds(con, usecache);
    }

    /**
     * With usecache and a non-empty id map, returns a fixed-size list of the map's keys, including
     * ids whose weak reference has been cleared. Any Throwable on that path is logged and the
     * database query is used instead. Otherwise returns every id of the ids query in result order.
     */
    @Override
    public List<Integer> loadProjectIds(Connection con, boolean usecache) throws SQLException {
        String unitName = UnitDirectory.getInstance().getUnitInfo().getMXUnitName();
        try {
            if (usecache && !projectCache.getDataCache(unitName).getIdMap().isEmpty()) {
                Set<Integer> keySet = projectCache.getDataCache(unitName).getIdMap().keySet();
                return Arrays.asList(keySet.toArray(new Integer[keySet.size()]));
            }
        } catch (Throwable th) {
            Log.exceptionThrowable("There seems to be a null in the projectlist. Stop using cached data", th);
        }

        List<Integer> ergebnis = new ArrayList<>();
        try {
            PreparedStatement selectProjekte = con
                    .prepareStatement(sselectProjectIds.toString());
            ResultSet rs = selectProjekte.executeQuery();
            while (rs.next()) {
                ergebnis.add(rs.getInt("id"));
            }
            rs.close();
            selectProjekte.close();

        } catch (SQLException ex) {
            throw ex;
        }
        return ergebnis;
    }

    /**
     * Loads every row of the selectViewFilter query, then fetches each filter's definitions with a
     * separate getDefinitions call, so n filters take n + 1 queries.
     */
    public List<IViewFilter> loadViewFilter(Connection con) throws SQLException {
        List<IViewFilter> result = new ArrayList<>();
        try {
            PreparedStatement selectViewFilter = null;
            ResultSet rs = null;
            try {
                selectViewFilter = con.prepareStatement(sselectViewFilter.toString());
                rs = selectViewFilter.executeQuery();
                while (rs.next()) {
                    result.add(createViewFilter(rs));
                }
            } finally {
                if (rs != null) {
                    rs.close();
                }
                if (selectViewFilter != null) {
                    selectViewFilter.close();
                }
            }

            // Filterverweise
            for (IViewFilter viewfilter : result) {
                viewfilter.setDefinitions(getDefinitions(con, viewfilter.getId()));
            }
        } catch (SQLException ex) {
            throw ex;
        }
        return result;
    }

    /**
     * Same as loadViewFilter.
     */
    public List<IViewFilter> getViewFilter(Connection con) throws SQLException {
        return loadViewFilter(con);
    }

    /**
     * Returns the projects matched by the alias query for the given parameter, each with view
     * filters and keyword tree attached by the bulk loaders. Nothing is cached here.
     */
    public List<Project> getProjectAliase(Connection con, String aliase) throws SQLException {
        List<Project> result = new ArrayList<>();
        try {
            PreparedStatement selectProjekte = con.prepareStatement(sselectProjecteAliase.toString());
            selectProjekte.setString(1, aliase);
            ResultSet rs = selectProjekte.executeQuery();
            Project p = null;
            Map<Integer, Project> pm = new LinkedHashMap<>();
            while (rs.next()) {
                p = createProject(con, rs);
                result.add(p);
                pm.put(p.getId(), p);
            }
            rs.close();
            selectProjekte.close();
            getViewFilterListAll(con, pm);
            loadKeywordList(con, pm);
        } catch (SQLException ex) {
            throw ex;
        }

        return result;
    }

    /**
     * Attaches the keyword categories from the keyword API and the project-level view filters,
     * stored with subprojectid -1, to a single project.
     */
    private void initProject(Connection con, Project p) throws SQLException {
        p.setKeywordCategory(API.getServerAPI().getKeywordAPI().loadList(con, p.getId()));
        p.setViewFilterList(getViewFilterList(con, p.getId()));
    }

    /**
     * Bulk version for many projects. It first reads every non-deleted viewfilterref row into a
     * vfid to definitions map. It then reads every project-level view filter (subprojectid -1) and
     * keeps those whose project is in the map. Every project in the map receives a list, which is
     * empty when the project has no filters.
     */
    public void getViewFilterListAll(Connection con, Map<Integer, Project> map) throws SQLException {
        Map<Integer, List<IViewFilter>> filtersByProject = new LinkedHashMap<>();
        Map<Integer, List<String>> def = new LinkedHashMap<>();

        for (Integer k : map.keySet()) {
            filtersByProject.put(k, new ArrayList<IViewFilter>());
        }

        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            try {
                ps = con.prepareStatement("SELECT * FROM viewfilterref WHERE geloeschtam = 0");
                rs = ps.executeQuery();
                while (rs.next()) {
                    int vfid = rs.getInt("vfid");
                    if (!def.containsKey(vfid)) {
                        def.put(vfid, new ArrayList<String>());
                    }
                    def.get(vfid).add(rs.getString("definition"));
                }
            } catch (SQLException e) {
                throw e;
            } finally {
                if (rs != null) {
                    rs.close();
                }
                if (ps != null) {
                    ps.close();
                }
            }

            // ps and rs are reused here: the inner finally has already closed the first pair, and
            // the outer finally closes this second pair.
            ps = con.prepareStatement("SELECT id, projectid, subprojectid, name, fgroup FROM viewfilter WHERE subprojectid = ? AND geloeschtam = 0");
            ps.setInt(1, -1);

            rs = ps.executeQuery();
            while (rs.next()) {
                IViewFilter vf = ViewFilterFactory.getViewFilter();
                vf.setId(rs.getInt("id"));
                vf.setProjectId(rs.getInt("projectid"));
                vf.setSubprojectId(rs.getInt("subprojectid"));
                vf.setName((UTFCodec.decode(rs.getString("name"))));
                vf.setGroup(UTFCodec.decode(rs.getString("fgroup")));
                if (filtersByProject.containsKey(vf.getProjectId())) {
                    filtersByProject.get(vf.getProjectId()).add(vf);
                }
                if (def.containsKey(vf.getId())) {
                    vf.setDefinitions(def.get(vf.getId()));
                }
            }
        } catch (SQLException e) {
            throw e;
        } finally {
            if (rs != null) {
                rs.close();
            }
            if (ps != null) {
                ps.close();
            }
        }

        for (Project p : map.values()) {
            p.setViewFilterList(filtersByProject.get(p.getId()));
        }
    }

    /**
     * Builds each project's keyword tree from two full-table reads, all non-deleted categories and
     * then all non-deleted keywords, each ordered by name. Entries with parent 0 become roots; the
     * others are added as children of their parent category in the same project. Example: category
     * 5 with parent 0 and keyword 9 with parent 5, both in project 2, give the root list [5] with
     * 9 as a child of 5.
     */
    public void loadKeywordList(Connection con, Map<Integer, Project> map) throws SQLException {
        Map<Integer, Map<Integer, KeywordCategory>> kategorien = new LinkedHashMap<>();
        Map<Integer, List<AbstractKeywordCategory>> root = new LinkedHashMap<>();

        for (Integer pid : map.keySet()) {
            Map<Integer, KeywordCategory> m = new LinkedHashMap<>();
            root.put(pid, new ArrayList<AbstractKeywordCategory>());
            kategorien.put(pid, m);
        }

        // Alle Kategorien holen
        PreparedStatement ps = con.prepareStatement("SELECT * FROM schlagwortkategorie WHERE geloeschtam = 0 ORDER BY name");
        ResultSet rs = ps.executeQuery();
        while (rs.next()) {
            KeywordCategory keywordCategory = createKeywordCategory(con, rs);
            int pid = keywordCategory.getProjectId();
            // Categories of projects outside the map are discarded here, so the linking loop only
            // sees categories of the requested projects.
            if (kategorien.containsKey(pid)) {
                kategorien.get(pid).put(keywordCategory.getId(), keywordCategory);
            }
        }
        rs.close();
        ps.close();

        // Linking happens after all categories are read, so a child finds its parent even if the
        // parent sorted after it by name.
        for (Map<Integer, KeywordCategory> kc : kategorien.values()) {
            for (KeywordCategory keywordCategory : kc.values()) {
                if (keywordCategory.getParentId() == 0) {
                    root.get(keywordCategory.getProjectId()).add(keywordCategory);
                } else {
                    kc.get(keywordCategory.getParentId()).addChild(keywordCategory);
                }
            }
        }

        ps = con.prepareStatement("SELECT * FROM schlagwort WHERE geloeschtam = 0 ORDER BY name");
        rs = ps.executeQuery();
        while (rs.next()) {
            Keyword keyword = createKeyword(con, rs);
            if (kategorien.containsKey(keyword.getProjectId())) {
                if (keyword.getParentId() == 0) {
                    root.get(keyword.getProjectId()).add(keyword);
                } else {
                    kategorien.get(keyword.getProjectId()).get(keyword.getParentId()).addChild(keyword);
                }
            }
        }
        rs.close();
        ps.close();

        for (Project p : map.values()) {
            p.setKeywordCategory(root.get(p.getId()));
        }
    }

    /**
     * Locks the project for the session's operator when the caller's copy is not deleted and the
     * stored project is unlocked. If the session lookup finds no row, nothing changes. Before
     * store, accounts and filters are set to null so those comparisons are skipped, and keyword
     * categories go to the keyword API as null. Afterwards all three lists are restored on the
     * returned object. Returns the freshly loaded project, locked or not.
     */
    public Project setLock(Connection con, Project project, String sessionid)
            throws SQLException {
        synchronized (SyncFactory.getSync().getSyncObject("setSperre", new Object[]{con, project, sessionid})) {
            Project tempProjekt = null;
            try {
                tempProjekt = this.load(con, project.getId());
                // The deleted check uses the caller's copy, while the lock check uses the row just
                // loaded. A lock already present in the database therefore blocks the call even if
                // the caller's copy shows the project unlocked.
                if (project.getDeletedAt() == 0 && tempProjekt.getLockedBy() == 0) {
                    PreparedStatement selectSession = con.prepareStatement(sselectSession.toString());
                    selectSession.setString(1, UTFCodec.encode(sessionid));
                    ResultSet mid = selectSession.executeQuery();
                    if (mid.next()) {
                        tempProjekt.setLockedBy(mid.getInt("mitarbeiterid"));
                        tempProjekt.setLockedAt(System.currentTimeMillis());
                        mid.close();
                        selectSession.close();
                        List<AbstractKeywordCategory> tempschlagworte = tempProjekt.getKeywordCategory();
                        List<Filter> tempfilter = tempProjekt.getFilter();
                        List<Account> tempkonten = tempProjekt.getAccounts();
                        tempProjekt.setKeywordCategory(null);
                        tempProjekt.setFilter(null);
                        tempProjekt.setAccounts(null);
                        Log.message("setsperre");
                        this.store(con, tempProjekt);
                        tempProjekt.setKeywordCategory(tempschlagworte);
                        tempProjekt.setFilter(tempfilter);
                        tempProjekt.setAccounts(tempkonten);
                    }
                    // Closing again after the success branch has no effect on JDBC objects that
                    // are already closed.
                    mid.close();
                    selectSession.close();
                }
            } catch (SQLException ex) {
                throw ex;
            }
            super.flushCache();
            return tempProjekt;
        }
    }

    /**
     * Clears the lock only when the session's operator is the one holding it; in every other case
     * the loaded project is returned unchanged. Filters and accounts are set to null around store
     * so their comparisons are skipped. Keyword categories stay set, so store saves and reloads
     * them. lockedAt keeps its old value.
     */
    public Project releaseLock(Connection con, Project project, String sessionid)
            throws SQLException {
        Project tempProjekt = null;
        try {
            tempProjekt = this.load(con, project.getId());
            if (tempProjekt.getLockedBy() != 0) {
                PreparedStatement selectSession = con.prepareStatement(sselectSession.toString());
                selectSession.setString(1, UTFCodec.encode(sessionid));
                ResultSet mid = selectSession.executeQuery();
                if (mid.next()) {
                    if (mid.getInt("mitarbeiterid") == tempProjekt.getLockedBy()) {
                        tempProjekt.setLockedBy(0);
                        List<Filter> tempfilter = tempProjekt.getFilter();
                        List<Account> tempkonten = tempProjekt.getAccounts();
                        tempProjekt.setFilter(null);
                        tempProjekt.setAccounts(null);
                        mid.close();
                        selectSession.close();
                        this.store(con, tempProjekt);
                        tempProjekt.setFilter(tempfilter);
                        tempProjekt.setAccounts(tempkonten);
                    }
                }
                mid.close();
                selectSession.close();
            }
        } catch (SQLException ex) {
            throw ex;
        }
        super.flushCache();
        return tempProjekt;
    }

    /**
     * Passes the project's keyword tree to the keyword API for storage, then replaces it with the
     * list reloaded from the database, so the project afterwards carries what is stored.
     */
    private void checkAndStoreKeywords(Connection con, Project project)
            throws SQLException {
        API.getServerAPI().getKeywordAPI().checkAndStoreKeywords(con, project.getId(), project.getKeywordCategory());
        project.setKeywordCategory(new ArrayList<AbstractKeywordCategory>());
        project.setKeywordCategory(API.getServerAPI().getKeywordAPI().loadList(con, project.getId()));
    }

    /**
     * Compares the project's filters with the stored ones by id. Stored filters absent from the
     * new list are deleted through the filter API, and every filter in the new list is given the
     * project id and stored. Nothing happens when the project id is 0 or the list is null.
     * Example: stored {3, 4} and new {4, a new filter with id 0} deletes 3 and stores both 4 and
     * the new filter.
     */
    public boolean storeFilter(Connection con, Project project)
            throws SQLException {
        Filter tempfilter = null;
        Project altesprojekt = null;
        try {
            altesprojekt = new Project();
            altesprojekt.setId(project.getId());
            if ((project.getId() != 0) && (project.getFilter() != null)) {
                this.loadFilter(con, altesprojekt);
                List<Filter> alteliste = altesprojekt.getFilter();
                List<Filter> neueliste = project.getFilter();
                for (int i = 0; i < alteliste.size(); i++) {
                    if (!this.inliste2(alteliste.get(i), neueliste)) {
                        API.getServerAPI().getFilterAPI().delete(con, alteliste.get(i));
                        Log.message("löschen Filter");
                    }
                }
                if (neueliste.size() != 0) {
                    for (int i = 0; i < neueliste.size(); i++) {
                        tempfilter = neueliste.get(i);
                        tempfilter.setProjectId(project.getId());
                        API.getServerAPI().getFilterAPI().store(con, tempfilter);
                    }
                }
            }
        } catch (SQLException ex) {
            throw ex;
        }
        return true;
    }

    /**
     * Linear search by id; a filter with id 0 matches any filter in the list that also has id 0.
     */
    private boolean inliste2(Filter filter, List<Filter> neueliste) throws SQLException {
        for (Filter filterFromList : neueliste) {
            if (filter.getId() == filterFromList.getId()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Compares accounts by id in the same way as storeFilter, and deletes stored accounts absent
     * from the new list. One step is added: when an account keeps its id but its name changes, the
     * old stored account is given id 0, stored and then deleted through the account API before the
     * new state is written.
     */
    public boolean storeAccounts(Connection con, Project project)
            throws SQLException {
        Project altesprojekt = null;
        Account tempkonto = null;
        try {
            altesprojekt = new Project();
            altesprojekt.setId(project.getId());
            if ((project.getId() != 0) && (project.getAccounts() != null)) {
                this.loadAccounts(con, altesprojekt);
                List<Account> alteliste = altesprojekt.getAccounts();
                List<Account> neueliste = project.getAccounts();
                HashMap<Integer, Account> oldAccountMap = new HashMap<>();
                for (int i = 0; i < alteliste.size(); i++) {
                    Account oldAccount = alteliste.get(i);
                    if (!this.inliste3(oldAccount, neueliste)) {
                        API.getServerAPI().getAccountAPI().delete(con, oldAccount);
                    } else {
                        oldAccountMap.put(oldAccount.getId(), oldAccount);
                    }
                }

                if (neueliste.size() != 0) {
                    for (int i = 0; i < neueliste.size(); i++) {
                        tempkonto = neueliste.get(i);
                        // Only accounts that existed before and kept their id reach the name
                        // comparison; new accounts with id 0 go straight to store.
                        if (tempkonto.getId() > 0 && oldAccountMap.get(tempkonto.getId()) != null) {
                            Account oldAcc = oldAccountMap.get(tempkonto.getId());
                            if (!oldAcc.getAccountName().equals(tempkonto.getAccountName())) {
                                oldAcc.setId(0); // eine Kopie
                                API.getServerAPI().getAccountAPI().store(con, oldAcc);
                                API.getServerAPI().getAccountAPI().delete(con, oldAcc);
                            }
                        }
                        tempkonto.setProjectId(project.getId());
                        API.getServerAPI().getAccountAPI().store(con, tempkonto);
                    }
                }
            }
        } catch (SQLException ex) {
            throw ex;
        }
        return true;
    }

    /**
     * Linear search by id, in the same way as inliste2.
     */
    private boolean inliste3(Account account, List<Account> neueliste) throws SQLException {
        for (Account accountFromList : neueliste) {
            if (account.getId() == accountFromList.getId()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Expects exactly two elements, a String name and an Integer. A null list or any other size
     * returns false, and wrong element types throw ClassCastException. The name is encoded for the
     * query, and the returned names are decoded and compared with equals, so the final check is
     * exact and case-sensitive.
     */
    public boolean hasProjectName(Connection con, List<Object> list)
            throws SQLException {
        if (list == null) {
            return false;
        }
        int count = list.size();
        try {
            if (count != 2) {
                return false;
            }
            PreparedStatement hasProjektName = con.prepareStatement(shasProjectName.toString());
            String name;
            name = ((String) list.get(0));
            hasProjektName.setString(1, UTFCodec.encode(name));
            hasProjektName.setInt(2, ((Integer) list.get(1)));
            ResultSet rs = hasProjektName.executeQuery();
            HashSet nameSpace = new HashSet();
            while (rs.next()) {
                nameSpace.add(UTFCodec.decode(rs.getString("name")));
            }
            if (nameSpace.contains(name)) { //gibts den namen schon
                rs.close();
                hasProjektName.close();
                return true;
            }
            rs.close();
            hasProjektName.close();
        } catch (SQLException ex) {
            throw ex;
        }
        return false;
    }

    /**
     * Sets autozitat to 1 or 0 on every subproject row of the project, deleted ones included,
     * because the statement has no geloeschtam condition.
     */
    public void updateSubprojectAutoCite(Connection con, int projectId,
            boolean b) throws SQLException {
        PreparedStatement ps = null;
        try {
            int autozitat = b ? 1 : 0;
            ps = con.prepareStatement("update teilprojekt set autozitat=" + autozitat + " where projektid ="
                    + projectId);
            ps.executeUpdate();
            ps.close();
        } catch (SQLException ex) {
            throw ex;
        } finally {
            if (ps != null) {
                ps.close();
            }
        }
    }

    /**
     * Returns the name column as stored, without UTFCodec.decode, or an empty string when the id
     * has no row. A null id throws NullPointerException when it is unboxed for setInt.
     */
    @Override
    public String getProjectName(Connection con, Integer id) throws SQLException {
        String name = "";
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = con.prepareStatement("select name from projekt where id = ?");
            ps.setInt(1, id);
            rs = ps.executeQuery();
            if (rs.next()) {
                name = rs.getString("name");
            }
        } catch (SQLException ex) {
            throw ex;
        } finally {
            if (rs != null) {
                rs.close();
            }
            if (ps != null) {
                ps.close();
            }
        }
        return name;
    }

    /**
     * Returns the decoded alias of every row of the allAlias query, duplicates included.
     */
    public List<String> getAllAliase(Connection con) throws SQLException {
        List<String> result = new ArrayList<>();
        try {
            PreparedStatement allAlias = con.prepareStatement(sallAliase.toString());
            ResultSet rs = allAlias.executeQuery();
            while (rs.next()) {
                result.add(UTFCodec.decode(rs.getString("alias")));
            }
            rs.close();
            allAlias.close();
        } catch (SQLException ex) {
            throw ex;
        }
        return result;
    }

    /**
     * Attaches archive settings built from the first matching projektarchiv row, or a new
     * ProjectArchiveSetting for the project id when there is no row. Returns true unless an
     * SQLException is thrown.
     */
    @Override
    public boolean loadArchiveSettings(Connection con, Project project) throws SQLException {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = con.prepareStatement("SELECT * FROM projektarchiv WHERE projektid = ?");
            ps.setInt(1, project.getId());
            rs = ps.executeQuery();

            if (rs.next()) {
                ProjectArchiveSetting pa = createProjectArchiveSettings(con, rs, project.getId());
                project.setArchiveSettings(pa);
            } else {
                ProjectArchiveSetting pa = new ProjectArchiveSetting(project.getId());
                project.setArchiveSettings(pa);
            }
        } finally {
            DbUtils.closeQuietly(rs);
            DbUtils.closeQuietly(ps);
        }
        return true;
    }

    /**
     * Unpacks six positional arguments: end date (Long), subproject ids (List), delete flag
     * (Boolean), project ids (List), logical flag (Boolean) and start date (Long). A null list, a
     * different size or a wrong type at any position returns an empty map without touching the
     * database. Otherwise the TreeMap returns per-table counts keyed by table name, in
     * alphabetical order.
     */
    public Map<String, Integer> hardDeleteEmail(Connection con,
            List<Object> list) throws SQLException {
        Map<String, Integer> table = new TreeMap<>();
        if (list == null) {
            return table;
        }
        int count = list.size();
        try {
            if (count != 6) {
                return table;
            }
            Long datum = null;
            List<Integer> teilprojectIDs = null;
            Boolean delete = null;
            List<Integer> projektIds = null;
            Boolean logisch = null;
            Long datumVon = null;
            Object o = list.get(0);
            if (o instanceof Long) {
                datum = (Long) o;
            } else {
                return table;
            }
            o = list.get(1);
            if (o instanceof List) {
                teilprojectIDs = (List) o;
            } else {
                return table;
            }
            o = list.get(2);
            if (o instanceof Boolean) {
                delete = (Boolean) o;
            } else {
                return table;
            }
            o = list.get(3);
            if (o instanceof List) {
                projektIds = (List) o;
            } else {
                return table;
            }
            o = list.get(4);
            if (o instanceof Boolean) {
                logisch = (Boolean) o;
            } else {
                return table;
            }
            o = list.get(5);
            if (o instanceof Long) {
                datumVon = (Long) o;
            } else {
                return table;
            }
            beginDeleteProsessEmail(con, datum, teilprojectIDs, delete, projektIds, table, logisch, datumVon);
            return table;
        } catch (SQLException ex) {
            throw ex;
        }
    }

    /**
     * Collects ids table by table along their references, and deletes them only when delete is
     * true; with delete false it is a dry run that reports the same counts. The logical flag
     * restricts the selection to questions with geloeschtam > 0 and skips deleting report and
     * auto-reply data.
     */
    private Map<String, Integer> beginDeleteProsessEmail(Connection con,
            Long dateTo, List<Integer> subprojectIds, Boolean delete,
            List<Integer> projectIds, Map<String, Integer> table, Boolean logical, Long dateFrom) throws SQLException {

        final boolean DEBUG = false;

        // add all subprojects, which were deleted logically, and
        // which belong to the given projects
        String statementText = "SELECT teilprojekt.id FROM teilprojekt WHERE" + SqlInBuilder.makeSQLInFromList("teilprojekt.projektid", projectIds, true) + "AND teilprojekt.geloeschtam > 0 ";
        // The subproject ids found here are appended to the subprojectIds list passed in, so the
        // caller's list grows by the logically deleted subprojects of the given projects.
        subprojectIds.addAll(selectIDsAnythingWithIds(con, statementText, null));

        // find the emails, questions and cases belonging to the
        // given subprojects in a certain time interval
        Vector emailFrageVorgangIDs = getEmailQuestionCaseIDs(con, dateTo, subprojectIds, logical, dateFrom);
        final Vector emailIDs = (Vector) emailFrageVorgangIDs.get(0);
        final Vector frageIDs = (Vector) emailFrageVorgangIDs.get(1);
        final Vector ersteVorgangIDs = (Vector) emailFrageVorgangIDs.get(2);
        // keep only the cases which are not standard cases
        statementText = "SELECT id FROM vorgang WHERE" + SqlInBuilder.makeSQLInFromList("id", ersteVorgangIDs, true) + "AND standardvorgang = 0 ";
        final List<Integer> vorgangIDs = selectIDsAnythingWithIds(con, statementText, null);

        // find all email lists, which are connected to the questions we found
        statementText = "SELECT id FROM emailliste WHERE" + SqlInBuilder.makeSQLInFromList("frageid", frageIDs, true);
        final List<Integer> emaillisteIDs = selectIDsAnythingWithIds(con,
                statementText, null);

        // find all campaigns, which are connected to the email lists, which
        // are connected to the questions we found
        statementText = "SELECT id FROM kampagnenart WHERE" + SqlInBuilder.makeSQLInFromList("emailliste_id", emaillisteIDs, true);
        List<Integer> kampagnenartIDs = selectIDsAnythingWithIds(con, statementText, null);

        // find all questions which originate from the questions we found
        statementText = "SELECT id FROM frage WHERE" + SqlInBuilder.makeSQLInFromList("orgin", frageIDs, true);
        final List<Integer> secondFrage = selectIDsAnythingWithIds(con, statementText, null);

        // find the emails of those questions
        statementText = "SELECT emailid FROM frage WHERE" + SqlInBuilder.makeSQLInFromList("id", secondFrage, true);
        final List<Integer> secondFrageEmails = selectIDsAnythingWithIds(con, statementText, null);

        // add the questions and emails just found to the lists
        emailIDs.addAll(secondFrageEmails);
        frageIDs.addAll(secondFrage);

        // find the answers from the questions to be deleted
        statementText = "SELECT id FROM antwort WHERE" + SqlInBuilder.makeSQLInFromList("frageid", frageIDs, true);
        final List<Integer> antwortIDs = selectIDsAnythingWithIds(con, statementText, null);

        // find the emails connected to one of the answers to be deleted
        statementText = "SELECT emailid FROM antwort WHERE" + SqlInBuilder.makeSQLInFromList("id", antwortIDs, true);
        final List<Integer> antwortEmailIDs = selectIDsAnythingWithIds(con, statementText, null);

        // add the set just found to emailIDs
        emailIDs.addAll(antwortEmailIDs);

        // now find the ID of all attachments, that shall be deleted
        statementText = "SELECT id FROM attachment WHERE" + SqlInBuilder.makeSQLInFromList("emailid", emailIDs, true);
        final List<Integer> attachmentIDs = selectIDsAnythingWithIds(con, statementText, null);

        // now find the ID of all metainformation, the deletion of which we
        // are interested in
        statementText = "SELECT id FROM metainformation WHERE" + SqlInBuilder.makeSQLInFromList("emailid", emailIDs, true);
        final List<Integer> metaInformationIDs = selectIDsAnythingWithIds(con, statementText, null);

        if (delete) { // do the dirty work: delete
            // first the emails and attachments with their stored files
            statementText = "DELETE FROM email WHERE"
                    + SqlInBuilder.makeSQLInFromList("id", emailIDs, true);
            // All id lists are already held in memory, so deleting a parent table before its child
            // tables does not change which child rows are removed.
            deleteAnythingWithIds(con, statementText, null);

            statementText = "DELETE FROM attachment WHERE"
                    + SqlInBuilder.makeSQLInFromList("emailid", emailIDs, true);
            deleteAnythingWithIds(con, statementText, null);

            // Stored attachment files are selected by the fixed projectid -10, with the attachment
            // ids matched against the subprojectid column.
            statementText = "DELETE FROM dbfilesys WHERE projectid = -10 AND"
                    + SqlInBuilder.makeSQLInFromList("subprojectid", attachmentIDs, true);
            deleteAnythingWithIds(con, statementText, null);

            statementText = "DELETE FROM metainformation WHERE"
                    + SqlInBuilder.makeSQLInFromList("emailid", emailIDs, true);
            deleteAnythingWithIds(con, statementText, null);

            // dependencies on questions to be deleted 
            statementText = "DELETE FROM frage WHERE"
                    + SqlInBuilder.makeSQLInFromList("id", frageIDs, true);
            deleteAnythingWithIds(con, statementText, null);

            statementText = "DELETE FROM schlagwortfrage WHERE"
                    + SqlInBuilder.makeSQLInFromList("frageid", frageIDs, true);
            deleteAnythingWithIds(con, statementText, null);

            statementText = "DELETE FROM weiterleiten WHERE"
                    + SqlInBuilder.makeSQLInFromList("frageid", frageIDs, true);
            deleteAnythingWithIds(con, statementText, null);

            statementText = "DELETE FROM fragevorgang WHERE"
                    + SqlInBuilder.makeSQLInFromList("frageid", frageIDs, true);
            deleteAnythingWithIds(con, statementText, null);

            statementText = "DELETE FROM mitarbeiterlog WHERE"
                    + SqlInBuilder.makeSQLInFromList("frageid", frageIDs, true);
            deleteAnythingWithIds(con, statementText, null);

            // dependencies on email lists to be deleted
            statementText = "DELETE FROM emailliste WHERE"
                    + SqlInBuilder.makeSQLInFromList("id", emaillisteIDs, true);
            deleteAnythingWithIds(con, statementText, null);
            statementText = "DELETE FROM emaillistefrage WHERE"
                    + SqlInBuilder.makeSQLInFromList("eid", emaillisteIDs, true);
            deleteAnythingWithIds(con, statementText, null);

            // delete campaigns to be deleted
            statementText = "DELETE FROM kampagnenart WHERE"
                    + SqlInBuilder.makeSQLInFromList("id", kampagnenartIDs, true);
            deleteAnythingWithIds(con, statementText, null);

            // delete campaigns' events
            statementText = "DELETE FROM kampagnenereignis WHERE"
                    + SqlInBuilder.makeSQLInFromList("kampagnenart_id", kampagnenartIDs, true);
            deleteAnythingWithIds(con, statementText, null);

            // now the answers themselves
            statementText = "DELETE FROM antwort WHERE"
                    + SqlInBuilder.makeSQLInFromList("id", antwortIDs, true);

            deleteAnythingWithIds(con, statementText, null);

            // cases still referenced by questions are kept
            statementText = "SELECT vorgangid FROM frage WHERE" + SqlInBuilder.makeSQLInFromList("vorgangid", vorgangIDs, true);
            // This runs after the frage rows are deleted, so only questions outside this run can
            // still reference a case; those cases are removed from vorgangIDs and kept.
            final List<Integer> zweiteVorgangIDs = selectIDsAnythingWithIds(con, statementText, null);
            vorgangIDs.removeAll(zweiteVorgangIDs);
            // Finally delete the calls to be deleted
            statementText = "DELETE FROM vorgang WHERE"
                    + SqlInBuilder.makeSQLInFromList("id", vorgangIDs, true);
            deleteAnythingWithIds(con, statementText, null);

            // Report rows are removed only when logical is false, for startdatum strictly between
            // dateFrom and dateTo in the collected subprojects.
            if (!logical) {
                // delete report data
                statementText = "DELETE FROM teilprojektreport WHERE startdatum < "
                        + dateTo.longValue()
                        + " AND startdatum > "
                        + dateFrom.longValue()
                        + " and"
                        + SqlInBuilder.makeSQLInFromList("teilprojektid", subprojectIds, true);
                deleteAnythingWithIds(con, statementText, null);

                statementText = "DELETE FROM emailreport WHERE startdatum < "
                        + dateTo.longValue()
                        + " AND startdatum > "
                        + dateFrom.longValue()
                        + " and"
                        + SqlInBuilder.makeSQLInFromList("teilprojektid", subprojectIds, true);
                deleteAnythingWithIds(con, statementText, null);
            }

            // delete auto reply entries in the time interval
            if (!logical) {
                // Auto-reply rows are removed by emaildate strictly inside the interval; this
                // statement has no project or subproject condition.
                PreparedStatement st = null;
                try {
                    st = con.prepareStatement("DELETE FROM autoreply WHERE emaildate < "
                            + dateTo.longValue()
                            + "  AND emaildate > "
                            + dateFrom.longValue());
                    st.executeUpdate();
                } finally {
                    if (st != null) {
                        st.close();
                    }
                }
            }

        } // end of actual delete script
        // The counts are list sizes and are reported for dry runs too. The vorgang count reflects
        // the removal of still-referenced cases only when delete is true.
        table.put("vorgang", new Integer(vorgangIDs.size()));
        table.put("frage", new Integer(frageIDs.size()));
        table.put("antwort", new Integer(antwortIDs.size()));
        table.put("email", new Integer(emailIDs.size()));
        table.put("emailliste", new Integer(emaillisteIDs.size()));
        table.put("attachment", new Integer(attachmentIDs.size()));
        table.put("metainformation", new Integer(metaInformationIDs.size()));

        return table;
    }

    /**
     * Uses the same positional-argument pattern with three values: end date (Long), delete flag
     * (Boolean) and project ids (List). Invalid input returns an empty map; otherwise the map
     * holds the kunde count.
     */
    public Map<String, Integer> hardDeleteCustomer(Connection con,
            List<Object> list) throws SQLException {
        Map<String, Integer> table = new TreeMap<>();
        if (list == null) {
            return table;
        }
        int count = list.size();
        try {
            if (count != 3) {
                return table;
            }
            Long datumBis = null;
            Boolean delete = null;
            List<Integer> projektIds = null;
            Object o = list.get(0);
            if (o instanceof Long) {
                datumBis = (Long) o;
            } else {
                return table;
            }
            o = list.get(1);
            if (o instanceof Boolean) {
                delete = (Boolean) o;
            } else {
                return table;
            }
            o = list.get(2);
            if (o instanceof List) {
                projektIds = (List) o;
            } else {
                return table;
            }
            beginDeleteProsesKunde(con, datumBis, delete, projektIds, table);
            return table;
        } catch (SQLException ex) {
            throw ex;
        }
    }

    /**
     * Selects the customers of the given projects that have no non-standard case and whose
     * standard case has no questions. When delete is true it removes them along with their
     * standard cases, keyword links, campaign events, notes with note attachments and incoming
     * calls. Example: a customer with only a question-free standard case stays in the list; a
     * customer with any non-standard case is removed from it.
     */
    private void beginDeleteProsesKunde(Connection con, Long date,
            Boolean delete, List<Integer> projectIds, Map<String, Integer> table)
            throws SQLException {

        final boolean DEBUG = false;

        final List<Integer> kundeIDs = new ArrayList<>();

        // select all customers belonging to the projects to be deleted
        String statementText = "SELECT kunde.id FROM kunde WHERE" + SqlInBuilder.makeSQLInFromList("kunde.projektid", projectIds, true);
        kundeIDs.addAll(selectIDsAnythingWithIds(con, statementText, null));

        // remove all customers belonging to a non-standard case
        statementText = "SELECT DISTINCT kunde.id FROM kunde, vorgang WHERE"
                + SqlInBuilder.makeSQLInFromList("kunde.projektid", projectIds, true)
                + "AND kunde.id = vorgang.kundenid "
                + "AND vorgang.standardvorgang = 0";
        kundeIDs.removeAll(selectIDsAnythingWithIds(con, statementText, null));

        // remove all customers whose standard case has questions
        statementText = "SELECT DISTINCT kunde.id FROM kunde, vorgang, frage WHERE"
                + SqlInBuilder.makeSQLInFromList("kunde.projektid", projectIds, true)
                + "AND kunde.id = vorgang.kundenid "
                + "AND vorgang.standardvorgang = 1 "
                + "AND vorgang.id = frage.vorgangid ";

        kundeIDs.removeAll(selectIDsAnythingWithIds(con, statementText, null));

        if (delete) { // do the dirty work: delete

            statementText = "DELETE FROM kunde WHERE"
                    + SqlInBuilder.makeSQLInFromList("id", kundeIDs, true);
            deleteAnythingWithIds(con, statementText, null);

            // Only standard cases of the selected customers are deleted; at selection time those
            // cases had no questions.
            statementText = "DELETE FROM vorgang WHERE"
                    + SqlInBuilder.makeSQLInFromList("kundenid", kundeIDs, true)
                    + "AND standardvorgang = 1";

            deleteAnythingWithIds(con, statementText, null);

            statementText = "DELETE FROM schlagwortkunde WHERE"
                    + SqlInBuilder.makeSQLInFromList("kundeid", kundeIDs, true);
            deleteAnythingWithIds(con, statementText, null);

            statementText = "DELETE FROM kampagnenereignis WHERE"
                    + SqlInBuilder.makeSQLInFromList("kunde_id", kundeIDs, true);
            deleteAnythingWithIds(con, statementText, null);

            // Note ids are collected before the notes are deleted, so notiz_attachment rows can
            // still be matched by notizid afterwards.
            final List<Integer> notizIDs = new ArrayList<>();
            statementText = "SELECT DISTINCT id FROM notiz WHERE"
                    + SqlInBuilder.makeSQLInFromList("kundenid", kundeIDs, true);

            notizIDs.addAll(selectIDsAnythingWithIds(con, statementText, null));
            statementText = "DELETE FROM notiz WHERE"
                    + SqlInBuilder.makeSQLInFromList("id", notizIDs, true);

            deleteAnythingWithIds(con, statementText, null);

            statementText = "DELETE FROM notiz_attachment WHERE"
                    + SqlInBuilder.makeSQLInFromList("notizid", notizIDs, true);

            deleteAnythingWithIds(con, statementText, null);

            final List<Integer> anrufenIDs = new ArrayList<>();
            statementText = "SELECT DISTINCT id FROM eingehendeanrufe WHERE"
                    + SqlInBuilder.makeSQLInFromList("kundeid", kundeIDs, true);

            anrufenIDs.addAll(selectIDsAnythingWithIds(con, statementText, null));
            statementText = "DELETE FROM eingehendeanrufe WHERE"
                    + SqlInBuilder.makeSQLInFromList("id", anrufenIDs, true);

            deleteAnythingWithIds(con, statementText, null);

        } // end of actual delete script

        table.put("kunde", new Integer(kundeIDs.size()));
    }

    /**
     * Returns, as a Vector of Integer, the ids of subprojects with geloeschtam > 0 whose project
     * id is in the id string handed to the IN builder.
     */
    private Vector getDeletedOldSubprojectIDs(Connection con,
            final String projectIdsAsString) throws SQLException {
        // this functions finds all subprojects, which are marked as
        // deleted, and which are connected to the given projects
        Vector teilprojectIDs = new Vector();
        PreparedStatement st = null;
        ResultSet rs = null;
        try {
            st = con.prepareStatement("SELECT teilprojekt.id FROM teilprojekt WHERE" + SqlInBuilder.makeSQLInFromString("teilprojekt.projektid", projectIdsAsString, true) + "AND teilprojekt.geloeschtam > 0 ");
            rs = st.executeQuery();
            while (rs.next()) {
                teilprojectIDs.add(new Integer(rs.getInt(1)));
            }
        } finally {
            if (rs != null) {
                rs.close();
            }
            if (st != null) {
                st.close();
            }
        }
        return teilprojectIDs;
    }

    /**
     * Selects questions with orgin = 0 and a case id of 0 or more in the given subprojects whose
     * email date lies strictly between dateFrom and dateTo or is 0. With logical set, only
     * questions with geloeschtam > 0 qualify. Example: rows (q1, c7, e1) and (q2, c7, e2) give
     * questions [q1, q2], emails [e1, e2] and cases [c7].
     */
    private Vector getEmailQuestionCaseIDs(Connection con, final Long dateTo,
            final List<Integer> subprojectIds, final Boolean logical, Long dateFrom)
            throws SQLException {
        // this function finds all original questions of the given
        // subprojects in the time interval, their emails and their cases
        // note: if a case belongs to two questions, don't get it twice!
        Vector allIDs = new Vector();
        Vector emailIDs = new Vector();
        Vector frageIDs = new Vector();
        Vector vorgangIDs = new Vector();
        allIDs.add(emailIDs);
        allIDs.add(frageIDs);
        allIDs.add(vorgangIDs);
        HashSet hset = new HashSet();
        PreparedStatement st = null;
        ResultSet rs = null;
        try {
            st = con
                    .prepareStatement("SELECT frage.id, frage.vorgangid, frage.emailid FROM frage, email WHERE"
                            + SqlInBuilder.makeSQLInFromList("frage.teilprojektid", TransformList.numbersToStrings(subprojectIds), true)
                            + "AND frage.emailid = email.id "
                            + "AND frage.vorgangid >= 0 "
                            + "AND ((email.emaildate > "
                            + dateFrom.longValue()
                            + " "
                            + "AND email.emaildate < "
                            + dateTo.longValue()
                            + " ) OR emaildate = 0)"
                            + (logical.booleanValue() ? " AND frage.geloeschtam > 0 " : "") + "AND frage.orgin = 0 ");
            rs = st.executeQuery();
            while (rs.next()) {
                frageIDs.add(new Integer(rs.getInt(1)));
                Integer vorgang = new Integer(rs.getInt(2));
                if (!hset.contains(vorgang)) {
                    hset.add(vorgang);
                    vorgangIDs.add(vorgang);
                }
                emailIDs.add(new Integer(rs.getInt(3)));
            }
        } finally {
            if (rs != null) {
                rs.close();
            }
            if (st != null) {
                st.close();
            }
        }
        return allIDs;
    }

    /**
     * Deprecated. Builds a LogEntry per row of the parent's load-log SQL for the question and
     * sorts the list by the entries' natural order. A parameter is shown as " - <param>" when
     * non-blank, kept as it is when blank, and set to "" when null. Example: "abc" becomes " -
     * <abc>", and "  " stays "  ".
     */
    @Override
    @Deprecated
    public Vector loadLogAsList(Connection con, int operatorId, int questionId)
            throws SQLException {
        Vector list = new Vector();
        try {
            PreparedStatement st = null;
            ResultSet rs = null;
            try {
                st = con.prepareStatement(this.getSsqlLoadLog().toString());
                st.setInt(1, questionId);
                rs = st.executeQuery();
                while (rs.next()) {
                    String param = UTFCodec.decode(rs.getString("parameter"));
                    String _param;
                    if (param == null) {
                        _param = "";
                    } else if (param.trim().length() > 0) {
                        _param = " - <" + param + ">";
                    } else {
                        _param = param;
                    }
                    long zeit = rs.getLong("zeit");
                    int antwortid = rs.getInt("antwortid");
                    int aktion = rs.getInt("aktion");
                    int mitarbeiter = rs.getInt("mitarbeiterid");
                    String name = UTFCodec.decode(rs.getString("mitarbeitername"));
                    boolean operator = rs.getInt("oper") != 0;
                    LogEntry le = new LogEntry();
                    le.setAction(aktion);
                    le.setAnswerId(antwortid);
                    le.setQuestionId(questionId);
                    le.setOperatorId(mitarbeiter);
                    le.setOperatorName(name);
                    le.setOperator(operator);
                    le.setParameter(_param);
                    le.setTime(zeit);

                    list.add(le);
                }
            } finally {
                if (rs != null) {
                    rs.close();
                }
                if (st != null) {
                    st.close();
                }
            }
        } catch (SQLException ex) {
            throw ex;
        }
        Collections.sort(list);
        return list;
    }

    /**
     * Returns false without SQL when the project has no archive settings. It inserts when the
     * settings have no id or carry an archive id, using the archive id as primary key in that case
     * and a sequence id otherwise; all other settings update the row with their id. aktiv encodes
     * the mode: 1 file system, 2 internal, 0 neither, with file system taking precedence when both
     * are set.
     */
    public boolean storeArchiveSettings(Connection con, Project pro)
            throws SQLException {
        PreparedStatement ps = null;

        try {
            ProjectArchiveSetting pa = pro.getArchiveSettings();
            if (pa == null) {
                return false;
            }

            if (pa.getId() == 0 || pa.getArchiveId() > 0) {
                int tmpid = pa.getArchiveId() > 0 ? pa.getArchiveId() : ServerSequencer.GetId("projektarchiv");

                ps = con.prepareStatement("INSERT INTO projektarchiv (id, projektid, aktiv, minalter, lastrun, basepath, chrontime) VALUES (?, ?, ?, ?, ?, ?,?)");
                ps.setInt(1, tmpid);
                ps.setInt(2, pro.getId());
                Log.message("Store: " + (pa.isFileSystemActive() ? 1 : pa.isInternalActive() ? 2 : 0));
                ps.setInt(3, pa.isFileSystemActive() ? 1 : (pa.isInternalActive() ? 2 : 0));
                ps.setInt(4, pa.getMinAge());
                ps.setLong(5, pa.getLastRun());
                ps.setString(6, pa.getBasePath());
                ps.setInt(7, pa.getChronTimeMinutes());
                ps.executeUpdate();
            } else {
                ps = con.prepareStatement("UPDATE projektarchiv SET projektid = ?, aktiv = ?, minalter = ?, lastrun = ?, basepath = ?, chrontime=? WHERE id = ?");
                ps.setInt(1, pro.getId());
                Log.message("Update: " + (pa.isFileSystemActive() ? 1 : pa.isInternalActive() ? 2 : 0));
                ps.setInt(2, pa.isFileSystemActive() ? 1 : (pa.isInternalActive() ? 2 : 0));
                ps.setInt(3, pa.getMinAge());
                ps.setLong(4, pa.getLastRun());
                ps.setString(5, pa.getBasePath());
                ps.setInt(6, pa.getChronTimeMinutes());
                ps.setInt(7, pa.getId());
                ps.executeUpdate();
            }
        } catch (SQLException ex) {
            throw ex;
        } finally {
            if (ps != null) {
                ps.close();
            }
        }
        return true;
    }

    /**
     * Finds the project through the case's customer (vorgang to kunde.projektid) and returns it
     * through the cached load. Returns null when the case id has no match.
     */
    public Project loadForCase(Connection con, int id) throws SQLException {
        Project myProjekt = null;
        try {
            PreparedStatement loadProjekt = con.prepareStatement("SELECT projektid FROM kunde k  INNER JOIN vorgang v ON v.kundenid = k.id WHERE v.id = ?");
            loadProjekt.setInt(1, id);
            ResultSet rs = loadProjekt.executeQuery();
            if (rs.next()) {
                myProjekt = load(con, rs.getInt(1), true);
            }
            rs.close();
            loadProjekt.close();
        } catch (SQLException ex) {
            throw ex;
        }
        return myProjekt;
    }

    @SuppressWarnings("unused")
    private Vector getEmailListIDs(Connection con, Vector questionIDs)
            throws SQLException {
        return new Vector();
    }

    /**
     * Sets the project's Contex subcategories to the masters the Contex API reports as assigned to
     * the project id.
     */
    public void loadContex(Connection con, Project pro) throws SQLException {
        pro.setContexSubcats(API.getServerAPI().getContexAPI().getAssignedContexMasters(con, pro.getId()));
    }

    /**
     * Project-level view filters are the ones stored with subprojectid -1.
     */
    @Override
    public List<IViewFilter> getViewFilterList(Connection con, int proId) throws SQLException {
        return getViewFilterListAll(con, proId, -1);
    }

    /**
     * Returns the non-deleted view filters for exactly this project and subproject pair, each with
     * its definitions loaded by a separate query. Project id 0 returns an empty list without SQL.
     */
    @Override
    public List<IViewFilter> getViewFilterListAll(Connection con, int proID, int subprojectId) throws SQLException {
        List<IViewFilter> list = new ArrayList<>();
        if (proID == 0) {
            return list;
        }

        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = con.prepareStatement("SELECT id, projectid, subprojectid, name, fgroup FROM viewfilter WHERE "
                    + "projectid = ? and subprojectid = ? and geloeschtam = 0");

            ps.setInt(1, proID);
            ps.setInt(2, subprojectId);

            rs = ps.executeQuery();
            while (rs.next()) {
                IViewFilter vf = ViewFilterFactory.getViewFilter();
                vf.setId(rs.getInt("id"));
                vf.setProjectId(rs.getInt("projectid"));
                vf.setSubprojectId(rs.getInt("subprojectid"));
                vf.setName((UTFCodec.decode(rs.getString("name"))));
                vf.setGroup(UTFCodec.decode(rs.getString("fgroup")));
                list.add(vf);
            }

            // Filterverweise
            for (IViewFilter vf : list) {
                vf.setDefinitions(getDefinitions(con, vf.getId()));
            }

        } catch (SQLException e) {
            throw e;
        } finally {
            if (rs != null) {
                rs.close();
            }
            if (ps != null) {
                ps.close();
            }
        }
        return list;
    }

    /**
     * Returns the definition strings of the filter's non-deleted references in database order,
     * read without UTFCodec.decode.
     */
    @Override
    public List<String> getDefinitions(Connection con, int vfid)
            throws SQLException {
        List<String> definitions = new ArrayList<>();

        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            // Filterverweise
            ps = con.prepareStatement("SELECT * FROM viewfilterref WHERE vfid = ? and geloeschtam = 0");
            ps.setInt(1, vfid);
            rs = ps.executeQuery();

            while (rs.next()) {
                definitions.add(rs.getString("definition"));
            }
        } catch (SQLException e) {
            throw e;
        } finally {
            if (rs != null) {
                rs.close();
            }
            if (ps != null) {
                ps.close();
            }
        }
        return definitions;
    }

    /**
     * Soft-deletes the view filter and its references by stamping geloeschtam with the current
     * time, then hard-deletes its filterzustaendigkeit rows. Id 0 counts as nothing to delete and
     * returns true. The two stamps come from separate currentTimeMillis calls and may differ
     * slightly.
     */
    public boolean deleteViewFilter(Connection con, int id) throws SQLException {
        if (id == 0) {
            Log.message("deleteViewFilter id == 0");
            return true;
        }
        try {
            PreparedStatement ps = con.prepareStatement("update viewfilter set geloeschtam = ? WHERE id = ?");
            ps.setLong(1, System.currentTimeMillis());
            ps.setInt(2, id);
            ps.executeUpdate();
            ps.close();
            ps = con.prepareStatement("update viewfilterref set geloeschtam = ? WHERE vfid = ?");
            ps.setLong(1, System.currentTimeMillis());
            ps.setInt(2, id);
            ps.executeUpdate();
            ps.close();

            PreparedStatement deleteFilterZustaendigkeitProfil = con.prepareStatement("delete from filterzustaendigkeit where viewfilterid=?");
            deleteFilterZustaendigkeitProfil.setInt(1, id);
            deleteFilterZustaendigkeitProfil.executeUpdate();
            deleteFilterZustaendigkeitProfil.close();

        } catch (SQLException e) {
            Log.exception(e, true);
            throw e;
        }
        return true;
    }

    /**
     * Compares the project's current view filters with the stored project-level ones fetched
     * through the API, and writes the differences with subprojectid -1. The current list is passed
     * both as the list to compare against and as the list to store.
     */
    public boolean storeViewFilterList(Connection con, Project pro) throws SQLException {
        List<IViewFilter> aktListe = pro.getViewFilterList();
        List<IViewFilter> altListe = API.getServerAPI().getProjectAPI().getViewFilterList(con, pro.getId());
        return storeViewFilterListUpdate(con, aktListe, altListe, pro.getViewFilterList(), pro.getId(), -1);
    }

    /**
     * Soft-deletes stored filters that isIdInList does not find in aktListe. It then inserts each
     * filter in viefilterList with id 0 and updates the others. On update all old references are
     * soft-deleted and the definitions inserted again, so reference rows get new ids on every
     * store. Every row written gets proID and tproID.
     */
    @Override
    public boolean storeViewFilterListUpdate(Connection con,
            List<IViewFilter> aktListe, List<IViewFilter> altListe,
            List<IViewFilter> viefilterList, int proID, int tproID) throws SQLException {

        synchronized (SyncFactory.getSync().getSyncObject(
                "storeViewFilterListUpdate", new Object[]{con, aktListe, altListe, viefilterList, proID, tproID})) {

            int newId;
            PreparedStatement bs = null;

            try {
                for (int i = 0; i < altListe.size(); i++) {
                    if (!isIdInList((IInfo) altListe.get(i), (List) aktListe)) {
                        deleteViewFilter(con, altListe.get(i).getId());
                        Log.message("delete ViewFilter");
                    }
                }

                Iterator it = viefilterList.iterator();
                while (it.hasNext()) {
                    IViewFilter vf = (IViewFilter) it.next();
                    if (vf.getId() == 0) {
                        // The new id is written back into the filter object, so after the call the
                        // caller's list holds the stored ids.
                        newId = ServerSequencer.GetId("viewfilter");
                        bs = con.prepareStatement("INSERT INTO viewfilter(id, projectid, subprojectid, name, fgroup) "
                                + "VALUES (?, ?, ?, ?, ?)");
                        bs.setInt(1, newId);
                        bs.setInt(2, proID);
                        bs.setInt(3, tproID);
                        bs.setString(4, UTFCodec.encode(vf.getName()));
                        bs.setString(5, UTFCodec.encode(vf.getGroup()));
                        bs.executeUpdate();
                        bs.close();
                        vf.setId(newId);
                        for (String definition : vf.getDefinitions()) {
                            insertVieFilterReference(con, vf.getId(), definition);
                        }
                    } else {
                        bs = con.prepareStatement("update viewfilter set projectid = ?, subprojectid=?, name=?, fgroup=? "
                                + "where id = ?");
                        bs.setInt(1, proID);
                        bs.setInt(2, tproID);
                        bs.setString(3, UTFCodec.encode(vf.getName()));
                        bs.setString(4, UTFCodec.encode(vf.getGroup()));
                        bs.setInt(5, vf.getId());
                        bs.executeUpdate();
                        bs.close();

                        PreparedStatement ps = con.prepareStatement("update viewfilterref set geloeschtam = ? WHERE vfid = ?");
                        ps.setLong(1, System.currentTimeMillis());
                        ps.setInt(2, vf.getId());
                        ps.executeUpdate();
                        ps.close();

                        for (String definition : vf.getDefinitions()) {
                            insertVieFilterReference(con, vf.getId(), definition);
                        }
                    }
                }
            } catch (SQLException e) {
                Log.exception(e, true);
                throw e;
            } finally {
                if (bs != null) {
                    bs.close();
                }
            }
        }
        return true;
    }

    /**
     * Inserts one reference row with a new viewfilterref sequence id. The definition is stored as
     * given, which matches getDefinitions reading it without decoding.
     */
    public static boolean insertVieFilterReference(Connection con, int vfid, String definition)
            throws SQLException {
        int refnewId = ServerSequencer.GetId("viewfilterref");
        PreparedStatement bs = null;
        try {
            bs = con
                    .prepareStatement("INSERT INTO viewfilterref(id, vfid, definition ) "
                            + "VALUES (?, ?, ?)");
            bs.setInt(1, refnewId);
            bs.setInt(2, vfid);
            bs.setString(3, definition);
            bs.executeUpdate();
            bs.close();
        } catch (SQLException e) {
            Log.exception(e, true);
            throw e;
        } finally {
            if (bs != null) {
                bs.close();
            }
        }
        return true;
    }

    /**
     * Returns the projects the operator query yields for the id, each with view filters and
     * keyword tree from the bulk loaders; nothing is cached.
     */
    public List<Project> getProjectForOperator(Connection con, int operatorId)
            throws SQLException {
        List<Project> result = new ArrayList<>();
        try {
            PreparedStatement sucheProjektFuerMitarbeiter = con.prepareStatement(ssearchProjectForOperator.toString());
            sucheProjektFuerMitarbeiter.setInt(1, operatorId);
            ResultSet rs = sucheProjektFuerMitarbeiter.executeQuery();
            Project tempProjekt = null;
            int count = 0;
            Map<Integer, Project> pm = new LinkedHashMap<>();
            while (rs.next()) {
                count++;
                tempProjekt = createProject(con, rs);
                result.add(tempProjekt);
                pm.put(tempProjekt.getId(), tempProjekt);
            }
            rs.close();
            sucheProjektFuerMitarbeiter.close();
            getViewFilterListAll(con, pm);
            loadKeywordList(con, pm);
        } catch (SQLException ex) {
            throw ex;
        }
        return result;
    }

    /**
     * Cached by operator id: a cached list is returned as it is. Otherwise admins get every
     * project info and other users only the rows of the operator query, and the result is cached
     * under operatorId. The key does not include the admin flag, so admin and non-admin calls with
     * the same operator id share one entry.
     */
    public List<ProjectInfo> loadProjectInfo(Connection con, boolean admin,
            int operatorId, boolean usecache) throws SQLException {
        String unitName = UnitDirectory.getInstance().getUnitInfo().getMXUnitName();
        List<ProjectInfo> result = new ArrayList<>();
        if (usecache) {
            List<ProjectInfo> proInfoList = proInfoCache.getDataCache(unitName).getObjectCache().getIfPresent(
                    operatorId);
            if (proInfoList != null) {
                return proInfoList;
            }
        }
        if (admin) {
            PreparedStatement st = con.prepareStatement(sloadProjectInfoAdmin.toString());
            ResultSet rs = st.executeQuery();
            while (rs.next()) {
                ProjectInfo pi = createProjectInfo(rs);
                result.add(pi);
            }
            rs.close();
            st.close();
        } else {
            PreparedStatement st = con.prepareStatement(sloadProjectInfoOperator.toString());
            st.setInt(1, operatorId);
            ResultSet rs = st.executeQuery();
            while (rs.next()) {
                ProjectInfo pi = createProjectInfo(rs);
                result.add(pi);
            }
            rs.close();
            st.close();
        }
        proInfoCache.getDataCache(unitName).getObjectCache().put(operatorId, result);
        return result;
    }

    /**
     * All project infos as admin under operator key 0, using the cache.
     */
    @Override
    public List<ProjectInfo> loadProjectInfos(Connection con) throws SQLException {
        return loadProjectInfo(con, true, 0);
    }

    /**
     * With usecache false, the admin list is reloaded and the cache entry for key 0 is replaced.
     */
    @Override
    public List<ProjectInfo> loadProjectInfos(Connection con, boolean usecache) throws SQLException {
        return loadProjectInfo(con, true, 0, usecache);
    }

    /**
     * Uses the cache by default.
     */
    public List<ProjectInfo> loadProjectInfo(Connection con, boolean admin,
            int operatorId) throws SQLException {
        return loadProjectInfo(con, admin, operatorId, true);
    }

    /**
     * Returns the hourly counts for one day, or null for project id 0.
     */
    public ProjectDayRecord getDayStatistic(Connection con, int id, int year,
            int month, int day) throws SQLException {
        return id != 0 ? getDayInOut(con, id, year, month, day) : null;
    }

    /**
     * Splits the day into 24 windows from local midnight, each running from start to start +
     * 3,600,000 ms − 1, and stores incoming and outgoing counts by hour index. Example: hour 2
     * covers midnight + 7,200,000 to midnight + 10,799,999 ms. The windows have a fixed length, so
     * on a daylight-saving change day the last one ends an hour before or after the next midnight.
     */
    private ProjectDayRecord getDayInOut(Connection con, int id, int year,
            int month, int day) throws SQLException {
        String selectIncoming = sselectIncomingInTimeRange.toString();
        String selectOutgoing = sselectOutgoingInTimeRange.toString();
        final ProjectDayRecord result = new ProjectDayRecord(year, month, day);
        month--;  // GregorianCalendar beginnt bei 0
        GregorianCalendar cal = new GregorianCalendar();
        cal.set(year, month, day, 0, 0, 0);
        cal.set(Calendar.MILLISECOND, 0);
        try {
            PreparedStatement selectEingehendeProStunde = con
                    .prepareStatement(selectIncoming);
            selectEingehendeProStunde.setInt(1, id);

            for (int i = 0; i < 24; i++) {
                selectEingehendeProStunde.setLong(2, cal.getTimeInMillis() + i
                        * 3600000);
                selectEingehendeProStunde.setLong(3, cal.getTimeInMillis()
                        + (i + 1) * 3600000 - 1);
                ResultSet rsin = selectEingehendeProStunde.executeQuery();
                if (rsin.next()) {
                    int count = rsin.getInt("number_");
                    result.setIncoming(i, count);
                } else {
                    result.setIncoming(i, 0);
                }
                rsin.close();
            }
            selectEingehendeProStunde.close();
            PreparedStatement selectAusgehendeProStunde = con
                    .prepareStatement(selectOutgoing);
            selectAusgehendeProStunde.setInt(1, id);

            for (int i = 0; i < 24; i++) {
                selectAusgehendeProStunde.setLong(2, cal.getTimeInMillis() + i
                        * 3600000);
                selectAusgehendeProStunde.setLong(3, cal.getTimeInMillis()
                        + (i + 1) * 3600000 - 1);
                ResultSet rsout = selectAusgehendeProStunde.executeQuery();
                if (rsout.next()) {
                    int count = rsout.getInt("number_");
                    result.setOutgoing(i, count);
                } else {
                    result.setOutgoing(i, 0);
                }
                rsout.close();
            }
            selectAusgehendeProStunde.close();

        } catch (SQLException ex) {
            throw ex;
        }

        return result;
    }

    /**
     * Produces seven day records starting on the Monday of the given week, with Monday as the
     * first day of the week; each day spans 00:00:00.000 to 23:59:59.999. As in getMonthInOut,
     * incoming counts are gathered first, then outgoing counts are added to slot 0 of the same
     * records. Week numbering follows the default locale's minimal-days-in-first-week setting.
     */
    public List<ProjectDayRecord> getWeekStatistic(Connection con, int id,
            int year, int week) throws SQLException {
        String selectIncoming = sselectIncomingInTimeRange.toString();
        String selectOutgoing = sselectOutgoingInTimeRange.toString();
        Calendar cal = Calendar.getInstance();
        cal.setFirstDayOfWeek(Calendar.MONDAY);
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        cal.set(Calendar.WEEK_OF_YEAR, week);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        Calendar calEnd = Calendar.getInstance();
        calEnd.setFirstDayOfWeek(Calendar.MONDAY);
        calEnd.set(Calendar.YEAR, year);
        calEnd.set(Calendar.WEEK_OF_YEAR, week);
        calEnd.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        calEnd.set(Calendar.HOUR_OF_DAY, 23);
        calEnd.set(Calendar.MINUTE, 59);
        calEnd.set(Calendar.SECOND, 59);
        calEnd.set(Calendar.MILLISECOND, 999);

        ProjectDayRecord projectDayRecord = null;
        List<ProjectDayRecord> result = new ArrayList<>();
        try {
            PreparedStatement selectEingehendeProStunde = con
                    .prepareStatement(selectIncoming);
            selectEingehendeProStunde.setInt(1, id);

            for (int i = 0; i < 7; i++) {
                projectDayRecord = new ProjectDayRecord(year,
                        cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DATE));
                result.add(projectDayRecord);
                selectEingehendeProStunde.setLong(2, cal.getTimeInMillis());
                selectEingehendeProStunde.setLong(3, calEnd.getTimeInMillis());

                ResultSet rsin = selectEingehendeProStunde.executeQuery();
                if (rsin.next()) {
                    int count = rsin.getInt("number_");
                    projectDayRecord.setIncoming(0, count);
                } else {
                    projectDayRecord.setIncoming(0, 0);
                }
                rsin.close();
                cal.add(Calendar.DAY_OF_YEAR, 1);
                calEnd.add(Calendar.DAY_OF_YEAR, 1);
            }
            selectEingehendeProStunde.close();
            // Moves both calendars back to Monday so the outgoing pass uses the same seven
            // intervals.
            cal.add(Calendar.DAY_OF_YEAR, -7);
            calEnd.add(Calendar.DAY_OF_YEAR, -7);

            PreparedStatement selectAusgehendeProStunde = con
                    .prepareStatement(selectOutgoing);
            selectAusgehendeProStunde.setInt(1, id);

            for (int i = 0; i < 7; i++) {
                projectDayRecord = result.get(i);
                selectAusgehendeProStunde.setLong(2, cal.getTimeInMillis());
                selectAusgehendeProStunde.setLong(3, calEnd.getTimeInMillis());
                ResultSet rsout = selectAusgehendeProStunde.executeQuery();
                if (rsout.next()) {
                    int count = rsout.getInt("number_");
                    projectDayRecord.setOutgoing(0, count);
                } else {
                    projectDayRecord.setOutgoing(0, 0);
                }
                rsout.close();
                cal.add(Calendar.DAY_OF_YEAR, 1);
                calEnd.add(Calendar.DAY_OF_YEAR, 1);
            }
            selectAusgehendeProStunde.close();

        } catch (SQLException ex) {
            throw ex;
        }

        return result;
    }

    /**
     * Loader for the changedAt cache. It reads the project's changedat, or 0 when there is no row.
     * It captures the connection, so it can only run while that connection is open.
     */
    private Callable<Long> getChangedAtCall(final Connection con, final int id) {
        Callable<Long> changedAtCall = new Callable<Long>() {
            @Override
            public Long call() throws Exception {
                PreparedStatement stmt = con.prepareStatement("SELECT changedat FROM projekt WHERE id=" + id);
                ResultSet rs = stmt.executeQuery();
                long value = 0;
                if (rs.next()) {
                    value = rs.getLong("changedat");
                }
                DbUtils.closeQuietly(rs);
                DbUtils.closeQuietly(stmt);
                return value;
            }
        };
        return changedAtCall;
    }

    /**
     * Loader for the object cache; it delegates to the uncached load(con, id).
     */
    private Callable<Project> getLoadProjectCall(final Connection con, final int id) {
        return new Callable<Project>() {

            @Override
            public Project call() throws Exception {
                return load(con, id);
            }
        };
    }

    /**
     * Maps the id of every non-deleted project to its changedat stamp; the HashMap keeps no order.
     */
    @Override
    public Map<Integer, Long> getProjectChangeData(Connection con)
            throws SQLException {
        Map<Integer, Long> result = new HashMap<>();
        Statement st = con.createStatement();
        ResultSet resultSet = st.executeQuery("SELECT id, changedat FROM projekt WHERE geloeschtam =0");
        while (resultSet.next()) {
            int id = resultSet.getInt("id");
            long timestamp = resultSet.getLong("changedat");
            result.put(id, timestamp);
        }
        resultSet.close();
        st.close();
        return result;
    }

    /**
     * Replaces the project's alarm settings by deleting its row and inserting a new one.
     * DbUtils.close in the finally block closes the insert statement; the delete statement is
     * closed explicitly before it.
     */
    public boolean storeAlarmSettings(Connection con, AlarmSettings settings)
            throws SQLException {
        PreparedStatement ps = null;
        try {
            int projectId = settings.getProjectId();
            ps = con.prepareStatement(sdeleteAlarmData.toString());
            ps.setInt(1, projectId);
            ps.executeUpdate();
            ps.close();
            ps = con.prepareStatement(sinsertAlarmData.toString());
            ps.setInt(1, projectId);
            ps.setBoolean(2, settings.isDefault());
            ps.setBoolean(3, settings.isExtra());
            String address = settings.getAddresses();
            // Oracle stores an empty string as NULL, so an empty address list is written as a
            // single space there.
            address = MXProperties.isOracle() && address.isEmpty() ? " " : address;
            ps.setString(4, address);
            ps.executeUpdate();
        } finally {
            DbUtils.close(ps);
        }

        return true;
    }

    /**
     * Returns AlarmSettings as constructed when no row exists. Addresses are trimmed, which turns
     * the single space written for Oracle back into an empty string; NULL also becomes empty.
     */
    @Override
    public AlarmSettings loadAlarmSettings(Connection con, int projectId) throws SQLException {
        PreparedStatement ps = null;
        ResultSet rs = null;
        AlarmSettings alarmSettings = new AlarmSettings();
        try {
            ps = con.prepareStatement(sloadAlarmData.toString());
            ps.setInt(1, projectId);
            rs = ps.executeQuery();
            if (rs.next()) {
                alarmSettings.setDefault(rs.getBoolean("param_default"));
                alarmSettings.setExtra(rs.getBoolean("param_extra"));
                String adresses = rs.getString("emailaddresses");
                alarmSettings.setAddresses(adresses == null ? "" : adresses.trim());
            }
        } finally {
            DbUtils.close(rs);
            DbUtils.close(ps);
        }

        return alarmSettings;
    }

    /**
     * Writes the project's password; an empty string is stored as SQL NULL, and a null password
     * throws NullPointerException at isEmpty.
     */
    public void storePassword(Connection con, int projectId, String password)
            throws SQLException {
        PreparedStatement ps = null;
        try {
            ps = con.prepareStatement(sstorePassword.toString());
            ps.setString(1, password.isEmpty() ? null : password);
            ps.setInt(2, projectId);
            ps.executeUpdate();
        } finally {
            DbUtils.close(ps);
        }
    }

    /**
     * Selects questions with orgin = 0 in the configured subprojects and date range whose case is
     * non-standard, and groups them by case id into DeleteProcessData objects. Each object then
     * receives its email lists, campaigns, derived questions and their emails, answers and answer
     * emails, plus attachment and metainformation ids split into question and answer sides, each
     * found by its own query. Nothing is deleted here.
     */
    private List<de.zalronix.mediatrix.data.DeleteProcessData> getToDeleteEmails(Connection con,
            DeleteProcessConfigData configData)
            throws SQLException {
        PreparedStatement st = null;
        ResultSet rs = null;
        HashMap<Integer, de.zalronix.mediatrix.data.DeleteProcessData> deleteProcessMap = new HashMap<>();
        try {
            st = con.prepareStatement("SELECT frage.id AS questionid, frage.vorgangid AS caseid, frage.emailid AS emailid FROM frage, email,vorgang WHERE"
                    + SqlInBuilder.makeSQLInFromList("frage.teilprojektid", TransformList.numbersToStrings(configData.getSubprojectIds()), true)
                    + "AND frage.emailid = email.id "
                    + "AND frage.vorgangid >= 0 "
                    + "AND ((email.emaildate > "
                    + configData.getFromDate()
                    + " "
                    + "AND email.emaildate < "
                    + configData.getToDate()
                    + " ) OR emaildate = 0)"
                    + (configData.isLogical() ? " AND frage.geloeschtam > 0 " : "")
                    + "AND frage.orgin = 0 "
                    + "AND frage.vorgangid=vorgang.id "
                    + "AND vorgang.standardvorgang=0 ");
            rs = st.executeQuery();

            de.zalronix.mediatrix.data.DeleteProcessData delData = null;
            while (rs.next()) {
                int rsQuestionId = rs.getInt("questionid");
                int rsCaseId = rs.getInt("caseid");
                int rsEmailId = rs.getInt("emailid");

                // Grouping by case id puts every question of a case into the same
                // DeleteProcessData.
                delData = deleteProcessMap.get(rsCaseId);
                if (delData == null) {
                    delData = new de.zalronix.mediatrix.data.DeleteProcessData();
                    deleteProcessMap.put(rsCaseId, delData);
                }
                delData.getCaseIds().add(rsCaseId);
                delData.getQuestionEmailIds().add(rsEmailId);
                delData.getQuestionIds().add(rsQuestionId);
            }
        } finally {
            DbUtils.closeQuietly(rs);
            DbUtils.closeQuietly(st);
        }

        ArrayList<de.zalronix.mediatrix.data.DeleteProcessData> deleteDataList = new ArrayList<>(deleteProcessMap.values());
        for (de.zalronix.mediatrix.data.DeleteProcessData delData : deleteDataList) {

            // find all email lists, which are connected to the questions we found
            String statementText = "SELECT id FROM emailliste WHERE"
                    + SqlInBuilder.makeSQLInFromList("frageid", delData.getQuestionIds(), true);
            List<Integer> emaillisteIDs = selectIDsAnythingWithIds(con, statementText, null);
            delData.getEmailListIds().addAll(emaillisteIDs);

            // find all campaigns, which are connected to the email lists, which
            // are connected to the questions we found
            statementText = "SELECT id FROM kampagnenart WHERE"
                    + SqlInBuilder.makeSQLInFromList("emailliste_id", emaillisteIDs, true);
            List<Integer> kampagnenartIDs = selectIDsAnythingWithIds(con, statementText, null);
            delData.getCampaignIds().addAll(kampagnenartIDs);

            // find all questions which originate from the questions we found
            statementText = "SELECT id FROM frage WHERE"
                    + SqlInBuilder.makeSQLInFromList("orgin", delData.getQuestionIds(), true);
            List<Integer> secondFrage = selectIDsAnythingWithIds(con, statementText, null);
            delData.getQuestionIds().addAll(secondFrage);

            // find the emails of those questions
            statementText = "SELECT emailid FROM frage WHERE"
                    + SqlInBuilder.makeSQLInFromList("id", secondFrage, true);
            List<Integer> secondFrageEmails = selectIDsAnythingWithIds(con, statementText, null);
            delData.getQuestionEmailIds().addAll(secondFrageEmails);

            // find the answers from the questions to be deleted
            statementText = "SELECT id FROM antwort WHERE"
                    + SqlInBuilder.makeSQLInFromList("frageid", delData.getQuestionIds(), true);
            List<Integer> answerIDs = selectIDsAnythingWithIds(con, statementText, null);
            delData.getAnswerIds().addAll(answerIDs);

            // find the emails connected to one of the answers to be deleted
            statementText = "SELECT emailid FROM antwort WHERE"
                    + SqlInBuilder.makeSQLInFromList("id", answerIDs, true);
            List<Integer> answerEmailIds = selectIDsAnythingWithIds(con,
                    statementText, null);
            delData.getAnswerEmailIds().addAll(answerEmailIds);

            // now find the ID of all attachments, that shall be deleted
            statementText = "SELECT id FROM attachment WHERE"
                    + SqlInBuilder.makeSQLInFromList("emailid", delData.getQuestionEmailIds(), true);
            List<Integer> questionAttachmentIDs = selectIDsAnythingWithIds(con, statementText, null);
            delData.getQuestionAttachmentIds().addAll(questionAttachmentIDs);

            statementText = "SELECT id FROM attachment WHERE"
                    + SqlInBuilder.makeSQLInFromList("emailid", delData.getAnswerEmailIds(), true);
            List<Integer> answerAttachmentIDs = selectIDsAnythingWithIds(con, statementText, null);
            delData.getAnswerAttachmentIds().addAll(answerAttachmentIDs);

            // now find the ID of all metainformation, the deletion of which we
            // are interested in
            statementText = "SELECT id FROM metainformation WHERE"
                    + SqlInBuilder.makeSQLInFromList("emailid", delData.getQuestionEmailIds(), true);
            List<Integer> questionMetaInformationIDs = selectIDsAnythingWithIds(con,statementText, null);
            delData.getQuestionMetainformationIds().addAll(questionMetaInformationIDs);

            statementText = "SELECT id FROM metainformation WHERE"
                    + SqlInBuilder.makeSQLInFromList("emailid", delData.getAnswerEmailIds(), true);
            List<Integer> answerMetaInformationIDs = selectIDsAnythingWithIds(con,statementText, null);
            delData.getAnswerMetainformationIds().addAll(answerMetaInformationIDs);
        }

        return deleteDataList;
    }

    /**
     * Applies the customer selection of beginDeleteProsesKunde (no non-standard case, no questions
     * on the standard case) and wraps each remaining customer id in its own DeleteProcessData.
     * Nothing is deleted here.
     */
    private List<de.zalronix.mediatrix.data.DeleteProcessData> getToDeleteCustomers(Connection con, DeleteProcessConfigData configData)
            throws SQLException {

        // The IN clause is built once and reused in all three queries, so each one works on the
        // same set of projects.
        String sqlIn = SqlInBuilder.makeSQLInFromList("kunde.projektid", configData.getProjectIds(), true);
        String statementText = "SELECT kunde.id FROM kunde WHERE" + sqlIn;
        List<Integer> customerIds = selectIDsAnythingWithIds(con, statementText, null);

        // remove all customers belonging to a non-standard case
        statementText = "SELECT DISTINCT kunde.id FROM kunde, vorgang WHERE" + sqlIn
                + "AND kunde.id = vorgang.kundenid "
                + "AND vorgang.standardvorgang = 0";
        customerIds.removeAll(selectIDsAnythingWithIds(con, statementText, null));

        // remove all customers whose standard case has questions
        statementText = "SELECT DISTINCT kunde.id FROM kunde, vorgang, frage WHERE" + sqlIn
                + "AND kunde.id = vorgang.kundenid "
                + "AND vorgang.standardvorgang = 1 "
                + "AND vorgang.id = frage.vorgangid ";
        customerIds.removeAll(selectIDsAnythingWithIds(con, statementText, null));

        List<de.zalronix.mediatrix.data.DeleteProcessData> delDataList = new ArrayList<>();
        de.zalronix.mediatrix.data.DeleteProcessData delData = null;
        for (Integer id : customerIds) {
            delData = new de.zalronix.mediatrix.data.DeleteProcessData();
            delData.setCustomerId(id);
            delDataList.add(delData);
        }
        return delDataList;
    }

    /**
     * Chooses the customer or the email selection by the config's delete-customer flag; neither
     * path deletes anything.
     */
    public List<de.zalronix.mediatrix.data.DeleteProcessData> getToDeleteObjects(Connection con,
            DeleteProcessConfigData configData) throws SQLException {
        if (configData.isDeleteCustomer()) {
            return getToDeleteCustomers(con, configData);
        } else {
            return getToDeleteEmails(con, configData);
        }

    }

    /**
     * Returns one Account per distinct account name in the given projects, with only the name set;
     * all other fields keep the values a new Account starts with.
     */
    public List<Account> getAllAccounts(Connection con, Set<Integer> proIds) throws SQLException {
        Account acc = null;
        List<Account> accountList = new ArrayList<>();
        PreparedStatement stmt = con.prepareStatement("SELECT DISTINCT kontoname FROM konto WHERE"
                + SqlInBuilder.makeSQLInFromList("projekt", proIds, true));
        ResultSet rs = stmt.executeQuery();
        while (rs.next()) {
            acc = new Account();
            String accName = rs.getString("kontoname");
            acc.setAccountName(accName);
            accountList.add(acc);
        }
        rs.close();
        stmt.close();
        return accountList;
    }

    /**
     * Returns true when the configured query yields no row and false when it yields at least one;
     * the contents of the row are never read.
     */
    public boolean isAllHTMLeMailSendAllowed(Connection con) throws SQLException{
        PreparedStatement ps = con.prepareStatement(sisAllHTMLeMailSendAllowed.toString());
        ResultSet rs = null;
        try {
            rs = ps.executeQuery();
            if (!rs.next()) {
                return true;
            } else {
                return false;
            }
        } finally {
            DbUtils.closeQuietly(rs);
            DbUtils.closeQuietly(ps);
        }
    }

}
