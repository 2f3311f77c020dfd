/*
 * Adds category meta data (project id, web title, published flag) to categories as they are loaded
 * and stored, and manages integration copies of text objects, held as history_tb_log rows with
 * aktiv = 3 whose category links use status 4. Loading a category walks its tree and reads each
 * kategorie_meta row, inserting a default row where none exists. Storing a category inserts or
 * updates that row after a count query. The other public methods read and write integration rows
 * and category links, and leave object creation and link storage to the server text object API.
 * Most failures are logged and swallowed rather than thrown.
 */
package de.zalronix.mediatrix.extension.textobjects.extension;

import de.zalronix.base.MXProperties;
import de.zalronix.base.MXString;
import de.zalronix.base.tools.connect.ServerSequencer;
import de.zalronix.base.tools.encoder.UTFCodec;
import de.zalronix.mediatrix.api.API;
import de.zalronix.mediatrix.api.interfaces.IErpsData;
import de.zalronix.mediatrix.api.interfaces.textobjects.ITextCategory;
import de.zalronix.mediatrix.api.interfaces.textobjects.ITextObject;
import de.zalronix.mediatrix.api.server.ISTextObject;
import de.zalronix.mediatrix.data.Category;
import de.zalronix.mediatrix.data.TextObject;
import de.zalronix.mediatrix.api.interfaces.businessrules.client.IClientTextObject;
import de.zalronix.mediatrix.modules.businessrules.DefaultMediatrixExtension;
import de.zalronix.mediatrix.modules.businessrules.MXExtension;
import de.zalronix.mediatrix.modules.tools.logger.Log;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.dbutils.DbUtils;

@MXExtension(prefix = "tox")
public class TextObjectExtension extends DefaultMediatrixExtension {

    /**
     * SQL for inserting an integration history row, read from properties; its placeholders must
     * match, in order, the twenty values bound in storeIntegration.
     */
    private final MXString ssqlInsertTextbausteinHistoryExt;
    /**
     * SQL for reading one integration text; it takes the text id as its only parameter, and its
     * result set is handed to createTextObject.
     */
    private final MXString ssqlloadISText;
    /**
     * Static, so every instance shares it; once set, later register calls return at once for as
     * long as the class stays loaded.
     */
    private static boolean registered = false;


    public TextObjectExtension() {
        // The SQL texts are looked up by the runtime class of the text object API, so the server
        // API must already be available when this extension is built.
        Class<? extends ISTextObject> clazz = API.getServerAPI().getTextObjectAPI().getClass();
        MXProperties p = MXProperties.loadForClass(clazz);
        ssqlInsertTextbausteinHistoryExt = p.get("sqlInsertTextbausteinHistoryExt");
        ssqlloadISText = p.get("ssqlloadISText");
    }

    @Override
    public void register(Connection con) {
        if (registered) {
            return;
        }
        registered = true;
        Log.debug("TO>\nTO> Textverwaltung registriert");
    }

    @Override
    public IErpsData load(Connection con, IErpsData data) {
        // Only categories get meta data; any other data comes back untouched, and the same object
        // is always returned.
        if (data instanceof Category) {
            loadMetaData(con, (Category) data);
        }

        return data;
    }


    @Override
    public void store(Connection con, IErpsData data, int storedBy) {
        Log.debug("TO-X:> Store: " + data.getClass().getName());

        // Both store overloads do the same work; service and storedBy are not used.
        if (data instanceof Category) {
            storeMetaData(con, (Category) data);
        }
    }

    @Override
    public void store(Connection con, IErpsData data, int service, int storedBy) {
        Log.debug("TO-X:> Store: " + data.getClass().getName());

        if (data instanceof Category) {
            storeMetaData(con, (Category) data);
        }
    }

