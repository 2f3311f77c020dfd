/*
 * Stores and queries text objects and their links on a JDBC connection supplied by the caller,
 * using SQL texts read from the class's properties at construction plus a few inline statements.
 * Writes go through store, which inserts or updates the main row and then replaces the category
 * links through setCategoryInTextObject. History rows, category priorities and subproject links
 * each have their own replace-style methods that delete first and insert afterwards. Many read
 * queries are built as text by splicing extra conditions in directly after the first "where", and
 * rows are mapped through createTextObject. The number from getMaxHistory ties category rows,
 * history rows and document versions together.
 */
package de.zalronix.mediatrix.server.connect;

import de.zalronix.base.MXProperties;
import de.zalronix.base.MXString;
import de.zalronix.base.tools.connect.ServerSequencer;
import de.zalronix.base.tools.encoder.UTFCodec;
import de.zalronix.check.SyncFactory;
import de.zalronix.mediatrix.api.API;
import de.zalronix.mediatrix.api.interfaces.textobjects.ITextCategory;
import de.zalronix.mediatrix.api.interfaces.textobjects.ITextDocument;
import de.zalronix.mediatrix.api.interfaces.textobjects.ITextHistory;
import de.zalronix.mediatrix.api.interfaces.textobjects.ITextObject;
import de.zalronix.mediatrix.api.interfaces.textobjects.ITextObjectInfo;
import de.zalronix.mediatrix.api.server.ISTextObject;
import de.zalronix.mediatrix.data.History;
import de.zalronix.mediatrix.data.Language;
import de.zalronix.mediatrix.data.Subproject;
import de.zalronix.mediatrix.data.TextObjectInfo;
import de.zalronix.mediatrix.modules.tools.logger.Log;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.annotation.Nonnull;

import org.apache.commons.dbutils.DbUtils;

public class ServerTextObject extends ServerCommon implements ISTextObject {

    /**
     * SQL texts for the main table and its link tables, looked up once by the constructor. Each
     * call turns the text into a statement with toString, and several readers rewrite the text
     * before preparing it.
     */
    private MXString sinsertTO;
    private MXString supdateTO;
    private MXString sselectTO;
    private MXString sdeleteTO;
    private MXString ssqlFindTO;
    private MXString ssqlFindTOInCategory;
    private MXString ssqlFindToInSubproject;
    private MXString ssqlFindToInfoInSubproject;
    private MXString ssqlFindCategory;
    private MXString ssqlFindTOForQuestion;
    private MXString ssqlInsertSubprojects;
    private MXString ssqlDeleteSubprojects;
    private MXString ssqlInsertCategory;
    private MXString ssqlDeleteCategory;
    private MXString ssqlDeleteCategoryIntegration;
    private MXString sdeleteFromTextObjectSubproject_SB;
    private MXString sdeleteFromTextObjectCategory_TO;
    /**
     * SQL texts for the history and self-service queries and for the validity corrections run
     * before a history entry is written.
     */
    private MXString ssqlFindTOHist;
    private MXString ssqlFindTOInCategoryHist;
    private MXString sselectTOHist;
    private MXString sselectTOSelfServiceHist;
    private MXString sselectTOSelfServiceHistAktuell;
    private MXString ssqlInsertTextModuleHistoryExt;
    private MXString ssqlCorrectValidTo;
    private MXString ssqlCorrectValidFrom;

    /**
     * Each field is filled from a property key that differs from the field's name, so renaming a
     * key means changing the properties resource as well.
     */
    public ServerTextObject() {
        try {
            MXProperties p = MXProperties.loadForClass(ServerTextObject.class);
            this.sinsertTO = p.get("insertTB");
            this.sdeleteTO = p.get("deleteTB");
            this.supdateTO = p.get("updateTB");
            this.sselectTO = p.get("selectTB");
            this.sselectTOHist = p.get("selectTBHist");
            this.ssqlFindTO = p.get("sqlFindTB");
            this.ssqlFindTOHist = p.get("sqlFindTBHist");
            this.ssqlFindTOInCategory = p.get("sqlFindTBInKategorie");
            this.ssqlFindTOInCategoryHist = p.get("sqlFindTBInKategorieHist");
            this.ssqlFindToInSubproject = p.get("sqlFindTBInTeilprojekt");
            this.ssqlFindToInfoInSubproject = p.get("sqlFindTBInfoInTeilprojekt");
            this.ssqlFindCategory = p.get("sqlFindKategorie");
            this.ssqlFindTOForQuestion = p.get("sqlFindTBFuerFrage");
            this.ssqlInsertSubprojects = p.get("sqlInsertTeilprojekte");
            this.ssqlDeleteSubprojects = p.get("sqlDeleteTeilprojekte");
            this.ssqlInsertCategory = p.get("sqlInsertKategorie");
            this.ssqlDeleteCategory = p.get("sqlDeleteKategorie");
            this.ssqlDeleteCategoryIntegration = p.get("sqlDeleteKategorieIntegration");
            this.sdeleteFromTextObjectSubproject_SB = p.get("deleteFromTextbeusteinTeilprojekt_TB");
            this.sdeleteFromTextObjectCategory_TO = p.get("deleteFromTextbeusteinKategorie_TB");
            this.sselectTOSelfServiceHist = p.get("selectTOSelfServiceHist");
            this.sselectTOSelfServiceHistAktuell = p.get("selectTOSelfServiceHistAktuell");
            this.ssqlInsertTextModuleHistoryExt = p.get("sqlInsertTextbausteinHistoryExt");
            this.ssqlCorrectValidTo = p.get("sqlCorrectValidTo");
            this.ssqlCorrectValidFrom = p.get("sqlCorrectValidFrom");
        } catch (Exception ex) {
            // Construction still completes after a failed lookup, and every field not yet assigned
            // stays null.
            Log.exception(ex, true);
        }
    }

    /**
     * Delegates to createTextObject with no connection, passing fullLoad through unchanged.
     */
    @Deprecated
    public ITextObject getTextObject(ResultSet rs, boolean fullLoad) throws SQLException {
        return createTextObject(null, rs, fullLoad);
    }

    /**
     * Reads the "id" column of the current row. SQLException is rethrown; any other failure is
     * logged and null is returned, and loadCategory adds that null to its list as it is.
     */
    private Integer getCategoryId(ResultSet rs) throws SQLException {
        Integer id = null;
        try {
            id = new Integer(rs.getInt("id"));
        } catch (SQLException ex) {
            throw ex;
        } catch (Exception e) {
            Log.exception(e, true);
        }
        return id;
    }

    /**
     * Same result as store, to which it delegates.
     */
    @Deprecated
    public ITextObject save(Connection con, ITextObject tb) throws SQLException {
        return this.store(con, tb);
    }

