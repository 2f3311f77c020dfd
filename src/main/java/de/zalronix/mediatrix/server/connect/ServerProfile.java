/*
 * Reads and writes profile records (rows of the mitarbeiter table) and their child tables:
 * permissions, subproject responsibilities with percentages, view-filter responsibilities, keyword
 * actions, languages and inbound and outbound document types. The constructor loads the main SQL
 * texts from the class's properties, while the child-table statements are written inline.
 * load(int) runs the pre-load hook, reads the row, fills the child data and then runs the
 * post-load hook. store writes the row under a SyncFactory monitor and then syncs keyword actions
 * between its pre and post hooks. Most child tables are replaced by delete-then-insert, but
 * keyword actions are soft-deleted by stamping geloeschtam. Every method works on the caller's
 * Connection and none of them commits or closes it.
 */
package de.zalronix.mediatrix.server.connect;

import de.zalronix.base.MXProperties;
import de.zalronix.base.MXString;
import de.zalronix.base.tools.connect.ServerSequencer;
import de.zalronix.base.tools.encoder.UTFCodec;
import de.zalronix.check.SyncFactory;
import de.zalronix.mediatrix.api.API;
import de.zalronix.mediatrix.api.interfaces.IViewFilter;
import de.zalronix.mediatrix.api.server.ISProfile;
import de.zalronix.mediatrix.data.Email;
import de.zalronix.mediatrix.data.Keyword;
import de.zalronix.mediatrix.data.KeywordAction;
import de.zalronix.mediatrix.data.KeywordList;
import de.zalronix.mediatrix.data.Language;
import de.zalronix.mediatrix.data.OperatorShort;
import de.zalronix.mediatrix.data.Permission;
import de.zalronix.mediatrix.data.Profile;
import de.zalronix.mediatrix.data.ResponsibilityPercent;
import de.zalronix.mediatrix.data.Subproject;
import de.zalronix.mediatrix.modules.tools.logger.Log;
import de.zalronix.mediatrix.server.util.ServerObjectsControlRules;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;

/**
 * Unqualified helpers such as createProfile, createSubproject, createViewFilter,
 * createResponsibilityPercent, loadWorkTime, setWildCards and selectIDsAnythingWithIds are not
 * declared here, so they come through ServerCommon.
 */
public class ServerProfile extends ServerCommon implements ISProfile {

    /**
     * Largest number of operator ids put into one IN list by getAllKeywordActions. For example,
     * 600 ids give three queries over index ranges 0–249, 250–499 and 500–599.
     */
    protected static final int SLICE_SIZE = 250;

    /**
     * SQL texts filled once by the public constructor. Each call turns the text into a String with
     * toString just before preparing it.
     */
    protected MXString sdeleteFromResponsibility;
    protected MXString sloadProfile;
    protected MXString sselectPermission;
    protected MXString sselectResponsibility;
    protected MXString sinsertProfile;
    protected MXString supdateProfile;
    protected MXString sselectResponsibilityPercent;
    protected MXString sdeletePermission;
    protected MXString sinsertPermission;
    protected MXString sdeleteResponsibilityProfile;
    protected MXString sinsertResponsibility;
    protected MXString sdeleteResponsibility;
    protected MXString sdeleteFilterResponsibilityProfile;
    protected MXString sinsertFilterResponsibility;
    protected MXString sloadByName;
    protected MXString sselectFilterResponsibility;
    protected MXString sselectResponsibilityAsInt;

    public ServerProfile() {
        // The lookup is keyed by ServerProfile.class and not getClass(), so a subclass still reads
        // this class's properties. The property keys deliberately differ from the field names, so
        // the pairs below must stay matched when either side is renamed.
        MXProperties p = MXProperties.loadForClass(ServerProfile.class);
        sdeleteFromResponsibility = p.get("deleteFromZustaendigkeit");
        sloadProfile = p.get("loadProfil");
        sselectPermission = p.get("selectRecht");
        sselectResponsibility = p.get("selectZustaendigkeit");
        sselectFilterResponsibility = p.get("selectFilterZustaendigkeit");
        sselectResponsibilityAsInt = p.get("selectZustaendigkeitAsInt");
        sinsertProfile = p.get("insertProfil");
        supdateProfile = p.get("updateProfil");
        sdeletePermission = p.get("deleteRecht");
        sinsertPermission = p.get("insertRecht");
        sselectResponsibilityPercent = p.get("selectZustaendigkeitProzent");
        sdeleteResponsibilityProfile = p.get("deleteZustaendigkeitProfil");
        sinsertResponsibility = p.get("insertZustaendigkeit");
        sdeleteResponsibility = p.get("deleteZustaendigkeit");
        sdeleteFilterResponsibilityProfile = p.get(
                "deleteFilterZustaendigkeitProfil");
        sinsertFilterResponsibility = p.get("insertFilterZustaendigkeit");
        sloadByName = p.get("loadByName");
    }

    @Override
    public boolean deleteSubproject(Connection con, Profile profile, int loc) throws SQLException {
        // Returns false without any database access when the profile has no responsibilities list
        // or loc is 0. Otherwise the profile id and loc are bound to the statement's two
        // parameters. Only the database row is removed; the in-memory responsibilities list is
        // left unchanged.
        if (profile.getResponsibilities() == null || loc == 0) {
            return false;
        }
        try {
            PreparedStatement deleteZustaendigkeit =
                                    con.prepareStatement(sdeleteResponsibility.
                    toString());
            deleteZustaendigkeit.setInt(1, profile.getId());
            deleteZustaendigkeit.setInt(2, loc);
            deleteZustaendigkeit.executeUpdate();
            deleteZustaendigkeit.close();
            return true;
        } catch (SQLException ex) {
            // SQLExceptions are rethrown so the caller can react to database failure. Any other
            // exception is logged and the method answers false. The same split is used by most
            // methods below.
            throw ex;
        } catch (Exception ex) {
            Log.exception(ex, true);
        }
        return false;
    }

