/*
 * Declares profile administration over a caller-supplied Connection: finding and loading Profile
 * objects; managing responsibilities, permissions, languages, document types, and keyword lists
 * and actions; and mapping profiles to operator ids. Every method declares SQLException. Several
 * pairs share a void signature that takes only a Profile, such as getPermissions and
 * loadPermissions, getLanguages and loadLanguages, and getDocTypes and loadDocTypes.
 */
package de.zalronix.mediatrix.api.server;

import de.zalronix.mediatrix.data.KeywordAction;
import de.zalronix.mediatrix.data.KeywordList;
import de.zalronix.mediatrix.data.OperatorShort;
import de.zalronix.mediatrix.data.Profile;
import de.zalronix.mediatrix.data.Subproject;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

/** Server API of ServerProfile, as its callers use it. */
public interface ISProfile {

    /**
     * Takes the subproject as a String. The overload further down adds a loadDetail flag.
     */
    List<Profile> findProfile(Connection con, String name, String subproject) throws SQLException;

    Profile load(Connection con, int id) throws SQLException;

    Profile load(Connection con, String name) throws SQLException;

    boolean loadFilterResponsibilities(Connection con, Profile profile) throws SQLException;

    boolean loadResponsibilities(Connection con, Profile profile) throws SQLException;

    boolean loadResponsibilitiesPercent(Connection con, Profile profile) throws SQLException;

    /**
     * Takes the Profile and an int loc and reports the outcome as a boolean.
     */
    boolean deleteSubproject(Connection con, Profile profile, int loc) throws SQLException;

    boolean addResponsibility(Connection con, Profile profile, Subproject subproject) throws SQLException;

    /**
     * The schlagworte boolean is passed positionally with the Profile.
     */
    boolean store(Connection con, Profile profile, boolean schlagworte) throws SQLException;

    List<OperatorShort> getOperator(Connection con, Profile profile) throws SQLException;

    /**
     * Takes a list of operator ids and returns one KeywordList entry per result, not per operator
     * as far as the signature shows.
     */
    List<KeywordList> getAllKeywords(Connection con, List<Integer> operatorIds) throws SQLException;

    List<KeywordAction> getAllKeywordActions(Connection con, List<Integer> operatorIds) throws SQLException;

    /**
     * The parameter is named operator but typed Profile, and the keywords boolean is positional.
     * The same holds for storeAllKeywordActions.
     */
    boolean storeAllKeywords(Connection con, Profile operator, boolean keywords) throws SQLException;

    boolean storeAllKeywordActions(Connection con, Profile operator, boolean keywords) throws SQLException;

    boolean storePermissions(Connection con, Profile profile) throws SQLException;

    /**
     * Works from a bare int profile id, unlike storePermissions, which takes the whole Profile.
     */
    void deletePermissions(Connection con, int profileId) throws SQLException;

    boolean storeResponsibilities(Connection con, Profile profile) throws SQLException;

    void getPermissions(Connection con, Profile profile) throws SQLException;

    void loadPermissions(Connection con, Profile profile) throws SQLException;

    List<Integer> loadResponsibilitiesShort(Connection con, Profile prof) throws SQLException;

    List<Profile> findProfile(Connection con, String name, String subproject, boolean loadDetail) throws SQLException;

    /**
     * Keyed by an operator id rather than a Profile.
     */
    boolean deleteFromResponsibilityOperator(Connection con, int operatorId) throws SQLException;

    void storeLanguages(Connection con, Profile profile) throws SQLException;

    void storeDocTypes(Connection con, Profile profile) throws SQLException;

    /**
     * Stores outbound document types separately from storeDocTypes, with the same parameter list.
     */
    void storeOutboundDocTypes(Connection con, Profile profile) throws SQLException;

    void getLanguages(Connection con, Profile profile) throws SQLException;

    void loadLanguages(Connection con, Profile profile) throws SQLException;

    void getDocTypes(Connection con, Profile profile) throws SQLException;

    void loadDocTypes(Connection con, Profile profile) throws SQLException;

    void loadKeywordsActions(Connection con, Profile profile) throws SQLException;

    /**
     * Takes a list of profile ids and returns a list of operator ids.
     */
    List<Integer> getOperatorIds(Connection con, List<Integer> profilIds) throws SQLException;
}