    /**
     * Inserts the text object when its id is zero or negative, otherwise updates it, then rewrites
     * its category links under its current status. Returns the same object, null for a null
     * argument, or null after a non-SQL failure.
     */
    public ITextObject store(Connection con, ITextObject tb) throws SQLException {
        // Calls that receive the same connection and object serialise on the object SyncFactory
        // hands out for the "save" key.
        synchronized (SyncFactory.getSync().getSyncObject("save", new Object[] { con, tb })) {
            PreparedStatement ps = null;
            try {
                if (tb == null) {
                    return null;
                }
                // A new id is drawn from the "textbaustein" sequence and set on the object before
                // the insert, so the caller's object keeps that id even if a later step fails.
                if (tb.getId() <= 0) {
                    int newId = ServerSequencer.GetId("textbaustein");
                    tb.setId(newId);
                    ps = con.prepareStatement(this.sinsertTO.toString());
                } else {
                    ps = con.prepareStatement(this.supdateTO.toString());
                }
                // Insert and update share one binding order: seventeen data columns at positions 1
                // to 17 and the id last at 18, so both SQL texts must list their placeholders in
                // that order. Text fields are encoded with UTFCodec, and flags are written as 1 or
                // 0.
                int pos = 0;
                ps.setString(++pos, UTFCodec.encode(tb.getShortDescription()));
                ps.setString(++pos, UTFCodec.encode(tb.getLongDescription()));
                ps.setInt(++pos, tb.getLockedBy());
                ps.setLong(++pos, tb.getLockedAt());
                ps.setLong(++pos, tb.getDeletedAt());
                ps.setInt(++pos, tb.getProjectId());
                ps.setInt(++pos, tb.isSelfService() ? 1 : 0);
                ps.setInt(++pos, tb.isSelfServiceActive() ? 1 : 0);
                ps.setString(++pos, UTFCodec.encode(tb.getSelfServiceLongDescription()));
                ps.setInt(++pos, tb.isEmailText() ? 1 : 0);
                ps.setInt(++pos, tb.getStatus());
                ps.setLong(++pos, tb.getValidFrom());
                ps.setLong(++pos, tb.getValidTo());
                ps.setString(++pos, UTFCodec.encode(tb.getKeywords()));
                ps.setInt(++pos, tb.getPosition());
                ps.setString(++pos, UTFCodec.encode(tb.getSelfServiceShortDescription()));
                ps.setLong(++pos, tb.getLanguage());
                ps.setInt(++pos, tb.getId());
                ps.executeUpdate();
                ps.close();
                // Runs only after the main row is written, using the status now on the object.
                storeCategory(con, tb, tb.getStatus());
            } catch (SQLException ex) {
                throw ex;
            } catch (Exception ex) {
                // A non-SQL failure is logged and turned into a null result instead of an
                // exception.
                Log.exception(ex, true);
                return null;
            } finally {
                DbUtils.closeQuietly(ps);
            }
            return tb;
        }
    }

    public void storeCategory(Connection con, ITextObject tb, int status) throws SQLException {
        setCategoryInTextObject(con, tb, status);
    }

    /**
     * Four statements run one after another, each keyed by the object's id: the main row update,
     * which is also given the current time, then the subproject links, the category links and the
     * category priorities. They are not grouped here, so a failure partway leaves the earlier
     * statements executed on the connection.
     */
    public void delete(Connection con, ITextObject tb) throws SQLException {
        PreparedStatement deleteTB = null;
        PreparedStatement deleteFromTextbeusteinTeilprojekt_TB = null;
        PreparedStatement deleteFromTextbeusteinKategorie_TB = null;
        PreparedStatement ps = null;
        try {
            deleteTB = con.prepareStatement(this.sdeleteTO.toString());
            deleteTB.setLong(1, System.currentTimeMillis());
            deleteTB.setInt(2, tb.getId());
            deleteTB.executeUpdate();
            deleteTB.close();
            deleteFromTextbeusteinTeilprojekt_TB = con
                    .prepareStatement(this.sdeleteFromTextObjectSubproject_SB.toString());
            deleteFromTextbeusteinTeilprojekt_TB.setInt(1, tb.getId());
            deleteFromTextbeusteinTeilprojekt_TB.executeUpdate();
            deleteFromTextbeusteinTeilprojekt_TB.close();
            deleteFromTextbeusteinKategorie_TB = con
                    .prepareStatement(this.sdeleteFromTextObjectCategory_TO.toString());
            deleteFromTextbeusteinKategorie_TB.setInt(1, tb.getId());
            deleteFromTextbeusteinKategorie_TB.executeUpdate();
            deleteFromTextbeusteinKategorie_TB.close();
            // Same table and key that storePriority clears before it writes.
            ps = con.prepareStatement("delete from katagorie_tb_prio where tbid = ?");
            ps.setInt(1, tb.getId());
            ps.executeUpdate();
            ps.close();
        } catch (SQLException ex) {
            throw ex;
        } catch (Exception ex) {
            Log.exception(ex, true);
        } finally {
            DbUtils.closeQuietly(deleteTB);
            DbUtils.closeQuietly(deleteFromTextbeusteinTeilprojekt_TB);
            DbUtils.closeQuietly(deleteFromTextbeusteinKategorie_TB);
            DbUtils.closeQuietly(ps);
        }
    }

    /**
     * Builds an OR of the search conditions over kurz_bez and lang_bez, wrapped in parentheses and
     * ending in "and ", so it can be placed in front of other conditions. Each result of
     * likeSettings is cut at its last "and" before the next part is joined on. If the first call
     * yields "A and ", the text becomes " (A  or "; if the second call then adds "B and ", the
     * final text is " (A  or B ) and ".
     */
    private String getSqlSearch(String text) {
        String temp = "";
        temp = this.likeSettings(temp, "textbaustein", "kurz_bez", text, false, true);
        // When likeSettings yields nothing for the text, no parenthesis or "or" is opened.
        if (temp.trim().length() > 0) {
            int index = temp.lastIndexOf("and");
            if (index > 0) {
                temp = " (" + temp.substring(0, index) + " or ";
            }
        }
        // The second call receives the text built so far, so the closing ") and " is appended only
        // once both parts exist.
        temp = this.likeSettings(temp, "textbaustein", "lang_bez", text, true, true);
        if (temp.trim().length() > 0) {
            int index = temp.lastIndexOf("and");
            if (index > 0) {
                temp = temp.substring(0, index) + ") and ";
            }
        }
        return temp;
    }

    /**
     * Returns one info per text object of the project, including those with projektid -1, skipping
     * rows whose geloeschtam is not 0. The list carries category ids and is sorted by title
     * without regard to case.
     */
    @Nonnull
    public List<ITextObjectInfo> getProjectTextObjectInfos(Connection con, int projectId) throws SQLException {
        PreparedStatement statement = null;
        ResultSet rs = null;
        List<ITextObjectInfo> result;
        try {
            // The left join yields one row per category link and a single row with a null k_id
            // when a text object has none. The "order by id" matters because extractTextObjectInfo
            // groups consecutive rows by id.
            statement = con
                    .prepareStatement("SELECT id, kurz_bez, k_id as kat_id FROM textbaustein LEFT JOIN textbaustein_kategorie ON id = t_id where geloeschtam = 0 and " +
                                      "(projektid= ? or projektid=-1) order by id");
            statement.setInt(1, projectId);
            rs = statement.executeQuery();
            result = extractTextObjectInfo(rs);
        } finally {
            DbUtils.closeQuietly(rs);
            DbUtils.closeQuietly(statement);
        }
        return result;
    }

    /**
     * Same shape as getProjectTextObjectInfos, but the SQL comes from the properties and is bound
     * only to the subproject id.
     */
    @Nonnull
    public List<ITextObjectInfo> getSubprojectTextObjectInfos(Connection con, int subprojectId) throws SQLException {
        ResultSet rs = null;
        PreparedStatement sqlFindTBInTeilprojekt = null;
        List<ITextObjectInfo> result;
        try {
            String sql = ssqlFindToInfoInSubproject.toString();
            sqlFindTBInTeilprojekt = con.prepareStatement(sql);
            sqlFindTBInTeilprojekt.setInt(1, subprojectId);
            rs = sqlFindTBInTeilprojekt.executeQuery();
            result = extractTextObjectInfo(rs);
        } finally {
            DbUtils.closeQuietly(rs);
            DbUtils.closeQuietly(sqlFindTBInTeilprojekt);
        }
        return result;
    }