    @Override
    public boolean addResponsibility(Connection con, Profile profile, Subproject subproject) throws SQLException {
        // Changes only the in-memory profile and always answers true. Nothing reaches the database
        // until storeResponsibilities runs.
        profile.addResponsibility(subproject);
        return true;
    }

    @Override
    public boolean store(Connection con, Profile profile,
            boolean schlagworte) throws SQLException {
        // The whole store (pre hook, row write, keyword actions, post hook) runs while holding the
        // monitor that SyncFactory returns for the key "store" with this connection and profile.
        // Callers that receive the same monitor therefore run one at a time.
        synchronized (SyncFactory.getSync().getSyncObject("store",
                                new Object[]{con, profile})) {
            try {
                ServerObjectsControlRules.preProfilStore(con, profile);
                // Id 0 marks a profile not yet in the database. The new sequencer id is set on the
                // profile before the insert runs.
                if (profile.getId() == 0) {
                    int newId = ServerSequencer.GetId("mitarbeiter");
                    profile.setId(newId);
                    PreparedStatement insertProfil =
                                              con.prepareStatement(
                            sinsertProfile.toString()); // Von MXProperties
                    insertProfil.setInt(1, profile.getId());
                    // The name is stored UTF-encoded. load(Connection, String) encodes its
                    // argument the same way, so lookups by name compare encoded forms.
                    insertProfil.setString(2, UTFCodec.encode(profile.getName()));
                    insertProfil.setInt(3, profile.getPermissionProfileId());
                    insertProfil.setInt(4, profile.getLockedBy());
                    insertProfil.setLong(5, profile.getLockedAt());
                    insertProfil.setLong(6, profile.getDeletedAt());
                    insertProfil.setInt(7, profile.getSecurityLevel());
                    insertProfil.setInt(8, profile.getSecurityProjectId());
                    insertProfil.setBoolean(9, profile.isInvisibleInReports());
                    insertProfil.executeUpdate();
                    insertProfil.close();
                } else {
                    // The update binds the lock fields first and the id last, unlike the insert.
                    // It never writes deletedAt, so a stored deletion time survives later updates.
                    PreparedStatement updateProfil =
                                              con.prepareStatement(
                            supdateProfile.toString()); // Von MXProperties
                    updateProfil.setInt(1, profile.getLockedBy());
                    updateProfil.setLong(2, profile.getLockedAt());
                    updateProfil.setString(3, UTFCodec.encode(profile.
                            getName()));
                    updateProfil.setInt(4, profile.getPermissionProfileId());
                    updateProfil.setInt(5, profile.getSecurityLevel());
                    updateProfil.setInt(6, profile.getSecurityProjectId());
                    updateProfil.setBoolean(7, profile.isInvisibleInReports());
                    updateProfil.setInt(8, profile.getId());
                    updateProfil.executeUpdate();
                    updateProfil.close();
                }
                // This runs on every store. Passing schlagworte = false soft-deletes every keyword
                // action of the profile rather than leaving them as they are.
                storeAllKeywordActions(con, profile, schlagworte);
                // Reached only when everything above succeeded. After a logged non-SQL exception
                // the post hook is skipped and the method returns false.
                ServerObjectsControlRules.postProfilStore(con, profile);
                return true;
            } catch (SQLException ex) {
                throw ex;
            } catch (Exception ex) {
                Log.exception(ex, true);
            }
        }
        return false;
    }

    @Override
    public List<OperatorShort> getOperator(Connection con, Profile profile)
            throws
            SQLException {
        // Joins mitarbeiter_profil to mitarbeiter and keeps the rows whose profilid equals this
        // profile's id. Each result carries only the operator's id and name, in whatever order the
        // database returns them.
        int profilId = profile.getId();
        List<OperatorShort> result = new ArrayList<OperatorShort>();

        PreparedStatement stmt = con.prepareStatement(
                "SELECT mitarbeiter_profil.mitarbeiterid, mitarbeiter_profil.profilid, mitarbeiter.name, mitarbeiter.id "
                + "FROM mitarbeiter_profil INNER JOIN mitarbeiter ON mitarbeiter_profil.mitarbeiterid=mitarbeiter.id "
                + "AND mitarbeiter_profil.profilid=?");
        stmt.setInt(1, profilId);
        ResultSet rs = stmt.executeQuery();
        while (rs.next()) {
            OperatorShort maSh = new OperatorShort();
            maSh.setId(rs.getInt("mitarbeiter.id"));
            maSh.setName(rs.getString("mitarbeiter.name"));
            result.add(maSh);
        }
        rs.close();
        stmt.close();
        return result;
    }

    @Deprecated
    @Override
    public List<KeywordList> getAllKeywords(Connection con, List<Integer> operatorIds)
            throws SQLException {
        // Copies each KeywordAction into a list typed by KeywordList. This compiles only because
        // KeywordAction is a KeywordList.
        List<KeywordList> result = new ArrayList<KeywordList>();
        List<KeywordAction> list = this.getAllKeywordActions(con, operatorIds);

        for (KeywordAction action : list) {
            result.add(action);
        }
        return result;
    }

    @Override
    public List<KeywordAction> getAllKeywordActions(Connection con,
            List<Integer> operatorIds) throws SQLException {

        List<KeywordAction> result = new ArrayList<KeywordAction>();
        // Splits the ids into SLICE_SIZE chunks so that no single IN list grows past that bound.
        // An empty id list runs no query and returns an empty list.
        int operatorIdsSize = operatorIds.size();
        for (int c = 0; c < operatorIdsSize; c += SLICE_SIZE) {
            int upperBound = Math.min(c + SLICE_SIZE, operatorIdsSize);
            // subList is a view backed by the caller's list, so that list must not be structurally
            // changed while this loop runs.
            List<Integer> subList = operatorIds.subList(c, upperBound);
            if (upperBound > c) {
                List<KeywordAction> list = this.getAllKeywordActionsSliced(con,
                        subList);
                result.addAll(list);
            }
        }
        return result;
    }