    /**
     * Chooses INSERT or UPDATE by a prior count query; the web title is trimmed and the flag is
     * written as 1 or 0, so a null web title throws inside the try and is only logged.
     */
    private void storeMetaData(Connection con, Category data) {
        PreparedStatement pi = null;
        try {
            // If the count query fails, existsKategorie reports false, so an INSERT is tried.
            if (!existsKategorie(con, data)) {
                pi = con.prepareStatement("INSERT INTO kategorie_meta (projektid, webtitle, published, katid) VALUES (?,?,?,?)");
                int pos = 0;
                pi.setInt(++pos, data.getProjectId());
                pi.setString(++pos, data.getWebTitle().trim());
                pi.setInt(++pos, data.isPublished() ? 1 : 0);
                pi.setInt(++pos, data.getId());

                Log.debug("TO-X:> Neue Kategorie " + data.getShortDescription().trim() + " ID " + data.getId() + " Projekt: " + data.getProjectId());
                pi.executeUpdate();
                pi.close();
            } else {
                pi = con.prepareStatement("UPDATE kategorie_meta SET projektid = ?, webtitle = ?, published = ? WHERE katid = ?");
                int pos = 0;

                pi.setInt(++pos, data.getProjectId());
                pi.setString(++pos, data.getWebTitle().trim());
                pi.setInt(++pos, data.isPublished() ? 1 : 0);
                pi.setInt(++pos, data.getId());
                Log.debug("TO-X:> Update Kategorie " + data.getShortDescription().trim() + " ID " + data.getId() + " Projekt: " + data.getProjectId());
                pi.executeUpdate();
                pi.close();
            }
        } catch (Exception e) {
            Log.exception(e);
            Log.logerror(e);
        } finally {
            DbUtils.closeQuietly(pi);
        }
    }

    /**
     * Returns false both when no row exists and when the query throws, because count then stays 0.
     */
    private boolean existsKategorie(Connection con, Category data) {
        int count = 0;

        try {
            PreparedStatement pi = con.prepareStatement("SELECT COUNT(*) FROM kategorie_meta WHERE katid = ?");
            pi.setInt(1, data.getId());

            ResultSet rs = pi.executeQuery();
            // COUNT(*) always yields one row, so the result of next() is not checked.
            rs.next();
            count = rs.getInt(1);
            rs.close();
            pi.close();
        } catch (Exception e) {
            Log.exception(e);
        }

        return count != 0;

    }


    /**
     * Returns every integration row whose text object is not deleted; the literal 4 becomes each
     * object's status, and the list gathered so far is returned if an error occurs.
     */
    public List<ITextObject> loadIS(String dummy, Connection con) {
        List<ITextObject> res = new ArrayList<ITextObject>();

        try {
            Log.message("Lade IS-Texte");
            PreparedStatement ps = con.prepareStatement("select h.tbid AS id, " +
                " h.kurzb AS kurz_bez, " +
                " tb.projektid, " +
                " h.selfservice, " +
                " tb.selfserviceactive, " +
                " h.service_langb as selfservicelangbez, " +
                " h.emailtext, " +
                " 4 as status, " +
                " h.gueltigvon as gueltigab, " +
                " h.gueltigbis, " +
                " h.keywords, " +
                " tb.position, " +
                " h.selfservicekurzbez, " +
                " h.sprache " +
                " FROM history_tb_log h INNER JOIN textbaustein tb ON h.tbid = tb.id " +
                "  WHERE h.aktiv = 3 AND tb.geloeschtam = 0");

            ResultSet rs = ps.executeQuery();

            while (rs.next()) {
                ITextObject tb = API.getServerAPI().getTextObjectAPI().createTextObject(con, rs, false);
                // Integration texts get the category links stored under status 4, the same status
                // storeIntegration writes.
                API.getServerAPI().getTextObjectAPI().loadCategory(con, tb, 4);
                res.add(tb);
            }
            rs.close();
            ps.close();

        } catch (Exception e) {
            Log.exception(e);
        }
        return res;
    }

    /**
     * Falls back to the passed object when no row is found or the query fails; otherwise a newly
     * created object carrying its status 4 links is returned.
     */
    public ITextObject loadISText(TextObject text, Connection con) {
        ITextObject res = text;
        try {
            PreparedStatement ps = con.prepareStatement(ssqlloadISText.toString());
            ps.setInt(1, text.getId());

            ResultSet rs = ps.executeQuery();

            if (rs.next()) {
                res = API.getServerAPI().getTextObjectAPI().createTextObject(con, rs, true);
                API.getServerAPI().getTextObjectAPI().loadCategory(con, res, 4);
            }

            rs.close();
            ps.close();
        } catch (Exception e) {
            Log.exception(e);
        }
        return res;
    }


    /**
     * Deletes the integration history row and its status 4 links under whatever transaction mode
     * the connection has; TRUE is returned in every case, and failures are only logged.
     */
    public Boolean removeIntegration(TextObject text, Connection con) {

        try {
            PreparedStatement ps = con.prepareStatement("DELETE FROM history_tb_log WHERE tbid = ? AND aktiv = 3");
            ps.setInt(1, text.getId());
            ps.executeUpdate();
            ps.close();

            ps = con.prepareStatement("DELETE FROM textbaustein_kategorie WHERE t_id = ? AND tb_status = 4");
            ps.setInt(1, text.getId());
            ps.executeUpdate();
            ps.close();
        } catch (Exception e) {
            Log.exception(e);
        }

        return Boolean.TRUE;
    }