    /**
     * Folds rows that share an id into one info, so the input must keep each id's rows together.
     * Rows (5,"B",3), (5,"B",7), (9,"a",null) give two infos: "a" (id 9, no categories) and "B"
     * (id 5, categories 3 and 7), sorted in that order by title.
     */
    private List<ITextObjectInfo> extractTextObjectInfo(ResultSet rs) throws SQLException {
        List<ITextObjectInfo> result = new ArrayList<ITextObjectInfo>();
        int lastId = Integer.MIN_VALUE;
        ITextObjectInfo lastTo = null;
        while (rs.next()) {
            int textObjectId = rs.getInt("id");
            String title = UTFCodec.decode(rs.getString("kurz_bez"));
            int categoryId = rs.getInt("kat_id");
            // Comparing with the previous id, starting from Integer.MIN_VALUE, means the first row
            // always opens a new info.
            if (lastId != textObjectId) {
                ITextObjectInfo to = new TextObjectInfo();
                to.setId(textObjectId);
                to.setShortDescription(title);
                result.add(to);
                lastTo = to;
                lastId = textObjectId;
            }
            // getInt returns 0 for a SQL null, so text objects without a category link get no
            // category id.
            if (categoryId > 0) {
                lastTo.addCategory(categoryId);
            }
        }
        // Sorting compares short descriptions directly, so every row needs a non-null kurz_bez.
        Collections.sort(result, new Comparator<ITextObjectInfo>() {

            @Override
            public int compare(ITextObjectInfo o1, ITextObjectInfo o2) {
                return o1.getShortDescription().compareToIgnoreCase(o2.getShortDescription());
            }
        });

        return result;
    }

    /**
     * Fully loads every text object of the subproject, limited to the subproject's project plus
     * those with projektid -1. Rows are returned in query order, without removing duplicates.
     */
    public List<ITextObject> getTextObjects(Connection con, int subprojectId) throws SQLException {
        List<ITextObject> result = new ArrayList<ITextObject>();
        PreparedStatement sqlFindTBInTeilprojekt = null;
        ResultSet rs = null;
        try {
            // If the subproject is not found, projektid stays -1 and the filter becomes
            // "projektid=-1 or projektid=-1", so only text objects with projektid -1 match.
            Subproject tpro = API.getServerAPI().getSubprojectAPI().load(con, subprojectId);
            int projektid = -1;
            if (tpro != null) {
                projektid = tpro.getProjectId();
            }
            String sql = ssqlFindToInSubproject.toString();
            sql = setProjectId(projektid, sql);
            sqlFindTBInTeilprojekt = con.prepareStatement(sql);
            sqlFindTBInTeilprojekt.setInt(1, subprojectId);
            rs = sqlFindTBInTeilprojekt.executeQuery();
            // Each row is built with fullLoad true, which may use the connection while this result
            // set is still open.
            while (rs.next()) {
                result.add(createTextObject(con, rs, true));
            }
            rs.close();
            sqlFindTBInTeilprojekt.close();
        } catch (SQLException ex) {
            throw ex;
        } catch (Exception e) {
            Log.exception(e, true);
        } finally {
            DbUtils.closeQuietly(rs);
            DbUtils.closeQuietly(sqlFindTBInTeilprojekt);
        }
        return result;
    }

    /**
     * The operator id is ignored.
     */
    @SuppressWarnings("unused")
    @Deprecated
    public List<ITextObject> getTextObjects(Connection con, List<Object> param, int operatorId) throws SQLException {
        return getTextObjects(con, param);
    }

    /**
     * Chooses the query by the size of param. Three entries are subproject id, project id and
     * status; six are category id, search text, fullLoad, project id, status and the elapsed flag.
     * Any other size returns an empty list. Results are kept by id, so the returned list has no
     * duplicate ids and no defined order.
     */
    public List<ITextObject> getTextObjects(Connection con, List<Object> param) throws SQLException {
        int teilprojektID;
        ResultSet rs = null;
        PreparedStatement sqlFindTB = null;
        Hashtable<Integer, ITextObject> result = new Hashtable<Integer, ITextObject>();
        try {
            String sqlextra;
            // Column list used instead of the query's own select list when only a short load is
            // wanted; it leaves out lang_bez.
            sqlextra = "select textbaustein.id, textbaustein.kurz_bez, textbaustein.projektid, textbaustein.selfservice, " +
                       "textbaustein.selfserviceactive, textbaustein.selfservicelangbez, textbaustein.emailtext, textbaustein.status, " +
                       "textbaustein.gueltigab, textbaustein.gueltigbis, textbaustein.keywords, textbaustein.position, " +
                       "textbaustein.selfservicekurzbez, textbaustein.sprache  ";
            // The three-entry form always uses this short column list and loads each row with
            // fullLoad false.
            if (param.size() == 3) {
                teilprojektID = ((Integer) param.get(0)).intValue();
                int projektid = ((Integer) param.get(1)).intValue();
                int status = ((Integer) param.get(2)).intValue();

                String sql = ssqlFindToInSubproject.toString();
                // Everything before the first "from" is replaced by the short column list, so the
                // property SQL must contain "from" and its own select list is dropped.
                sql = sqlextra + sql.substring(sql.toLowerCase().indexOf("from"));
                sql = correctHsqlDB(sql);
                sql = setProjectId(projektid, sql);

                sqlFindTB = con.prepareStatement(sql);
                sqlFindTB.setInt(1, teilprojektID);
                rs = sqlFindTB.executeQuery();
                loadResult(con, result, status, rs, false, false);
            } else if (param.size() == 6) {
                Integer kategorieID = (Integer) param.get(0);
                String text = (String) param.get(1);
                boolean fullLoad = ((Boolean) param.get(2)).booleanValue();
                Integer projektid = (Integer) param.get(3);
                Integer status = (Integer) param.get(4);
                boolean elapsed = ((Boolean) param.get(5)).booleanValue();
                boolean noKatSet = kategorieID.intValue() <= 0;
                // Without a full load, the select list is swapped for the short column list, as in
                // the three-entry form.
                String sql = noKatSet ? ssqlFindTO.toString() : ssqlFindTOInCategory.toString();
                if (!fullLoad) {
                    sql = sqlextra + sql.substring(sql.toLowerCase().indexOf("from"));
                    sql = correctHsqlDB(sql);
                }
                // Each of these steps inserts its condition directly after "where", so the last
                // one applied comes first. The final order is validity filter, project filter,
                // search conditions, then the query's own conditions.
                sql = insertStringFromWhere(sql, getSqlSearch(text));
                sql = setProjectId(projektid, sql);
                // When elapsed is false, only rows valid at this moment and with a status other
                // than 3 are kept. The current time is written into the SQL text as a number and
                // read twice, so the two bounds can differ by a millisecond.
                if (!elapsed) {
                    int indexOfWhere = sql.toLowerCase().indexOf("where");
                    String t1 = sql.substring(0, indexOfWhere + 5);
                    String t2 = sql.substring(indexOfWhere + 6, sql.length());
                    sql = t1 + " gueltigbis > " + System.currentTimeMillis() + " and gueltigab <= " + System.currentTimeMillis() +
                          " and status <> 3 and " + t2;
                }

                sqlFindTB = con.prepareStatement(sql);
                // Only the category query receives a parameter, and it is always at position 1.
                if (!noKatSet) {
                    sqlFindTB.setInt(1, kategorieID.intValue());
                }
                rs = sqlFindTB.executeQuery();

                loadResult(con, result, status, rs, fullLoad, false);
            }
        } catch (SQLException ex) {
            throw ex;
        } catch (Exception e) {
            Log.exception(e, true);
        } catch (Throwable e) {
            Log.exceptionThrowable(e);
        } finally {
            if (rs != null) {
                rs.close();
            }
            if (sqlFindTB != null) {
                sqlFindTB.close();
            }
        }
        // Values come out of a Hashtable, so callers must not rely on any order.
        return new ArrayList<ITextObject>(result.values());
    }