    public List<KeywordAction> getAllKeywordActionsSliced(Connection con,
            List<Integer> operatorIds) throws SQLException {
        List<KeywordAction> result = new ArrayList<KeywordAction>();
        Statement ps = null;
        ResultSet rs = null;
        try {
            ps = con.createStatement();
            // The ids are turned into strings and placed straight into the SQL text through
            // SqlInBuilder. The query keeps only rows whose geloeschtam is 0, that is, rows not
            // soft-deleted.
            rs =
            ps.executeQuery(
                    "SELECT * "
                    + "FROM mitarbeiter_schlagworte "
                    + "WHERE"
                    + SqlInBuilder.makeSQLInFromList("mitid",
                    TransformList.numbersToStrings(operatorIds), true)
                    + "and geloeschtam = 0");
            while (rs.next()) {
                KeywordAction list = new KeywordAction();
                list.setId(rs.getInt("id"));
                list.setProjectId(rs.getInt("projektid"));
                // Each row triggers three more lookups on the same connection (project name,
                // subproject name, keyword), so the cost grows with the row count. The batch
                // loader loadKeywordActions instead gets the names through joins.
                list.setProjectName(API.getServerAPI().getProjectAPI().
                        getProjectName(con, rs.getInt("projektid")));
                list.setSubprojectId(rs.getInt("teilprojektid"));
                list.setSubprojectName(API.getServerAPI().getSubprojectAPI().
                        getSubprojectName(con, rs.getInt("teilprojektid")));
                list.setKeywordId(rs.getInt("schlagwortid"));
                Keyword sw = API.getServerAPI().getKeywordAPI().loadKeyword(
                        con, rs.getInt("schlagwortid"));
                // When loadKeyword finds nothing, the keyword name is left unset rather than
                // failing the row.
                if (sw != null) {
                    list.setKeywordName(sw.toString());
                }
                list.setAction(rs.getInt("aktion"));
                result.add(list);
            }
            rs.close();
            ps.close();
        } finally {
            // Covers the exception path. On the normal path both objects were already closed
            // above, and closing a closed ResultSet or Statement has no effect under JDBC.
            if (rs != null) {
                rs.close();
            }
            if (ps != null) {
                ps.close();
            }
        }
        return result;
    }

    @Deprecated
    @Override
    public boolean storeAllKeywords(Connection con, Profile operator,
            boolean keywords) throws
            SQLException {
        // Kept for old callers; it forwards unchanged to storeAllKeywordActions.
        return storeAllKeywordActions(con, operator, keywords);
    }

    @Override
    public boolean storeAllKeywordActions(Connection con, Profile operator,
            boolean keywords) throws
            SQLException {
        PreparedStatement ps = null;
        try {
            // With keywords false, every row with this mitid is stamped with the current time in
            // milliseconds. This marks the rows as deleted without removing them.
            if (!keywords) {
                ps = con.prepareStatement(
                        "UPDATE mitarbeiter_schlagworte "
                        + "SET geloeschtam = ?  "
                        + "WHERE mitid = ?");
                ps.setLong(1, System.currentTimeMillis());
                ps.setInt(2, operator.getId());
                ps.executeUpdate();
                ps.close();
            } else {
                // With keywords true, the database is synced to operator.getKeywordList().
                // oldActions starts as the ids of the currently active rows. Each in-memory action
                // with a nonzero id is updated if it is marked changed and is then struck from
                // oldActions. Each action with id 0 is inserted under a fresh sequencer id. The
                // ids left in oldActions are soft-deleted. Example: active rows {5, 7, 9} and a
                // list holding 5 (changed), 7 (unchanged) and one new action give an update of 5,
                // one insert, and a stamp on 9.
                List<Integer> operators = new ArrayList<Integer>();
                operators.add(operator.getId());
                List<KeywordAction> actions = operator.getKeywordList();
                List<Integer> oldActions = new ArrayList<Integer>();
                List<KeywordAction> allKeywordActions =
                                    this.getAllKeywordActions(con, operators);
                for (KeywordAction action : allKeywordActions) {
                    oldActions.add(action.getId());
                }
                for (KeywordAction kaction : actions) {
                    if (kaction.getId() != 0) {
                        if (kaction.isChanged()) {
                            ps = con.prepareStatement(
                                    "UPDATE mitarbeiter_schlagworte "
                                    + "SET mitid = ?, projektid=?, teilprojektid=?, schlagwortid=?, aktion=?  "
                                    + "WHERE id = ?");
                            ps.setInt(1, operator.getId());
                            ps.setInt(2, kaction.getProjectId());
                            ps.setInt(3, kaction.getSubprojectId());
                            ps.setInt(4, kaction.getKeywordId());
                            ps.setInt(5, kaction.getAction());
                            ps.setInt(6, kaction.getId());
                            ps.executeUpdate();
                            ps.close();
                        }
                        // Boxing the id selects List.remove(Object), which removes by value.
                        // Passing a plain int would select remove(int) and remove by position.
                        oldActions.remove(new Integer(kaction.getId()));
                    } else {
                        int newId = ServerSequencer.GetId(
                                "mitarbeiter_schlagworte");
                        ps = con.prepareStatement(
                                "INSERT INTO mitarbeiter_schlagworte"
                                + "(id, mitid, projektid, teilprojektid, schlagwortid, aktion) "
                                + "VALUES (?, ?, ?, ?, ?, ?)");
                        ps.setInt(1, newId);
                        ps.setInt(2, operator.getId());
                        ps.setInt(3, kaction.getProjectId());
                        ps.setInt(4, kaction.getSubprojectId());
                        ps.setInt(5, kaction.getKeywordId());
                        ps.setInt(6, kaction.getAction());
                        ps.executeUpdate();
                        ps.close();
                    }
                }
                // These are the rows that are active in the database but absent from the profile's
                // list. Each is stamped with its own currentTimeMillis call.
                for (Integer id : oldActions) {
                    ps = con.prepareStatement(
                            "UPDATE mitarbeiter_schlagworte "
                            + "SET geloeschtam = ?  "
                            + "WHERE id = ?");
                    ps.setLong(1, System.currentTimeMillis());
                    ps.setInt(2, id);
                    ps.executeUpdate();
                    ps.close();
                }
            }
        } catch (SQLException e) {
            throw e;
        } finally {
            // Closes the last prepared statement when an exception left it open. On the normal
            // path it was already closed, and closing again has no effect under JDBC.
            if (ps != null) {
                ps.close();
            }
        }
        // Always true when no exception escaped; failures are reported only by exception.
        return true;
    }