    public Object storeIntegration(TextObject text, Connection con) {
        PreparedStatement ps = null;
        boolean ownTx = false;
        Savepoint sp = null;
        try {
            // An unstored text is stored first so its id refers to a row; this happens before the
            // transaction below starts, so a later rollback does not undo it.
            if (!text.isStored()) {
                API.getServerAPI().getTextObjectAPI().store(con, text);
            }

            // With autocommit on, this method runs its own transaction and commits it; otherwise
            // it sets a savepoint inside the caller's transaction and leaves the commit to the
            // caller.
            ownTx = con.getAutoCommit();
            if (ownTx) {
                con.setAutoCommit(false);
            } else {
                sp = con.setSavepoint();
            }

            Log.debug("TO-X:> Speichere Integrationstext f\u00fcr " + text.getId());
            // Removing any earlier integration row first leaves exactly one aktiv = 3 row for the
            // text after a successful call.
            ps = con.prepareStatement("DELETE FROM history_tb_log WHERE tbid = ? AND aktiv = 3");
            ps.setInt(1, text.getId());

            ps.executeUpdate();
            ps.close();

            // The new row id comes from ServerSequencer, keyed by table name, not from the
            // database.
            int id = ServerSequencer.GetId("history_tb_log");

            ps = con.prepareStatement(ssqlInsertTextbausteinHistoryExt.toString());
            int pos = 0;

            ps.setInt(++pos, id);
            ps.setInt(++pos, text.getId());
            ps.setInt(++pos, 0); // Version 0 - Undo in der Integration nicht UNDO-fahig.
            ps.setInt(++pos, 3); // Aktiv = 3 (Integration)
            ps.setString(++pos, UTFCodec.encode(text.getShortDescription(), 255)); // Kurzbezeichnung
            ps.setString(++pos, text.getLongDescription()); // Emailtext
            ps.setString(++pos, text.getSelfServiceLongDescription()); // Langbezeichnung
            ps.setLong(++pos, text.getValidFrom());
            ps.setLong(++pos, text.getValidTo());
            ps.setLong(++pos, System.currentTimeMillis());
            ps.setString(++pos, UTFCodec.encode(text.getSelfServiceShortDescription())); // Service Kurz
            // The validity range and the current time are each bound twice because the properties
            // SQL repeats those columns.
            ps.setLong(++pos, text.getValidFrom());
            ps.setLong(++pos, text.getValidTo());
            ps.setInt(++pos, 0);
            ps.setLong(++pos, System.currentTimeMillis());
            ps.setInt(++pos, text.isEmailText() ? 1 : 0); // emailtextbit
            ps.setInt(++pos, text.isSelfService() ? 1 : 0); // selfservicebit
            ps.setString(++pos, text.getKeywords());
            ps.setInt(++pos, text.getLanguage()); // Sprache
            ps.setInt(++pos, text.getPosition());

            ps.executeUpdate();

            // Links are written under status 4, which loadIS, loadISText and removeIntegration
            // read and delete.
            API.getServerAPI().getTextObjectAPI().setCategoryInTextObject(con, text, 4);

            // Only a transaction opened here is committed; in the savepoint case the savepoint is
            // simply left in place.
            if (ownTx) {
                con.commit();
            }
        } catch (Exception e) {
            Log.exception(e);
            try {
                if (ownTx) {
                    con.rollback();
                } else if (sp != null) {
                    con.rollback(sp);
                }
            } catch (SQLException ex) {
                Log.exception(ex);
            }
        } finally {
            DbUtils.closeQuietly(ps);
            // Autocommit is restored only when this method turned it off, so the caller's mode is
            // kept.
            if (ownTx) {
                try {
                    con.setAutoCommit(true);
                } catch (SQLException ex) {
                    Log.exception(ex);
                }
            }
        }

        return text;
    }

    /**
     * Depth-first: a category's meta data is loaded before its children's, and a null child list
     * stops the recursion.
     */
    private void loadMetaData(Connection con, ITextCategory data) {
        doLoad(con, data);
        if (data.getChildren() != null) {
            for (Iterator<ITextCategory> it = data.getChildren().iterator(); it.hasNext(); ) {
                ITextCategory k = it.next();
                loadMetaData(con, k);
            }
        }

    }