    /**
     * On HSQLDB every occurrence of textbaustein.position is renamed to textbaustein.position_c,
     * including those inside the short column list.
     */
    private String correctHsqlDB(String sql) {
        if (MXProperties.isHsqlDB()) {
            sql = sql.replaceAll("textbaustein.position", "textbaustein.position_c");
        }
        return sql;
    }

    /**
     * Adds each row's text object to result under its id, so a later row for the same id replaces
     * an earlier one. A status of -1 accepts every row. Any other status accepts a row when its
     * status matches or isVerified holds at the current time. With version set, the "version"
     * column is copied onto the object.
     */
    private void loadResult(Connection con, Map<Integer, ITextObject> result, Integer status, ResultSet rs, boolean fullload,
                            boolean version) throws SQLException {
        while (rs.next()) {
            ITextObject tb = createTextObject(con, rs, fullload);
            if (version) {
                tb.setVersion(rs.getInt("version"));
            }
            if (status.intValue() == -1 || tb.getStatus() == status.intValue() || tb.isVerified(System.currentTimeMillis()))
            {
                result.put(tb.getId(), tb);
            }
        }
    }

    /**
     * Expects the SQL to contain "where" followed by one separator character, which is dropped.
     * With projectId 7, "... where x = ?" becomes "... where (textbaustein.projektid=-1 or
     * textbaustein.projektid=7) and x = ?". A projectId of -2 leaves the SQL unchanged.
     */
    private String setProjectId(Integer projectId, String sql) {
        if (projectId.intValue() != -2) {
            int indexOfWhere = sql.toLowerCase().indexOf("where");
            String teil2 = sql.substring(indexOfWhere + 6, sql.length());
            String teil1 = sql.substring(0, indexOfWhere + 5) + " (textbaustein.projektid=-1 or textbaustein.projektid=" + projectId.intValue() +
                           ") and ";
            sql = teil1 + teil2;
        }
        return sql;
    }

    /**
     * Same splice as setProjectId, but for history queries, where the text table is addressed as
     * t.
     */
    private String setProjectIdForHistory(Integer projectId, String sql) {
        if (projectId.intValue() != -2) {
            int indexOfWhere = sql.toLowerCase().indexOf("where");
            String teil2 = sql.substring(indexOfWhere + 6, sql.length());
            String teil1 = sql.substring(0, indexOfWhere + 5) + " (t.projektid=-1 or t.projektid=" + projectId + ") and ";
            sql = teil1 + teil2;
        }
        return sql;
    }

    /**
     * Search words are ORed here, because conjunction is passed as false.
     */
    public List<ITextObject> getTextObjectHistories(Connection con, int projectId, int categoryId, String text, boolean loadLongText)
        throws SQLException {
        return getTextObjectHistoriesIntern(con, projectId, categoryId, text, loadLongText, false);
    }

    /**
     * Both branches bind the current time twice as the first two parameters. The category branch
     * also binds the category id third. Every row is accepted, whatever its status, and its
     * version is copied onto the object. Rows for the same id replace one another in row order.
     */
    private final List<ITextObject> getTextObjectHistoriesIntern(Connection con, int projectId, int categoryId, String text,
                                                                 boolean loadLongText, boolean conjunction) throws SQLException {
        Map<Integer, ITextObject> result = new HashMap<>();
        ResultSet rs = null;
        PreparedStatement sqlFindTB = null;
        try {
            // A category id of zero or below selects the query without a category.
            if (categoryId <= 0) {
                String sql = ssqlFindTOHist.toString();
                // With a null search text, getSqlSearchHist throws a NullPointerException, which
                // is caught below, so the method logs it and returns an empty list.
                sql = insertStringFromWhere(sql, getSqlSearchHist(text, conjunction));
                sql = setProjectIdForHistory(projectId, sql);
                Log.debug("TO-X:> " + sql);
                sqlFindTB = con.prepareStatement(sql);
                int pos = 0;
                // Each binding reads the clock separately, and the debug lines read it again, so
                // the logged times may differ from the bound ones.
                sqlFindTB.setLong(++pos, System.currentTimeMillis());
                sqlFindTB.setLong(++pos, System.currentTimeMillis());
                Log.debug("TO-X:> 1 = " + System.currentTimeMillis());
                Log.debug("TO-X:> 2 = " + System.currentTimeMillis());
                rs = sqlFindTB.executeQuery();
                loadResult(con, result, -1, rs, loadLongText, true);
            } else {
                String sql = ssqlFindTOInCategoryHist.toString();
                // Here the project filter is applied before the search conditions, so in this
                // branch the search conditions end up first after "where".
                sql = setProjectIdForHistory(projectId, sql);
                sql = insertStringFromWhere(sql, getSqlSearchHist(text, conjunction));

                Log.debug("TO-X:> " + sql);

                sqlFindTB = con.prepareStatement(sql);
                int pos = 0;
                sqlFindTB.setLong(++pos, System.currentTimeMillis());
                sqlFindTB.setLong(++pos, System.currentTimeMillis());
                Log.debug("TO-X:> 1 = " + System.currentTimeMillis());
                Log.debug("TO-X:> 2 = " + System.currentTimeMillis());
                sqlFindTB.setInt(++pos, categoryId);
                Log.debug("TO-X:> 3 = " + categoryId);
                rs = sqlFindTB.executeQuery();
                loadResult(con, result, -1, rs, loadLongText, true);
            }
        } catch (SQLException ex) {
            throw ex;
        } catch (Exception e) {
            Log.exception(e, true);
        } finally {
            // Unlike most readers here, a failure to close is not swallowed and surfaces as an
            // SQLException.
            DbUtils.close(rs);
            DbUtils.close(sqlFindTB);
        }
        return new ArrayList<ITextObject>(result.values());
    }

    /**
     * Returns "" for blank text. Otherwise it returns "((k1 OR k2) OR (l1 OR l2)) AND " over the
     * words of the text, where the k parts are on h.kurzb and the l parts on h.langb, and the
     * inner joiner is AND when conjunction is set. Each likeSettings result is cut at its last
     * "and" before the joiner.
     */
    private String getSqlSearchHist(String text, boolean conjunction) {
        if (text.trim().isEmpty()) {
            return "";
        }
        String temp = "((";
        String[] split = null;
        String conditon = conjunction ? "AND" : "OR";
        // The text is split at every single whitespace character, so two adjacent spaces also
        // produce an empty word.
        split = text.split("\\s");
        for (int i = 0; i < split.length; i++) {
            temp = this.likeSettings(temp, "h", "kurzb", split[i], false, true);
            if (temp.trim().length() > 0) {
                int index = temp.lastIndexOf("and");
                if (index > 0) {
                    // The joiner is added after every word except the last, so the group closes
                    // without a trailing AND or OR.
                    temp = temp.substring(0, index) + (i < split.length - 1 ? (conditon + " ") : "");
                }
            }
        }
        temp += ") OR (";
        for (int i = 0; i < split.length; i++) {
            temp = this.likeSettings(temp, "h", "langb", split[i], true, true);
            if (temp.trim().length() > 0) {
                int index = temp.lastIndexOf("and");
                if (index > 0) {
                    temp = temp.substring(0, index) + (i < split.length - 1 ? (conditon + " ") : "");
                }
            }
        }
        // The trailing " AND " lets the whole text be placed in front of the query's existing
        // conditions.
        temp += ")) AND ";
        return temp;
    }