    @Override
    public boolean storePermissions(Connection con, Profile profile) throws
            SQLException {
        // Replaces the profile's permissions: all rows are deleted, then one row is inserted per
        // entry of getPermission(). An empty permission collection therefore leaves no rows. The
        // term is UTF-encoded to match the decode in loadPermissions.
        Permission myrecht = null;
        try {
            PreparedStatement deleteRecht =
                              con.prepareStatement(
                    sdeletePermission.toString()); // Von MXProperties
            deleteRecht.setInt(1, profile.getId());
            deleteRecht.executeUpdate();
            deleteRecht.close();
            Enumeration<Permission> rechteliste = profile.getPermission().elements();
            // One prepared insert is reused for every permission, with the parameters rebound on
            // each pass.
            PreparedStatement insertRecht =
                              con.prepareStatement(
                    sinsertPermission.toString()); // Von MXProperties
            while (rechteliste.hasMoreElements()) {
                myrecht = rechteliste.nextElement();
                insertRecht.setInt(1, profile.getId());
                insertRecht.setString(2, UTFCodec.encode(
                        myrecht.getTerm()));
                insertRecht.setInt(3, myrecht.getParameter());
                insertRecht.executeUpdate();
            }
            insertRecht.close();
            return true;
        } catch (SQLException ex) {
            throw ex;
        } catch (Exception ex) {
            Log.exception(ex, true);
        }
        return false;
    }

    @Override
    public void deletePermissions(Connection con, int profileId) throws SQLException {
        try {
            PreparedStatement deleteRecht =
                              con.prepareStatement(
                    sdeletePermission.toString()); // Von MXProperties
            deleteRecht.setInt(1, profileId);
            deleteRecht.executeUpdate();
            deleteRecht.close();
        } catch (SQLException ex) {
            throw ex;
        } catch (Exception ex) {
            Log.exception(ex, true);
        }
    }

    @Override
    public boolean storeResponsibilities(Connection con, Profile profile) throws
            SQLException {
        // For a profile with id 0 nothing is written and the method still answers true. Otherwise
        // both the responsibility rows and the filter-responsibility rows are replaced by
        // delete-then-insert.
        try {
            if (profile.getId() != 0) {

                PreparedStatement deleteZustaendigkeitProfil =
                                  con.prepareStatement(
                        sdeleteResponsibilityProfile.
                        toString()); // Von MXProperties
                deleteZustaendigkeitProfil.setInt(1, profile.getId());
                deleteZustaendigkeitProfil.executeUpdate();
                deleteZustaendigkeitProfil.close();
                // A null list still leaves the old rows deleted, so null clears the
                // responsibilities just as an empty list does.
                if (profile.getResponsibilities() != null) {
                    PreparedStatement insertZustaendigkeit =
                                      con.prepareStatement(
                            sinsertResponsibility.
                            toString()); // Von MXProperties
                    for (int teilprojektcounter = 0;
                            teilprojektcounter < profile.getResponsibilities().size();
                            teilprojektcounter++) {

                        Subproject tpro = profile.
                                getResponsibilities().get(
                                teilprojektcounter);

                        insertZustaendigkeit.setInt(1, profile.getId());
                        // The third parameter takes the percentage held on the in-memory
                        // Subproject. loadResponsibilities reads it back from the prozent column.
                        insertZustaendigkeit.setInt(2, tpro.getId()); // Ids der Teilprojekte werden gespeichert
                        insertZustaendigkeit.setInt(3, tpro.getPercent());
                        insertZustaendigkeit.executeUpdate();
                    }
                    insertZustaendigkeit.close();
                }
                // Now store viewfiltered responsibilities
                PreparedStatement deleteFilterZustaendigkeitProfil =
                                  con.prepareStatement(
                        sdeleteFilterResponsibilityProfile.
                        toString()); // Von MXProperties
                // Filter responsibilities are cleared unconditionally, just like the
                // responsibilities above.
                deleteFilterZustaendigkeitProfil.setInt(1, profile.getId());
                deleteFilterZustaendigkeitProfil.executeUpdate();
                deleteFilterZustaendigkeitProfil.close();
                if (profile.getFilterResponsibilities() != null) {
                    PreparedStatement insertFilterZustaendigkeit =
                                      con.prepareStatement(
                            sinsertFilterResponsibility.
                            toString()); // Von MXProperties
                    for (int viewfiltercounter = 0;
                            viewfiltercounter < profile.
                            getFilterResponsibilities().size();
                            viewfiltercounter++) {
                        IViewFilter vf = profile.
                                getFilterResponsibilities().get(
                                viewfiltercounter);
                        insertFilterZustaendigkeit.setInt(1, profile.getId());
                        insertFilterZustaendigkeit.setInt(2, vf.getId());
                        // Mandatory is stored as 1 or 0. loadFilterResponsibilities treats only 1
                        // as mandatory.
                        insertFilterZustaendigkeit.setInt(3, vf.isMandatory() ? 1 : 0);
                        insertFilterZustaendigkeit.executeUpdate();
                    }
                    insertFilterZustaendigkeit.close();

                }
            }
            return true;
        } catch (SQLException ex) {
            throw ex;
        } catch (Exception ex) {
            Log.exception(ex, true);
        }
        return false;
    }

    @Deprecated
    @Override
    public void getPermissions(Connection con, Profile profile) throws SQLException {
        // Kept for old callers; it forwards to loadPermissions.
        loadPermissions(con, profile);
    }

