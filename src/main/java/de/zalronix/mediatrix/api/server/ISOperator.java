/*
 * Declares operator and profile data access on a caller-supplied Connection: loading profiles by
 * id or name and operators by login name; listing all operators, admins, project admins, operators
 * responsible in a project, short entries holding a permission, and online operator ids; and
 * filling or storing permissions, responsibilities, languages and document types. Many methods are
 * overloaded for Operator and Profile. Every method declares SQLException.
 */
package de.zalronix.mediatrix.api.server;

import de.zalronix.mediatrix.data.Operator;
import de.zalronix.mediatrix.data.OperatorShort;
import de.zalronix.mediatrix.data.Permission;
import de.zalronix.mediatrix.data.Profile;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Set;

/** Server API of ServerOperator, as its callers use it. */
public interface ISOperator {

    /**
     * Takes a Profile rather than an Operator.
     */
    boolean delete(Connection con, Profile profile) throws SQLException;

    List<Operator> getAdmin(Connection con) throws SQLException;

    List<Operator> getAllOperators(Connection con) throws SQLException;

    List<Operator> getAllOperatorsResponsibleInProject(Connection con, int projectId) throws SQLException;

    List<OperatorShort> getOperatorShortWithPermission(Connection con, Permission permission) throws SQLException;

    List<Operator> getProjectAdmin(Connection con, int projectId) throws SQLException;

    Profile load(Connection con, int id) throws SQLException;

    Profile load(Connection con, String name) throws SQLException;

    Operator loadByLoginName(Connection con, String loginName) throws SQLException;

    /**
     * Void loaders such as loadDocTypes, loadLanguages and loadPermissions return nothing, so
     * their results can only appear in the object passed in or in the database.
     */
    void loadDocTypes(Connection con, Profile profile) throws SQLException;

    boolean loadFilterResponsibilities(Connection con, Operator myMitarbeiter) throws SQLException;

    boolean loadFilterResponsibilities(Connection con, Profile profile) throws SQLException;

    void loadLanguages(Connection con, Profile profile) throws SQLException;

    /**
     * Returns a Set, so each online operator id appears at most once.
     */
    Set<Integer> loadOnlineOperators(Connection con) throws SQLException;

    void loadPermissions(Connection con, Operator operator) throws SQLException;

    void loadPermissions(Connection con, Profile profile) throws SQLException;

    void loadPermissionsShort(Connection con, Operator operator) throws SQLException;

    /**
     * The responsibility loaders report success as a boolean, while the permission loaders return
     * void.
     */
    boolean loadResponsibilities(Connection con, Operator operator) throws SQLException;

    boolean loadResponsibilities(Connection con, Profile profile) throws SQLException;

    boolean loadResponsibilitiesPercent(Connection con, Operator operator) throws SQLException;

    boolean loadResponsibilitiesPercent(Connection con, Profile profile) throws SQLException;

    /**
     * Returns only a list of integer ids, not whole objects.
     */
    List<Integer> loadResponsibilitiesShort(Connection con, Profile prof) throws SQLException;

    boolean store(Connection con, Operator operator) throws SQLException;

    boolean storePermission(Connection con, Operator myOperator) throws SQLException;

    /**
     * Returns void, unlike the boolean store and storePermission methods next to it.
     */
    void storeProfileIDs(Connection con, Operator myOperator) throws SQLException;

    boolean storeResponsibilities(Connection con, Operator operator) throws SQLException;

    boolean storeResponsibilities(Connection con, Profile profile) throws SQLException;
}