    /**
     * Same result as load, to which it delegates.
     */
    @Deprecated
    public ITextObject loadWithID(Connection con, int id) throws SQLException {
        return load(con, id);
    }

    /**
     * Loads one text object in full through the history query, bound to the current time twice and
     * then the id. Only the first row is used, and its "version" is copied onto the object.
     * Returns null when there is no row or on a non-SQL failure.
     */
    public ITextObject load(Connection con, int id) throws SQLException {

        PreparedStatement selectTB = null;
        ResultSet rs = null;
        try {
            ITextObject ts;
            Log.message("##time##" + System.currentTimeMillis());
            // Logs the current time as a marker at message level each time the method is called.
            String sql = sselectTOHist.toString();
            selectTB = con.prepareStatement(sql);

            int pos = 0;
            selectTB.setLong(++pos, System.currentTimeMillis());
            selectTB.setLong(++pos, System.currentTimeMillis());
            selectTB.setInt(++pos, id);
            rs = selectTB.executeQuery();
            if (!rs.next()) {
                return null;
            }
            ts = createTextObject(con, rs, true);

            ts.setVersion(rs.getInt("version"));
            return ts;
        } catch (SQLException ex) {
            throw ex;
        } catch (Exception ex) {
            Log.exception(ex, true);
            return null;
        } finally {
            DbUtils.closeQuietly(rs);
            DbUtils.closeQuietly(selectTB);
        }
    }

    @Deprecated
    public ITextObject loadSelfServiceWithID(Connection con, int id) throws SQLException {
        return loadSelfService(con, id);
    }

    /**
     * Binds the current time twice and then the id on the self-service history query. Returns a
     * fully loaded object, or null when there is no row or on a non-SQL failure. No version is
     * set.
     */
    public ITextObject loadSelfService(Connection con, int id) throws SQLException {
        PreparedStatement selectTB = null;
        ResultSet rs = null;
        try {
            String sql = sselectTOSelfServiceHist.toString();
            selectTB = con.prepareStatement(sql);
            int pos = 0;
            selectTB.setLong(++pos, System.currentTimeMillis());
            selectTB.setLong(++pos, System.currentTimeMillis());
            selectTB.setInt(++pos, id);
            rs = selectTB.executeQuery();
            if (rs.next()) {
                ITextObject ts = createTextObject(con, rs, true);
                rs.close();
                selectTB.close();
                return ts;
            } else {
                rs.close();
                selectTB.close();
                return null;
            }
        } catch (SQLException ex) {
            throw ex;
        } catch (Exception ex) {
            Log.exception(ex, true);
            return null;
        } finally {
            DbUtils.closeQuietly(rs);
            DbUtils.closeQuietly(selectTB);
        }
    }

    @Deprecated
    public ITextObject loadSelfServiceWithIDAktuell(Connection con, int id) throws SQLException {
        return loadSelfServiceActual(con, id);
    }

    /**
     * Same bindings and null cases as loadSelfService, using the query from the
     * "selectTOSelfServiceHistAktuell" key.
     */
    public ITextObject loadSelfServiceActual(Connection con, int id) throws SQLException {

        PreparedStatement selectTB = null;
        ResultSet rs = null;
        try {
            ITextObject ts;
            String sql = sselectTOSelfServiceHistAktuell.toString();
            selectTB = con.prepareStatement(sql);
            int pos = 0;
            selectTB.setLong(++pos, System.currentTimeMillis());
            selectTB.setLong(++pos, System.currentTimeMillis());
            selectTB.setInt(++pos, id);
            rs = selectTB.executeQuery();
            if (!rs.next()) {
                return null;
            }
            ts = createTextObject(con, rs, true);

            return ts;
        } catch (SQLException ex) {
            throw ex;
        } catch (Exception ex) {
            Log.exception(ex, true);
            return null;
        } finally {
            DbUtils.closeQuietly(rs);
            DbUtils.closeQuietly(selectTB);
        }
    }

    @Deprecated
    public ITextObject loadWithIDDirty(Connection con, int id) throws SQLException {
        return loadDirty(con, id);
    }

    /**
     * Reads through the plain select, bound to the id alone with no time bounds, and loads the
     * object in full without setting a version.
     */
    public ITextObject loadDirty(Connection con, int id) throws SQLException {
        PreparedStatement selectTB = null;
        ResultSet rs = null;
        try {
            ITextObject ts;
            String sql = sselectTO.toString();
            selectTB = con.prepareStatement(sql);
            int pos = 0;
            selectTB.setInt(++pos, id);
            rs = selectTB.executeQuery();
            if (!rs.next()) {
                return null;
            }
            ts = createTextObject(con, rs, true);

            return ts;
        } catch (SQLException ex) {
            throw ex;
        } catch (Exception ex) {
            Log.exception(ex, true);
            return null;
        } finally {
            DbUtils.closeQuietly(rs);
            DbUtils.closeQuietly(selectTB);
        }
    }

    @Deprecated
    public ITextObject loadWithIDWithoutContent(Connection con, int id) throws SQLException {
        return loadShort(con, id);
    }

    /**
     * Runs the same query and bindings as load but builds the object with fullLoad false and sets
     * no version.
     */
    @Override
    public ITextObject loadShort(Connection con, int id) throws SQLException {
        PreparedStatement selectTB = null;
        ResultSet rs = null;
        try {
            ITextObject ts;
            String sql = sselectTOHist.toString();
            selectTB = con.prepareStatement(sql);
            int pos = 0;
            selectTB.setLong(++pos, System.currentTimeMillis());
            selectTB.setLong(++pos, System.currentTimeMillis());
            selectTB.setInt(++pos, id);
            rs = selectTB.executeQuery();
            if (rs.next()) {
                ts = createTextObject(con, rs, false);
                rs.close();
                selectTB.close();
                return ts;
            }
            rs.close();
            selectTB.close();
            return null;
        } catch (SQLException ex) {
            throw ex;
        } catch (Exception ex) {
            Log.exception(ex, true);
            return null;
        } finally {
            DbUtils.closeQuietly(rs);
            DbUtils.closeQuietly(selectTB);
        }
    }

    @Deprecated
    public List<ITextObject> loadWithQuestionId(Connection con, int questionId) throws SQLException {
        return loadForQuestion(con, questionId);
    }

    /**
     * Returns every text object linked to the question, fully loaded, in row order. On a non-SQL
     * failure an empty list is returned instead of an exception.
     */
    public List<ITextObject> loadForQuestion(Connection con, int questionId) throws SQLException {
        PreparedStatement sqlFindTBFuerFrage = null;
        ResultSet rs = null;
        try {
            String sql = ssqlFindTOForQuestion.toString();
            sqlFindTBFuerFrage = con.prepareStatement(sql);
            sqlFindTBFuerFrage.setInt(1, questionId);
            rs = sqlFindTBFuerFrage.executeQuery();
            List<ITextObject> result = new ArrayList<ITextObject>();
            while (rs.next()) {
                result.add(createTextObject(con, rs, true));
            }
            rs.close();
            sqlFindTBFuerFrage.close();
            return result;
        } catch (SQLException ex) {
            throw ex;
        } catch (Exception ex) {
            Log.exception(ex, true);
            return new Vector<ITextObject>();
        } finally {
            DbUtils.closeQuietly(rs);
            DbUtils.closeQuietly(sqlFindTBFuerFrage);
        }
    }

    /**
     * Uses the object's current status.
     */
    public ITextObject loadCategory(Connection con, ITextObject to) throws SQLException {
        return loadCategory(con, to, to.getStatus());
    }