    // META-Daten der Kategorie laden; fehlt der Eintrag, wird ein Standardeintrag angelegt.
    private void doLoad(Connection con, ITextCategory data) {
        Log.debug("TO-X:> META-Daten zur Kategorie " + data.getShortDescription() + " werden geladen.");
        try {
            PreparedStatement ps = con.prepareStatement("SELECT * FROM kategorie_meta WHERE katid = ?");
            ps.setInt(1, data.getId());

            ResultSet rs = ps.executeQuery();

            if (rs.next()) {
                data.setProjectId(rs.getInt("projektid"));
                data.setWebTitle(rs.getString("webtitle"));
                data.setPublished(rs.getInt("published") == 1);

            } else {
                Log.debug("TO-X:> Noch keine META-Daten zur Kategorie: " + data.getShortDescription());

                // The default row has project 0, the short description as web title, and
                // unpublished; the category object itself is not updated with these values.
                PreparedStatement pi = con.prepareStatement("INSERT INTO kategorie_meta(katid, projektid, webtitle, published) VALUES (?, ?, ?, ?)");
                pi.setInt(1, data.getId());
                pi.setInt(2, 0);
                pi.setString(3, data.getShortDescription());
                pi.setInt(4, 0);

                pi.executeUpdate();
                pi.close();
            }

            rs.close();
            ps.close();
        } catch (Exception e) {
            Log.exception(e);
        }
    }

    /**
     * Reads the text object row only if it is not deleted, then loads the links under the object's
     * own status; returns null when no row is found or a non-SQL error occurs, and rethrows SQL
     * errors.
     */
    public ITextObject loadObjectPers(TextObject tb, Connection con) throws SQLException {
        try {
            String sql = "select * from textbaustein where id=? and geloeschtam =0";
            PreparedStatement selectTB = con.prepareStatement(sql);
            int pos = 0;

            selectTB.setInt(++pos, tb.getId());

            ResultSet rs = selectTB.executeQuery();
            if (rs.next()) {
                ITextObject ts = API.getServerAPI().getTextObjectAPI().createTextObject(con, rs, true);
                rs.close();
                selectTB.close();
                // The statement is closed before loading links, so only one statement stays open
                // at a time.
                ts = loadCategory(con, ts, ts.getStatus());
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
        }
    }


    /**
     * Counterpart of loadObjectPers (client: storeObjectPers): stores the text object row.
     */
    public ITextObject storeObjectPers(TextObject tb, Connection con) throws SQLException {
        return API.getServerAPI().getTextObjectAPI().store(con, tb);
    }

    /**
     * Client: storeCategorie; the status is not sent, so the links are stored under the text
     * object's own status, which loadObjectPers reads them with.
     */
    public void storeCategorie(TextObject tb, Connection con) throws SQLException {
        API.getServerAPI().getTextObjectAPI().setCategoryInTextObject(con, tb, tb.getStatus());
    }

    /**
     * Replaces the object's category id list with the ids of non-deleted categories linked under
     * the given status; with no links the list is empty, and SQL errors reach the caller.
     */
    public ITextObject loadCategory(Connection con, ITextObject tb, int status) throws SQLException {
        List<Integer> result = new ArrayList<Integer>();
        PreparedStatement ps = con.prepareStatement(
            "SELECT kategorie.id" +
                " FROM kategorie ," +
                "textbaustein_kategorie " +
                " WHERE(textbaustein_kategorie.k_id = kategorie.id) and (textbaustein_kategorie.t_id=?) AND (textbaustein_kategorie.tb_status=?)" +
                " and kategorie.geloeschtam=0");

        ps.setInt(1, tb.getId());
        ps.setInt(2, status);

        ResultSet rs = ps.executeQuery();
        while (rs.next()) {
            result.add(getCategoryId(rs));
        }

        rs.close();
        ps.close();
        tb.setCategoryIds(result);
        return tb;
    }


    /**
     * Under JDBC, getInt returns 0 for SQL NULL, so a null id becomes 0; any non-SQL error is
     * logged and null is added to the list.
     */
    private Integer getCategoryId(ResultSet rs) throws SQLException {
        Integer id = null;
        try {
            id = new Integer(rs.getInt("id"));

        } catch (SQLException ex) {
            throw ex;
        } catch (Exception e) {
            Log.exception(e, true);
            return null;
        }
        return id;
    }

    /**
     * Builds a new list on each call, with the client text object rule interface as its only
     * entry.
     */
    public List<Class<?>> getBRules() {

        java.util.ArrayList<Class<?>> ruleClassList = new java.util.ArrayList<Class<?>>();
        ruleClassList.add(IClientTextObject.class);

        return ruleClassList;

    }


}