    @Override
    public void loadPermissions(Connection con, Profile profile) throws
            SQLException {
        // A null profile is accepted so that load can pass on the result of a lookup that found no
        // row.
        if (profile == null) {
            return;
        }
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = con.prepareStatement(sselectPermission.
                    toString()); // Von MXProperties
            stmt.setInt(1, profile.getId());
            rs = stmt.executeQuery();
            // Permissions are added to whatever the profile already holds; the list is not cleared
            // first. Each permission is created with its flag set to true.
            while (rs.next()) {
                profile.addPermission(new Permission(UTFCodec.decode(rs.getString(
                        "bezeichnung")), true, rs.getInt("parameter")));
            }
        } finally {
            if (rs != null) {
                rs.close();
            }
            if (stmt != null) {
                stmt.close();
            }
        }
    }

    @Override
    public Profile load(Connection con, int id) throws SQLException {
        // Stays null when no row matches. Every loader called below returns early for null, so the
        // method then returns null after the post hook runs. Subproject responsibilities and
        // filter responsibilities are not loaded here, only the percentage rows;
        // loadResponsibilities and loadFilterResponsibilities must be called separately.
        Profile myProfil = null;
        try {
            ServerObjectsControlRules.preProfilLoad(con, id);
            PreparedStatement loadProfil =
                              con.prepareStatement(
                    sloadProfile.toString()); // Von MXProperties
            loadProfil.setInt(1, id);
            ResultSet rs = loadProfil.executeQuery();
            if (rs.next()) {
                myProfil = createProfile(rs);
            }
            rs.close();
            loadProfil.close();
            loadPermissions(con, myProfil);
            loadResponsibilitiesPercent(con, myProfil);
            loadKeywordsActions(con, myProfil);
            loadLanguages(con, myProfil);
            loadDocTypes(con, myProfil);
        } catch (SQLException ex) {
            throw ex;
        } catch (Exception ex) {
            // A non-SQL failure returns null at once, so postProfilLoad is skipped on this path.
            Log.exception(ex, true);
            return null;
        }
        ServerObjectsControlRules.postProfilLoad(con, myProfil);
        return myProfil;
    }

    @Override
    public List<Integer> loadResponsibilitiesShort(Connection con,
            Profile prof) throws SQLException {
        // Uses the same select as loadResponsibilities but keeps only the id column. prof must not
        // be null.
        List<Integer> result = new ArrayList<Integer>();
        PreparedStatement selectZustaendigkeit =
                          con.prepareStatement(
                sselectResponsibility.toString());
        selectZustaendigkeit.setInt(1, prof.getId());
        ResultSet rs = selectZustaendigkeit.executeQuery();
        while (rs.next()) {
            result.add(rs.getInt("id"));
        }
        rs.close();
        selectZustaendigkeit.close();
        return result;
    }

    @Override
    public boolean loadResponsibilities(Connection con, Profile profile) throws
            SQLException {

        // The list is reset before querying, so after a failure the profile holds an empty list
        // rather than the old one.
        profile.setResponsibilities(new ArrayList<>());
        try {
            PreparedStatement selectZustaendigkeit =
                              con.prepareStatement(sselectResponsibility.
                    toString()); // Von MXProperties
            selectZustaendigkeit.setInt(1, profile.getId());
            ResultSet rs = selectZustaendigkeit.executeQuery();
            List<Subproject> subprojects = new ArrayList<Subproject>();
            while (rs.next()) {
                Subproject subproject = createSubproject(con, rs);
                subproject.setPercent(rs.getInt("prozent"));
                subprojects.add(subproject);
            }
            rs.close();
            selectZustaendigkeit.close();

            // The result set and statement are closed before these per-subproject lookups run.
            // This means they never overlap an open cursor on the same connection.
            for (Subproject item : subprojects) {
                loadWorkTime(con, item);
                API.getServerAPI().getSubprojectAPI().loadAutoReplyConfiguration(
                        con, item);
                profile.addResponsibility(item);
            }

            return true;
        } catch (SQLException ex) {
            throw ex;
        } catch (Exception ex) {
            Log.exception(ex, true);
        }
        return false;
    }

    @Override
    public boolean loadFilterResponsibilities(Connection con,
            Profile profile) throws SQLException {
        // Starts from an empty list. The filled list replaces it only after every filter has its
        // definitions.
        profile.setFilterResponsibilities(new ArrayList<IViewFilter>());
        try {
            PreparedStatement selectFilterZustaendigkeit =
                              con.prepareStatement(
                    sselectFilterResponsibility.
                    toString()); // Von MXProperties
            selectFilterZustaendigkeit.setInt(1, profile.getId());
            ResultSet rs = selectFilterZustaendigkeit.executeQuery();
            List<IViewFilter> vfilters = new ArrayList<IViewFilter>();
            while (rs.next()) {
                IViewFilter vf = createViewFilter(rs);
                vf.setMandatory(rs.getInt("mandatory") == 1);
                // only mandatory filters start out active
                vf.setActive(vf.isMandatory());
                vfilters.add(vf);
            }
            rs.close();
            // Definitions are fetched per filter id after the result set is closed, which means
            // one extra query per filter.
            for (IViewFilter vfilter : vfilters) {
                vfilter.setDefinitions(API.getServerAPI().getProjectAPI().
                        getDefinitions(con, vfilter.getId()));
            }
            selectFilterZustaendigkeit.close();
            profile.setFilterResponsibilities(vfilters);
            return true;
        } catch (SQLException ex) {
            throw ex;
        } catch (Exception ex) {
            Log.exception(ex, true);
        }
        return false;
    }

    @Override
    public List<Profile> findProfile(Connection con, String name,
            String subproject) throws
            SQLException {
        // Shortcut that always loads permissions and keyword actions for the matches.
        return findProfile(con, name, subproject, true);
    }

    @Override
    public List<Profile> findProfile(Connection con, String name,
            String subproject, boolean loadDetail) throws SQLException {
        // When both name and subproject are null or empty, no query runs and an empty list is
        // returned. Otherwise the search covers rows with geloeschtam 0 and rechteprofilid 1. An
        // optional name pattern is added, and an optional comma-separated list of subproject ids
        // is matched through zustaendigkeit. distinct keeps one row per operator when several of
        // their responsibilities match.
        String sqlund = "";
        String sqlstring = "";
        List<Profile> ergebnis = new ArrayList<Profile>();
        Hashtable<Integer, Profile> profiles = new Hashtable<Integer, Profile>();
        if (!(name == null || name.equals(""))
                || !(subproject == null || subproject.equals(""))) {
            boolean hasName = !(name == null || name.equals(""));
            sqlstring = "select distinct mitarbeiter.* from mitarbeiter ";
            if (!(subproject == null || subproject.equals(""))) {
                sqlstring = sqlstring + " ,zustaendigkeit ";
            }
            sqlstring = sqlstring + " where mitarbeiter.geloeschtam=0 and rechteprofilid=1 ";
            sqlund = " and ";
            if (hasName) {
                sqlstring = sqlstring + sqlund + " mitarbeiter.name like ? ";
                sqlund = " and ";
            }
            // The subproject ids go into the SQL text, not into a parameter. They pass through
            // parseIdList first, so only parsed integers reach the statement. Input such as "3, 5"
            // gives an IN condition over 3 and 5, while a non-numeric token throws
            // NumberFormatException out of this method.
            if (!(subproject == null || subproject.equals(""))) {
                sqlstring = sqlstring
                        + sqlund
                        + " mitarbeiter.id=zustaendigkeit.mitarbeiterid and"
                        + SqlInBuilder.makeSQLInFromList(
                        "zustaendigkeit.teilprojektid", parseIdList(subproject), true);
                sqlund = " and ";
            }
            sqlstring = sqlstring + " order by mitarbeiter.name";
            PreparedStatement stmt = con.prepareStatement(sqlstring);
            if (hasName) {
                // Only the name is a bind parameter. It is index 1 because it is the only
                // placeholder in the built statement.
                stmt.setString(1, UTFCodec.encode(setWildCards(name, false)));
            }
            ResultSet rs = stmt.executeQuery();

            Profile tempProfil = null;
            while (rs.next()) {
                tempProfil = createProfile(rs);
                ergebnis.add(tempProfil);
                // ergebnis keeps the order by name for the caller. The id-keyed table lets the
                // detail loaders attach rows to the matching profile.
                profiles.put(tempProfil.getId(), tempProfil);
            }
            rs.close();
            stmt.close();

            // Details are fetched with one query per kind for all matches together, rather than
            // one query per profile.
            if (loadDetail) {
                String profileIds = Connect.listToString(
                        new ArrayList<Integer>(profiles.keySet()));

                // Rechte hinzufuegen
                loadPermissions(con, profileIds, profiles);

                // Schlagworte hinzufuegen
                loadKeywordActions(con, profileIds, profiles);
            }
        }
        return ergebnis;
    }

    protected void loadKeywordActions(Connection con,
            String profileIds,
            Hashtable<Integer, Profile> profiles) throws SQLException {
        // Each profile gets an empty list up front, so a profile without keyword rows ends with an
        // empty list rather than null.
        HashMap<Integer, List<KeywordAction>> data =
                new HashMap<Integer, List<KeywordAction>>();
        for (Integer i : profiles.keySet()) {
            data.put(i, new LinkedList<KeywordAction>());
        }
        Statement ps = null;
        ResultSet rs = null;
        try {
            ps = con.createStatement();
            // Names come from inner joins, so a row whose project, subproject or keyword row is
            // missing is dropped. The names are UTF-decoded here.
            rs =
            ps.executeQuery(""
                    + "SELECT "
                    + "ms.*, "
                    + "teilprojekt.name as tpname, "
                    + "projekt.name as pname , "
                    + "schlagwort.name as sname "
                    + "FROM mitarbeiter_schlagworte ms "
                    + " INNER JOIN projekt ON projekt.id = ms.projektid "
                    + " INNER JOIN teilprojekt ON teilprojekt.id = ms.teilprojektid "
                    + " INNER JOIN schlagwort ON schlagwort.id = ms.schlagwortid "
                    + " "
                    + "WHERE"
                    + SqlInBuilder.makeSQLInFromString("ms.mitid", profileIds,
                    true)
                    + "and ms.geloeschtam = 0");
            KeywordAction keywordAction;
            int mid;
            while (rs.next()) {
                keywordAction = new KeywordAction();
                mid = rs.getInt("mitid");
                keywordAction.setId(rs.getInt("id"));
                keywordAction.setProjectId(rs.getInt("projektid"));
                keywordAction.setProjectName(UTFCodec.decode(rs.getString(
                        "pname")));
                keywordAction.setSubprojectId(rs.getInt("teilprojektid"));
                keywordAction.setSubprojectName(UTFCodec.decode(rs.getString(
                        "tpname")));
                keywordAction.setKeywordId(rs.getInt("schlagwortid"));
                keywordAction.setKeywordName(UTFCodec.decode(rs.getString(
                        "sname")));
                keywordAction.setAction(rs.getInt("aktion"));
                // Skips actions equal, by KeywordAction.equals, to one already collected for the
                // same operator.
                if (!data.get(mid).contains(keywordAction)) {
                    data.get(mid).add(keywordAction);
                }
            }
            rs.close();
            ps.close();
            // Replaces each profile's keyword list with the collected one.
            for (Profile p : profiles.values()) {
                p.setKeywordList(data.get(p.getId()));
            }
        } finally {
            if (rs != null) {
                rs.close();
            }
            if (ps != null) {
                ps.close();
            }
        }

    }

    /**
     * Reads rechte directly with an IN list over the given ids. Each row is added to the profile
     * with the same mitarbeiterid, so every id in profileIds must be a key of profiles.
     */
    protected void loadPermissions(Connection con, String profileIds,
            Hashtable<Integer, Profile> profiles) throws SQLException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt =
            con.prepareStatement("select * from rechte WHERE"
                    + SqlInBuilder.makeSQLInFromString("mitarbeiterid",
                    profileIds, true));
            rs = stmt.executeQuery();
            int mid;
            while (rs.next()) {
                mid = rs.getInt("mitarbeiterid");
                profiles.get(mid).addPermission(new Permission(
                        UTFCodec.decode(rs.getString("bezeichnung")),
                        true,
                        rs.getInt("parameter")));
            }
        } finally {
            if (rs != null) {
                rs.close();
            }
            if (stmt != null) {
                stmt.close();
            }
        }
    }

    @Override
    public boolean deleteFromResponsibilityOperator(Connection con, int operatorId) throws
            SQLException {
        try {
            PreparedStatement deleteFromZustaendigkeit =
                              con.prepareStatement(
                    sdeleteFromResponsibility.
                    toString()); // Von MXProperties
            deleteFromZustaendigkeit.setInt(1, operatorId);
            deleteFromZustaendigkeit.executeUpdate();
            deleteFromZustaendigkeit.close();
            return true;
        } catch (SQLException ex) {
            throw ex;
        } catch (Exception e) {
            Log.exception(e, true);
        }
        return false;
    }

    @Override
    public boolean loadResponsibilitiesPercent(Connection con,
            Profile profile) throws SQLException {
        // Answers false for a null profile. Otherwise the profile's percentage list is replaced
        // with one ResponsibilityPercent per row.
        if (profile == null) {
            return false;
        }
        List<ResponsibilityPercent> v = new ArrayList<ResponsibilityPercent>();
        try {
            PreparedStatement selectZustaendigkeitProzent =
                              con.prepareStatement(
                    sselectResponsibilityPercent.
                    toString()); // Von MXProperties
            selectZustaendigkeitProzent.setInt(1, profile.getId());
            ResultSet rs =
                      selectZustaendigkeitProzent.executeQuery();
            while (rs.next()) {
                v.add(createResponsibilityPercent(rs));
            }
            rs.close();
            selectZustaendigkeitProzent.close();
            profile.setResponsibilityPercent(v);
            return true;
        } catch (SQLException ex) {
            throw ex;
        } catch (Exception ex) {
            Log.exception(ex, true);
        }
        return false;
    }

    /**
     * Loads by name but fills only permissions and keyword actions, with no pre-load hook. The
     * name is UTF-encoded before binding, as in store. Returns null on a logged non-SQL exception.
     */
    @Override
    public Profile load(Connection con, String name) throws SQLException {
        Profile myProfil = null;
        try {
            PreparedStatement loadProfil =
                              con.prepareStatement(
                    sloadByName.toString()); // Von MXProperties
            loadProfil.setString(1, UTFCodec.encode(name));
            ResultSet rs = loadProfil.executeQuery();
            if (rs.next()) {
                myProfil = createProfile(rs);
            }
            rs.close();
            loadProfil.close();
            // Both loaders return early when no row matched. The post hook below then runs with
            // null.
            loadPermissions(con, myProfil);
            loadKeywordsActions(con, myProfil);
        } catch (SQLException ex) {
            throw ex;
        } catch (Exception ex) {
            Log.exception(ex, true);
            return null;
        }
        ServerObjectsControlRules.postProfilLoad(con, myProfil);
        return myProfil;
    }

    @Override
    public void storeLanguages(Connection con, Profile profile) throws SQLException {

        try {
            // Replaces the profile's languages: all mitarbeiter_sprache rows for the id are
            // deleted before the new ones are inserted.
            String sql = "delete from mitarbeiter_sprache where mid = ? ";
            PreparedStatement deletesprachen = con.prepareStatement(sql);
            deletesprachen.setInt(1, profile.getId());
            deletesprachen.executeUpdate();
            deletesprachen.close();

            sql = "insert into mitarbeiter_sprache (mid, sid) values (?, ?) ";
            PreparedStatement insertSprachen = con.prepareStatement(sql);

            // The double cast only silences generics. An element that is not an Integer throws
            // ClassCastException here. The generic catch logs it, leaving the old rows deleted and
            // any earlier inserts in place.
            for (Integer language : (Collection<Integer>) (Collection) profile.getLanguages()) {
                int languageId = language;
                // Each id passes through Language.checkLanguage before binding. loadLanguages
                // applies the same check on read, so both directions see the value it returns.
                languageId = Language.checkLanguage(languageId);

                insertSprachen.setInt(1, profile.getId());
                insertSprachen.setInt(2, languageId);

                insertSprachen.executeUpdate();
            }
            insertSprachen.close();
        } catch (SQLException ex) {
            throw ex;
        } catch (Exception ex) {
            Log.exception(ex, true);
        }
    }

    @Override
    public void storeDocTypes(Connection con, Profile profile) throws SQLException {

        try {
            // Replaces the inbound document types by delete-then-insert, with the same cast
            // behaviour as storeLanguages.
            String sql = "delete from mitarbeiter_doctypen where mid = ? ";
            PreparedStatement deletedoctypen = con.prepareStatement(sql);
            deletedoctypen.setInt(1, profile.getId());
            deletedoctypen.executeUpdate();
            deletedoctypen.close();

            sql = "insert into mitarbeiter_doctypen (mid, tid) values (?, ?) ";
            PreparedStatement insertDocTypen = con.prepareStatement(sql);

            for (Integer docType : (Collection<Integer>) (Collection) profile.getInboundDocTypes()) {
                int typ = docType;
                // Every inbound type passes through Email.checkDocType, and loadDocTypes applies
                // the same check on read.
                typ = Email.checkDocType(typ);

                insertDocTypen.setInt(1, profile.getId());
                insertDocTypen.setInt(2, typ);
                insertDocTypen.executeUpdate();
            }
            insertDocTypen.close();
        } catch (SQLException ex) {
            throw ex;
        } catch (Exception ex) {
            Log.exception(ex, true);
        }
    }

    @Override
    public void storeOutboundDocTypes(Connection con, Profile profile) throws SQLException {

        try {
            // Outbound types live in a separate table, ma_outbd_doct, and are replaced the same
            // way.
            String sql = "delete from ma_outbd_doct where mid = ? ";
            PreparedStatement deletedoctypen = con.prepareStatement(sql);
            deletedoctypen.setInt(1, profile.getId());
            deletedoctypen.executeUpdate();
            deletedoctypen.close();

            sql = "insert into ma_outbd_doct (mid, tid) values (?, ?) ";
            PreparedStatement insertDocTypen = con.prepareStatement(sql);

            for (Integer docType : (Collection<Integer>) (Collection) profile.getOutboundDocTypes()) {
                int typ = docType;
                // The value -1 skips checkDocType and is stored as is. loadDocTypes makes the same
                // exception when reading.
                if(typ != -1){
                typ = Email.checkDocType(typ);
                }
                insertDocTypen.setInt(1, profile.getId());
                insertDocTypen.setInt(2, typ);
                insertDocTypen.executeUpdate();
            }
            insertDocTypen.close();
        } catch (SQLException ex) {
            throw ex;
        } catch (Exception ex) {
            Log.exception(ex, true);
        }
    }

    @Deprecated
    @Override
    public void getLanguages(Connection con, Profile profile) throws SQLException {
        // Kept for old callers; it forwards to loadLanguages.
        loadLanguages(con, profile);
    }

    @Override
    public void loadLanguages(Connection con, Profile profile) throws SQLException {
        // Ignores a null profile. Otherwise the profile's language list is replaced with the
        // checked ids from mitarbeiter_sprache.
        if (profile == null) {
            return;
        }
        PreparedStatement selectSprache = null;
        ResultSet rs = null;
        try {
            List<Integer> sprachen = new ArrayList<Integer>();
            String sql = "select sid from mitarbeiter_sprache where mid=? ";
            selectSprache =
            con.prepareStatement("select sid from mitarbeiter_sprache where mid=? ");
            int sprache = 0;
            selectSprache.setInt(1, profile.getId());
            rs = selectSprache.executeQuery();
            while (rs.next()) {
                sprache = Language.checkLanguage(rs.getInt("sid"));
                sprachen.add(sprache);
            }
            profile.setLanguages(sprachen);
            rs.close();
            selectSprache.close();
        } catch (SQLException ex) {
            throw ex;
        } catch (Exception ex) {
            Log.exception(ex, true);
        } finally {
            // On the normal path these objects were already closed, and a second close has no
            // effect under JDBC.
            if (rs != null) {
                rs.close();
            }
            if (selectSprache != null) {
                selectSprache.close();
            }
        }
    }

    @Deprecated
    @Override
    public void getDocTypes(Connection con, Profile profile) throws SQLException {
        // Kept for old callers; it forwards to loadDocTypes.
        loadDocTypes(con, profile);
    }

    @Override
    public void loadDocTypes(Connection con, Profile profile) throws SQLException {
        // Ignores a null profile. Otherwise the inbound and outbound type lists are loaded with
        // two queries that share one statement variable.
        if (profile == null) {
            return;
        }
        PreparedStatement selectDocTypen = null;
        ResultSet rs = null;
        try {
            int typ = 0;
            Collection<Integer> types = new ArrayList<Integer>();
            String sql = "select tid from mitarbeiter_doctypen where mid=? ";
            selectDocTypen =
            con.prepareStatement("select tid from mitarbeiter_doctypen where mid=? ");

            selectDocTypen.setInt(1, profile.getId());
            rs = selectDocTypen.executeQuery();
            while (rs.next()) {
                typ = Email.checkDocType(rs.getInt("tid"));
                types.add(new Integer(typ));
            }
            // The inbound list is set before the outbound query runs. If the second query fails,
            // the profile keeps the new inbound types and its old outbound ones.
            profile.setInboundDocTypes(types);
            rs.close();
            selectDocTypen.close();

            Collection<Integer> outboundTypes = new ArrayList<Integer>();
            String outboundSql = "select tid from ma_outbd_doct where mid=? ";
            // The first statement was closed above before this reassignment, so the finally block
            // only has to close the second one.
            selectDocTypen =
            con.prepareStatement("select tid from ma_outbd_doct where mid=? ");

            selectDocTypen.setInt(1, profile.getId());
            rs = selectDocTypen.executeQuery();
            while (rs.next()) {
                typ = rs.getInt("tid");
                if(typ != -1){
                typ = Email.checkDocType(typ);
                }
                outboundTypes.add(new Integer(typ));
            }
            profile.setOutboundDocTypes(outboundTypes);
            rs.close();
            selectDocTypen.close();
        } catch (SQLException ex) {
            throw ex;
        } catch (Exception ex) {
            Log.exception(ex, true);
        } finally {
            if (rs != null) {
                rs.close();
            }
            if (selectDocTypen != null) {
                selectDocTypen.close();
            }
        }
    }

    @Override
    public void loadKeywordsActions(Connection con, Profile profile) throws
            SQLException {
        // Loads the actions of one profile through the sliced path, so names come from per-row
        // lookups. The result replaces the profile's keyword list.
        if (profile != null) {
            List<Integer> operators = new ArrayList<Integer>();
            operators.add(new Integer(profile.getId()));
            profile.setKeywordList(this.getAllKeywordActions(con, operators));
        }
    }

    @Override
    public List<Integer> getOperatorIds(Connection con,
            List<Integer> profilIds) throws SQLException {
        // Builds an IN list over the given profile ids against mitarbeiter_profil and delegates
        // the query and id collection to selectIDsAnythingWithIds.
        String sqlselect = "SELECT mitarbeiterid FROM mitarbeiter_profil "
                + "WHERE" + SqlInBuilder.makeSQLInFromList("profilid", profilIds,
                true);

        return selectIDsAnythingWithIds(con, sqlselect, null);
    }

    /**
     * Unlike the public constructor, this one reads no properties, so every SQL text field stays
     * null.
     */
    private ServerProfile(boolean b) {
    }

    /**
     * Splits on commas, trims each token and skips empty ones. For example, "3, ,5" yields [3, 5].
     * A token that is not an integer throws NumberFormatException.
     */
    private static List<Integer> parseIdList(String ids) {
        List<Integer> result = new ArrayList<Integer>();
        for (String token : ids.split(",")) {
            String trimmed = token.trim();
            if (!trimmed.isEmpty()) {
                result.add(Integer.valueOf(trimmed));
            }
        }
        return result;
    }
}