    /**
     * Replaces the object's category ids with those stored for its id, the given status and a
     * version. The version is 0, except for status 2 or 3, where it is getMaxHistory.
     * setCategoryInTextObject writes those statuses under getMaxHistory plus one, so the two agree
     * once writeHistory has added that next version.
     */
    public ITextObject loadCategory(Connection con, ITextObject to, int status) throws SQLException {
        PreparedStatement sqlFindCategory = null;
        ResultSet rs = null;
        List<Integer> result;
        try {
            result = new ArrayList<Integer>();
            sqlFindCategory = con.prepareStatement(ssqlFindCategory.toString());
            sqlFindCategory.setInt(1, to.getId());
            sqlFindCategory.setInt(2, status);
            int version = 0;
            if (status == 2 || status == 3) {
                version = getMaxHistory(con, to);
            }
            sqlFindCategory.setInt(3, version);
            rs = sqlFindCategory.executeQuery();
            while (rs.next()) {
                // Ids are added in the order the query returns them; nothing here sorts them or
                // removes duplicates.
                result.add(getCategoryId(rs));
            }
            rs.close();
            sqlFindCategory.close();
            to.setCategoryIds(result);
        } catch (SQLException ex) {
            throw ex;
        } catch (Exception ex) {
            Log.exception(ex, true);
            return to;
        } finally {
            DbUtils.closeQuietly(rs);
            DbUtils.closeQuietly(sqlFindCategory);
        }
        return to;
    }

    /**
     * Speichert eine Liste von ITextObjectInfos in der angegebenen Subprojekt ID.
     *
     * @param con
     *            Verbindung zur Datenbank.
     * @param subprojectId
     *            ID des Subprojekts.
     * @param teilprojektTextbausteine
     *            {@link ITextObjectInfo}.
     * @throws SQLException
     *             Fehler beim Zugriff auf die Datenbank.
     */
    public void setTextObjectsInfosInSubproject(Connection con,
                                                int subprojectId,
                                                List<ITextObjectInfo> teilprojektTextbausteine) throws SQLException {
        // Deletes every link of the subproject first, then inserts one per info. An empty list
        // leaves the subproject with no links, and a duplicate id is inserted twice. If the list
        // is null, the delete has already run when the failure is logged.
        PreparedStatement sqlDeleteTeilprojekte = null;
        PreparedStatement sqlInsertTeilprojekte = null;
        try {
            sqlDeleteTeilprojekte = con.prepareStatement(ssqlDeleteSubprojects.toString());
            sqlDeleteTeilprojekte.setInt(1, subprojectId);
            sqlDeleteTeilprojekte.executeUpdate();
            sqlDeleteTeilprojekte.close();
            sqlInsertTeilprojekte = con.prepareStatement(ssqlInsertSubprojects.toString());
            // A single prepared insert is reused for every item, rebinding text object id and
            // subproject id each time.
            for (ITextObjectInfo iTextObjectInfo : teilprojektTextbausteine) {
                sqlInsertTeilprojekte.setInt(1, iTextObjectInfo.getId());
                sqlInsertTeilprojekte.setInt(2, subprojectId);
                sqlInsertTeilprojekte.executeUpdate();
            }
            sqlInsertTeilprojekte.close();
        } catch (SQLException ex) {
            throw ex;
        } catch (Exception ex) {
            Log.exception(ex, true);
        } finally {
            DbUtils.closeQuietly(sqlDeleteTeilprojekte);
            DbUtils.closeQuietly(sqlInsertTeilprojekte);
        }
    }

    /**
     * Same delete-then-insert replacement as setTextObjectsInfosInSubproject, taking the ids from
     * full text objects.
     */
    public void setTextObjectsInSubproject(Connection con, int subprojectId, List<ITextObject> teilprojektTextbausteine)
        throws SQLException {
        PreparedStatement sqlDeleteTeilprojekte = null;
        PreparedStatement sqlInsertTeilprojekte = null;
        try {
            sqlDeleteTeilprojekte = con.prepareStatement(ssqlDeleteSubprojects.toString());
            sqlDeleteTeilprojekte.setInt(1, subprojectId);
            sqlDeleteTeilprojekte.executeUpdate();
            sqlDeleteTeilprojekte.close();
            ITextObject tb;
            sqlInsertTeilprojekte = con.prepareStatement(ssqlInsertSubprojects.toString());
            for (int i = 0; i < teilprojektTextbausteine.size(); i++) {
                tb = teilprojektTextbausteine.get(i);
                sqlInsertTeilprojekte.setInt(1, tb.getId());
                sqlInsertTeilprojekte.setInt(2, subprojectId);
                sqlInsertTeilprojekte.executeUpdate();
            }
            sqlInsertTeilprojekte.close();
        } catch (SQLException ex) {
            throw ex;
        } catch (Exception ex) {
            Log.exception(ex, true);
        } finally {
            DbUtils.closeQuietly(sqlDeleteTeilprojekte);
            DbUtils.closeQuietly(sqlInsertTeilprojekte);
        }
    }

    /**
     * Replaces every priority row of the text object with one row per category, holding that
     * category's priority and id. It returns true on success and after a non-SQL failure, which is
     * only logged, so callers learn of SQL failures only through the exception.
     */
    public boolean storePriority(Connection con, List<ITextCategory> category, int textObjectId) throws SQLException {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            // Clearing first makes the call a full replacement. An empty category list leaves the
            // text object without priorities.
            ps = con.prepareStatement("delete from katagorie_tb_prio where tbid = ?");
            ps.setInt(1, textObjectId);
            ps.executeUpdate();
            DbUtils.close(ps);
            for (ITextCategory cat : category) {
                ps = con.prepareStatement("insert into katagorie_tb_prio (prio, katid,tbid) values(?,?,?)");
                ps.setInt(1, cat.getPriority());
                ps.setInt(2, cat.getId());
                ps.setInt(3, textObjectId);
                ps.executeUpdate();
                DbUtils.close(ps);
            }
        } catch (SQLException ex) {
            throw ex;
        } catch (Exception ex) {
            Log.exception(ex, true);
            // Rows inserted before the failure stay in place.
            return true;
        } finally {
            DbUtils.closeQuietly(rs);
            DbUtils.closeQuietly(ps);
        }
        return true;

    }

    /**
     * Maps category id to priority for the text object; if a category appears twice, the last row
     * read wins.
     */
    public Map<Integer, Integer> getPriority(Connection con, int textObjectId) throws SQLException {
        PreparedStatement ps = null;
        ResultSet rs = null;
        Map<Integer, Integer> ht;
        try {
            try {
                ht = new HashMap<Integer, Integer>();
                ps = con.prepareStatement("select katid, prio from katagorie_tb_prio where tbid = ?");
                ps.setInt(1, textObjectId);
                rs = ps.executeQuery();
                while (rs.next()) {
                    int katid = rs.getInt("katid");
                    int prio = rs.getInt("prio");
                    ht.put(katid, prio);
                }
            } catch (SQLException ex) {
                throw ex;
            } catch (Exception ex) {
                Log.exception(ex, true);
                // A non-SQL failure yields an empty map that cannot be modified.
                ht = Collections.emptyMap();
            }
        } finally {
            DbUtils.closeQuietly(rs);
            DbUtils.closeQuietly(ps);
        }
        return ht;
    }

    /**
     * Ersetzt die Kategoriezuordnungen des Textbausteins fuer den angegebenen Status.
     *
     * @param con
     *            Verbindung zur Datenbank.
     * @param tb
     *            Textbaustein mit den zu speichernden Kategorie-IDs.
     * @param status
     *            Status, unter dem die Zuordnungen gespeichert werden.
     * @throws SQLException
     *             Fehler beim Zugriff auf die Datenbank
     */
    public void setCategoryInTextObject(Connection con, ITextObject tb, int status) throws SQLException {
        // For status 2 or 3, the version becomes getMaxHistory plus one and an extra delete runs
        // first. For any other status the version stays 0. Status 4 uses the integration delete
        // bound to the id alone; every other status deletes by id, the object's own status and the
        // version. The categories are then inserted with the status argument, which need not equal
        // the object's own status used by the delete.
        PreparedStatement sqlDeleteKategorie = null;
        PreparedStatement sqlInsertKategorie = null;
        try {
            int version = 0;
            switch (status) {
                case 2:
                    version = getMaxHistory(con, tb) + 1;
                    sqlDeleteKategorie = con.prepareStatement(ssqlDeleteCategory.toString());
                    sqlDeleteKategorie.setInt(1, tb.getId());
                    // For status 2, the rows under the object's previous state and version 0 are
                    // removed.
                    sqlDeleteKategorie.setInt(2, tb.getPreviousState());
                    sqlDeleteKategorie.setInt(3, 0);
                    sqlDeleteKategorie.executeUpdate();
                    DbUtils.close(sqlDeleteKategorie);
                    break;
                case 3:
                    version = getMaxHistory(con, tb) + 1;
                    sqlDeleteKategorie = con.prepareStatement(ssqlDeleteCategory.toString());
                    sqlDeleteKategorie.setInt(1, tb.getId());
                    // For status 3, the rows under status 1 and version 0 are removed.
                    sqlDeleteKategorie.setInt(2, 1);
                    sqlDeleteKategorie.setInt(3, 0);
                    sqlDeleteKategorie.executeUpdate();
                    DbUtils.close(sqlDeleteKategorie);
                    break;
            }
            // The statement from the switch was already closed, so reusing the variable only
            // leaves the new statement for the finally block to close.
            sqlDeleteKategorie = con.prepareStatement(
                                                      status != 4 ? ssqlDeleteCategory.toString() :
                                                          ssqlDeleteCategoryIntegration.toString());
            sqlDeleteKategorie.setInt(1, tb.getId());
            if (status != 4) {
                sqlDeleteKategorie.setInt(2, tb.getStatus());
                sqlDeleteKategorie.setInt(3, version);
            }
            sqlDeleteKategorie.executeUpdate();
            // Each category id becomes one row of category id, text object id, status and version.
            // An empty list leaves only the delete done above.
            List<Integer> v = tb.getCategoryIds();
            sqlInsertKategorie = con.prepareStatement(ssqlInsertCategory.toString());
            for (Integer integer : v) {
                sqlInsertKategorie.setInt(1, integer);
                sqlInsertKategorie.setInt(2, tb.getId());
                sqlInsertKategorie.setInt(3, status);
                sqlInsertKategorie.setInt(4, version);
                sqlInsertKategorie.executeUpdate();
            }
        } catch (SQLException ex) {
            throw ex;
        } catch (Exception ex) {
            Log.exception(ex, true);
            return;
        } finally {
            DbUtils.close(sqlDeleteKategorie);
            DbUtils.close(sqlInsertKategorie);
        }
    }

    /**
     * Removes every history row of the text object; it returns true on success and false after a
     * non-SQL failure, which is logged.
     */
    public boolean deleteAllTextObjectHistory(Connection con, int tbId) throws SQLException {
        boolean result = false;
        PreparedStatement st = null;
        try {
            String sql = "delete from history_tb_log where tbid = ?";
            st = con.prepareStatement("delete from history_tb_log where tbid = ?");
            st.setInt(1, tbId);
            st.executeUpdate();
            result = true;
        } catch (SQLException e) {
            throw e;
        } catch (Exception ex) {
            Log.exception(ex, true);
            result = false;
        } finally {
            DbUtils.closeQuietly(st);
        }
        return result;

    }

    /**
     * Writes one history row and a versioned copy of every document of the text object. With
     * history null, the validity of the existing rows is adjusted first, and the new row takes
     * version getMaxHistory plus one and the text object's values. With a history object, its
     * values and its version are written unchanged. Returns false after a non-SQL failure.
     */
    public boolean writeHistory(Connection con, ITextObject to, ITextHistory history, int operatorid, int active,
                                long releaseDate) throws SQLException {
        try {
            PreparedStatement st = null;
            ResultSet rs = null;
            int maxversion;
            try {
                maxversion = 0;
                boolean importHistoryObject = history != null;
                // Validity corrections run before getMaxHistory is read; they change validity
                // bounds, not the version numbers.
                if (!importHistoryObject) {
                    clearHistory(con, to);
                }
                maxversion = getMaxHistory(con, to);

                int id = ServerSequencer.GetId("history_tb_log");
                st = con.prepareStatement(ssqlInsertTextModuleHistoryExt.toString());
                int pos = 0;
                st.setInt(++pos, id);
                st.setInt(++pos, to.getId());
                // With two existing versions, getMaxHistory gives 2 and this row becomes version
                // 3; an imported entry keeps its own number even if it is already taken.
                st.setInt(++pos, importHistoryObject ? history.getVersion() : maxversion + 1);
                // An active value of 0 is stored as 1 and any other value as 2. loadHistory reads
                // 2 as inactive and every other value as active.
                st.setInt(++pos, active == 0 ? 1 : 2);
                st.setString(++pos, importHistoryObject ? UTFCodec.encode(history.getTitle(), 255) : UTFCodec.encode(to.getShortDescription(),
                                                                                                                     255));
                // Imported long texts are written as they are, without encoding; loadHistory reads
                // langb back without decoding, so the two match.
                st.setString(++pos, importHistoryObject ? history.getLongTerm() : UTFCodec.encode(to.getLongDescription()));
                st.setString(++pos,
                             importHistoryObject ? history.getSelfServiceLongTerm() :
                                 UTFCodec.encode(to.getSelfServiceLongDescription()));
                st.setLong(++pos, importHistoryObject ? history.getValidFrom() : to.getValidFrom());
                st.setLong(++pos, importHistoryObject ? history.getValidTo() : to.getValidTo());
                st.setLong(++pos, importHistoryObject ? history.getRelease() : releaseDate);
                st.setString(++pos, importHistoryObject ? UTFCodec.encode(history.getSelfServiceShortTerm(), 255) : UTFCodec
                                                       .encode(to.getSelfServiceShortDescription(),
                                                               255));
                st.setLong(++pos, importHistoryObject ? history.getOrigValidFrom() : to.getValidFrom());
                st.setLong(++pos, importHistoryObject ? history.getOrigValidTo() : to.getValidTo());
                st.setInt(++pos, importHistoryObject ? history.getChangedby() : operatorid);
                st.setLong(++pos, importHistoryObject ? history.getChangedat() : System.currentTimeMillis());
                st.setInt(++pos, importHistoryObject ? (history.isEmailText() ? 1 : 0) : (to.isEmailText() ? 1 : 0));
                st.setInt(++pos, importHistoryObject ? (history.isSelfservice() ? 1 : 0) : (to.isSelfService() ? 1 : 0));
                st.setString(++pos, UTFCodec.encode(importHistoryObject ? history.getKeywords() : to.getKeywords()));
                // Language and position always come from the text object, even for an imported
                // entry.
                st.setInt(++pos, to.getLanguage());
                st.setInt(++pos, to.getPosition());
                st.executeUpdate();
                List<ITextDocument> historyDocuments = to.getDocuments();
                // Each document is reloaded and stored again as new under the version of the
                // history entry written above.
                for (ITextDocument document : historyDocuments) {
                    // Documents are loaded and stored through the document API under -30 and the
                    // text object's id. Marking them new makes the store add fresh rows under the
                    // history version instead of changing the current ones.
                    document.setBuffer(API.getServerAPI().getDocumentAPI().loadDocumentBuffer(con, -30,
                                                                                              to.getId(),
                                                                                              document));
                    document.setVersionNumber(importHistoryObject ? history.getVersion() : maxversion + 1);
                    document.markNew();
                }
                API.getServerAPI().getDocumentAPI().storeDocuments(con, -30, to.getId(), historyDocuments);
            } finally {
                DbUtils.closeQuietly(rs);
                DbUtils.closeQuietly(st);
            }
        } catch (SQLException ex) {
            throw ex;
        } catch (Exception ex) {
            Log.exception(ex, true);
            // Statements that already ran, such as the history insert, are not undone here.
            return false;
        }
        return true;
    }

    /**
     * Runs the validity-to correction before the validity-from correction. Returns true when both
     * succeed and false after a non-SQL failure, which is logged.
     */
    public boolean clearHistory(Connection con, ITextObject obj) throws SQLException {
        PreparedStatement st = null;
        try {
            correctValidTo(con, obj);
            correct_validFrom(con, obj);
        } catch (SQLException e) {
            throw e;
        } catch (Exception ex) {
            Log.exception(ex, true);
            return false;
        } finally {
            DbUtils.closeQuietly(st);
        }
        return true;
    }

    /**
     * Binds the object's valid-from, its id, its valid-from again and its valid-to, in that order,
     * so the property SQL must use exactly these four placeholders.
     */
    private void correctValidTo(Connection con, ITextObject textModule) throws SQLException {
        PreparedStatement st = null;
        try {
            st = con.prepareStatement(ssqlCorrectValidTo.toString());
            int pos = 0;
            st.setLong(++pos, textModule.getValidFrom());
            st.setInt(++pos, textModule.getId());
            st.setLong(++pos, textModule.getValidFrom());
            st.setLong(++pos, textModule.getValidTo());
            st.executeUpdate();
        } finally {
            DbUtils.closeQuietly(st);
        }
    }

    /**
     * Binds only the object's id.
     */
    private void correct_validFrom(Connection con, ITextObject textModule) throws SQLException {
        PreparedStatement st = null;
        try {
            st = con.prepareStatement(ssqlCorrectValidFrom.toString());
            int pos = 0;
            st.setInt(++pos, textModule.getId());
            st.executeUpdate();
        } finally {
            DbUtils.closeQuietly(st);
        }
    }

    /**
     * Returns the history entries newest first by gueltigvon, then gueltigbis. The list is empty
     * when none exist and null after a non-SQL failure.
     */
    public List<ITextHistory> loadHistory(Connection con, ITextObject obj) throws SQLException {
        PreparedStatement st = null;
        ResultSet rs = null;
        List<ITextHistory> result = new ArrayList<ITextHistory>();
        try {
            String sql = "select * from history_tb_log where tbid = ? order by gueltigvon desc, gueltigbis desc";
            try {
                // Only kurzb, selfservicekurzbez and keywords are decoded; langb and service_langb
                // are taken as stored, matching how writeHistory writes imported long texts.
                st = con.prepareStatement("select * from history_tb_log where tbid = ? order by gueltigvon desc, gueltigbis desc");
                st.setInt(1, obj.getId());
                rs = st.executeQuery();
                while (rs.next()) {
                    ITextHistory hist = new History();
                    hist.setVersion(rs.getInt("version"));
                    // Only the value 2 means inactive, so any other stored value, including 0, is
                    // read as active.
                    hist.setActive(rs.getInt("aktiv") == 2 ? false : true);
                    hist.setTitle(UTFCodec.decode(rs.getString("kurzb")));
                    hist.setLongTerm(rs.getString("langb"));
                    hist.setSelfServiceLongTerm(rs.getString("service_langb"));
                    hist.setValidFrom(rs.getLong("gueltigvon"));
                    hist.setValidTo(rs.getLong("gueltigbis"));
                    hist.setRelease(rs.getLong("freigabedatum"));
                    hist.setSelfServiceShortTerm(UTFCodec.decode(rs.getString("selfservicekurzbez")));
                    hist.setOrigValidFrom(rs.getLong("origgueltigab"));
                    hist.setOrigValidTo(rs.getLong("origgueltigbis"));
                    hist.setChangedby(rs.getInt("changedby"));
                    hist.setChangedat(rs.getLong("changedat"));
                    hist.setEmailText(rs.getInt("emailtext") == 1);
                    hist.setSelfservice(rs.getInt("selfservice") == 1);
                    hist.setKeywords(UTFCodec.decode(rs.getString("keywords")));
                    result.add(hist);
                }
            } catch (SQLException e) {
                throw e;
            } catch (Exception ex) {
                Log.exception(ex, true);
                return null;
            }
        } finally {
            DbUtils.closeQuietly(rs);
            DbUtils.closeQuietly(st);
        }
        return result;
    }

    /**
     * Returns the highest history version of the text object. A SQL MAX without grouping always
     * yields one row, and with no history rows it holds null, which getInt turns into 0. The next
     * version is therefore 1; with versions 1 to 3 this returns 3.
     */
    public int getMaxHistory(Connection con, ITextObject obj) throws SQLException {
        PreparedStatement st = null;
        ResultSet rs = null;
        // The initial 1 is only kept if the query returns no row at all.
        int result = 1;
        try {
            try {
                String sql = "select max(version) as maxid from history_tb_log where tbid = ?";
                st = con.prepareStatement("select max(version) as maxid from history_tb_log where tbid = ?");
                st.setInt(1, obj.getId());
                rs = st.executeQuery();
                if (rs.next()) {
                    result = rs.getInt("maxid");
                }
            } catch (SQLException e) {
                throw e;
            }
        } finally {
            DbUtils.closeQuietly(rs);
            DbUtils.closeQuietly(st);
        }
        return result;
    }

    /**
     * Liefert die Historien gefiltert nach den angegebenen Sprachen. Ohne Sprachen oder mit Sprache -1
     * werden alle Sprachen geliefert.
     */
    public List<ITextObject> getTextObjectHistories(Connection con, int projectId, int categoryId, String text,
                                                    boolean loadLongText, boolean conjunction, Set<Language> languages)
        throws SQLException {
        // Filters the history result by language. Starting from languages 2 and 5, text objects in
        // language 2 and -1 are kept and one in language 7 is dropped. The output keeps the order
        // of the underlying result, which has none.
        List<ITextObject> realResult = new ArrayList<>();
        List<ITextObject> result = getTextObjectHistoriesIntern(con, projectId, categoryId, text, loadLongText, conjunction);
        Set<Integer> intLanguageSet = new HashSet<>();
        boolean allLang = false;
        // A null or empty set selects every language.
        if (languages == null || languages.isEmpty()) {
            allLang = true;
        } else {
            for (Language lang : languages) {
                if (lang != null) {
                    int id = lang.getId();
                    // A language with id -1 anywhere in the set also selects every language; null
                    // entries are skipped.
                    if (id == -1) {
                        allLang = true;
                        break;
                    }
                    intLanguageSet.add(id);
                }
            }
        }
        // Text objects whose own language is -1 are kept under every filter.
        for (ITextObject iTextObject : result) {
            int toLang = iTextObject.getLanguage();
            if (allLang || toLang == -1 || intLanguageSet.contains(toLang))
            {
                realResult.add(iTextObject);
            }
        }
        return realResult;
    }
}
