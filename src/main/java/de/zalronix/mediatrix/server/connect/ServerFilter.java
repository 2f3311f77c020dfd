/*
 * Stores mail filters and their term lists in a database, using SQL texts loaded from this class's
 * properties, and applies a matched filter's actions to a question. store writes the main filter
 * row, inserting when the id is 0 and updating otherwise, and then storeContentTitle replaces all
 * child rows. delete removes the child rows before the main row. load builds a Filter from the
 * main row, and each loadXxx method fills one list of that filter. store, delete and the load
 * methods use the caller's open Connection, close their own statements and result sets, pass
 * SQLException on and only log any other exception. applyResult changes a Question and writes one
 * line per applied action into a StringBuffer.
 */
package de.zalronix.mediatrix.server.connect;

import de.zalronix.base.MXProperties;
import de.zalronix.base.MXString;
import de.zalronix.base.MediatrixServerBundle;
import de.zalronix.base.tools.connect.ServerSequencer;
import de.zalronix.base.tools.encoder.UTFCodec;
import de.zalronix.check.SyncFactory;
import de.zalronix.mediatrix.api.API;
import de.zalronix.mediatrix.api.server.ISFilter;
import de.zalronix.mediatrix.data.DetailsFilter;
import de.zalronix.mediatrix.data.Email;
import de.zalronix.mediatrix.data.Filter;
import de.zalronix.mediatrix.data.FilterResult;
import de.zalronix.mediatrix.data.Folder;
import de.zalronix.mediatrix.data.Keyword;
import de.zalronix.mediatrix.data.Language;
import de.zalronix.mediatrix.data.Question;
import de.zalronix.mediatrix.data.Subproject;
import de.zalronix.mediatrix.modules.events.AQMessage;
import de.zalronix.mediatrix.modules.tools.logger.Log;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.UUID;

import javax.annotation.Nonnull;

/**
 * die Verbindung zum Server für Filter
 */
public class ServerFilter
        extends ServerCommon
        implements ISFilter {

    /**
     * Resource bundle for localized texts, used by PR_NAMES and by the placeholder folder name in
     * getAllOrdnerForTeilprojekt.
     */
    private final ResourceBundle bundle = MediatrixServerBundle.getBundle("de/zalronix/mediatrix/server/connect/Connectb");

    /**
     * SQL statement texts, one per operation, filled by the public constructor from the class
     * properties; a field stays null if loading stops before it, and the method using it then
     * fails when it calls toString.
     */
    MXString sinsertFilter;
    MXString supdateFilter;
    MXString sselectFilter;
    MXString sselectContentFilter;
    MXString sselectHeaderFilter;
    MXString sselectKeywordFilter;
    MXString sselectKeywords;
    MXString sselectTitleFilter;
    MXString sdeleteFilter;
    MXString sstoreContentFilter;
    MXString sstoreTitleFilter;
    MXString sstoreKeywordFilter;
    MXString sstoreHeaderFilter;
    MXString sdeleteAllContentFilter;
    MXString sdeleteAlleTitleFilter;
    MXString sdeleteAlleHeaderFilter;
    private MXString sdeleteAlleKeywordFilter;
    private MXString sstoreKeywords;
    private MXString sdeleteAllKeywords;

    /**
     * Display names for priorities, indexed directly by the priority value in applyResult: index 0
     * holds null and indices 1 to 5 hold bundle texts. It is built by a field initializer, so both
     * constructors set it up.
     */
    public String[] PR_NAMES = {null, bundle.getString("ServerFilter.TX1"), bundle.getString("ServerFilter.TX2"), bundle.getString("ServerFilter.TX3"), bundle.getString("ServerFilter.TX4"), bundle.getString("ServerFilter.TX5")};

    /**
     * Loads every SQL text from the properties that belong to this class. Several property keys
     * use German words such as Schlagworte, Inhalt, Titel and Alle while the fields use English
     * names; the key, not the field name, decides which statement is read.
     */
    public ServerFilter() {
        try {
            MXProperties p = MXProperties.loadForClass(ServerFilter.class);
            sinsertFilter = p.get("insertFilter");
            supdateFilter = p.get("updateFilter");
            sselectFilter = p.get("selectFilter");
            sdeleteFilter = p.get("deleteFilter");

            sselectKeywords = p.get("selectSchlagworte");
            sstoreKeywords = p.get("storeSchlagworte");
            sdeleteAllKeywords = p.get("deleteAlleSchlagworte");

            sselectContentFilter = p.get("selectInhaltFilter");
            sselectTitleFilter = p.get("selectTitelFilter");
            sselectHeaderFilter = p.get("selectHeaderFilter");
            sstoreContentFilter = p.get("storeInhaltFilter");
            sselectKeywordFilter = p.get("selectKeywordFilter");
            sstoreKeywordFilter = p.get("storeKeywordFilter");
            sstoreTitleFilter = p.get("storeTitelFilter");
            sstoreHeaderFilter = p.get("storeHeaderFilter");
            sdeleteAllContentFilter = p.get("deleteAlleInhaltFilter");
            sdeleteAlleTitleFilter = p.get("deleteAlleTitelFilter");
            sdeleteAlleHeaderFilter = p.get("deleteAlleHeaderFilter");
            sdeleteAlleKeywordFilter = p.get("deleteAlleKeywordFilter");
        } catch (Exception ex) {
            // A failure is only logged, so the object is still created, and every field after the
            // failing get stays null.
            Log.exception(ex, true);
        }
    }

    /**
     * Builds an instance without loading any SQL text; all statement fields stay null, while
     * bundle and PR_NAMES are still set by their initializers.
     */
    private ServerFilter(boolean b) {}

    /**
     * Speichern eines Filterobjektes in der Datenbank.
     *
     * @param con       geöffnete Connection
     * @param myFilter Das zu speichernde Filter.
     * @return true n. ok, false n. Problem.
     */
    @Override
    public boolean store(Connection con, Filter myFilter) throws SQLException {
        // Serializes store calls that share a sync object, which is requested from SyncFactory for
        // the key "store" together with the connection and the filter.
        synchronized (SyncFactory.getSync().getSyncObject("store", new Object[]{con, myFilter})) {
            try {
                // An id of 0 marks a filter that is not yet in the database: it gets a fresh id
                // from the "filter" sequence and is inserted; any other id is updated in place.
                if (myFilter.getId() == 0) {
                    int newId = ServerSequencer.GetId("filter");
                    // The id is set on the object before the insert runs, so storeContentTitle and
                    // the caller both see the new id; if the insert then fails, the object keeps
                    // this id.
                    myFilter.setId(newId);

                    PreparedStatement st = null;
                    try {
                        st = con.prepareStatement(sinsertFilter.toString());

                        // The insert binds the id as parameter 1 and the other 23 fields as 2 to
                        // 24; text values pass through UTFCodec.encode, which the term loaders
                        // below undo with UTFCodec.decode.
                        st.setInt(1, myFilter.getId());
                        st.setInt(2, myFilter.getProjectId());
                        st.setInt(3, myFilter.getRank());
                        st.setInt(4, myFilter.getAccount());
                        st.setString(5, UTFCodec.encode(myFilter.getSender()));
                        st.setString(6, UTFCodec.encode(myFilter.getTargetAddress()));
                        st.setInt(7, myFilter.getSubprojectId());
                        st.setString(8, UTFCodec.encode(myFilter.getStatus()));
                        st.setString(9, UTFCodec.encode(myFilter.getName()));
                        st.setInt(10, myFilter.getPriority());
                        st.setString(11, UTFCodec.encode(myFilter.getTitleConjunction()));
                        st.setString(12, UTFCodec.encode(myFilter.getContentConjunction()));
                        st.setString(13, UTFCodec.encode(myFilter.getDetailConjunction()));
                        st.setInt(14, myFilter.getFolder());
                        st.setInt(15, myFilter.getLanguage());
                        st.setInt(16, myFilter.getFilterType());
                        st.setString(17, UTFCodec.encode(myFilter.getHeaderConjunction()));
                        st.setInt(18, myFilter.getType());
                        st.setInt(19, myFilter.getTypeOff());
                        st.setLong(20, myFilter.getSubMaster());
                        st.setInt(21, myFilter.getTargetLanguage());
                        st.setInt(22, myFilter.getNocat());
                        st.setString(23, UTFCodec.encode(myFilter.getKeywordConjunction()));
                        st.setInt(24, myFilter.getContexMode());
                        st.executeUpdate();
                    } finally {
                        if (st != null) {
                            st.close();
                        }
                    }
                } else {
                    PreparedStatement st = null;
                    try {
                        st = con.prepareStatement(supdateFilter.toString());

                        // The update binds the same fields in the same order, shifted down by one
                        // to positions 1 to 23, with the id last as parameter 24; both parameter
                        // lists must be changed together.
                        st.setInt(1, myFilter.getProjectId());
                        st.setInt(2, myFilter.getRank());
                        st.setInt(3, myFilter.getAccount());
                        st.setString(4, UTFCodec.encode(myFilter.getSender()));
                        st.setString(5, UTFCodec.encode(myFilter.getTargetAddress()));
                        st.setInt(6, myFilter.getSubprojectId());
                        st.setString(7, UTFCodec.encode(myFilter.getStatus()));
                        st.setString(8, UTFCodec.encode(myFilter.getName()));
                        st.setInt(9, myFilter.getPriority());
                        st.setString(10, UTFCodec.encode(myFilter.getTitleConjunction()));
                        st.setString(11, UTFCodec.encode(myFilter.getContentConjunction()));
                        st.setString(12, UTFCodec.encode(myFilter.getDetailConjunction()));
                        st.setInt(13, myFilter.getFolder());
                        st.setInt(14, myFilter.getLanguage());
                        st.setInt(15, myFilter.getFilterType());
                        st.setString(16, UTFCodec.encode(myFilter.getHeaderConjunction()));
                        st.setInt(17, myFilter.getType());
                        st.setInt(18, myFilter.getTypeOff());
                        st.setLong(19, myFilter.getSubMaster());
                        st.setInt(20, myFilter.getTargetLanguage());
                        st.setInt(21, myFilter.getNocat());
                        st.setString(22, UTFCodec.encode(myFilter.getKeywordConjunction()));
                        st.setInt(23, myFilter.getContexMode());
                        st.setInt(24, myFilter.getId());
                        st.executeUpdate();
                    } finally {
                        if (st != null) {
                            st.close();
                        }
                    }
                }
                // Child rows are rewritten after both insert and update, so the filter row already
                // exists with its final id before its terms are stored.
                storeContentTitle(con, myFilter);
                return true;
            } catch (SQLException ex) {
                // SQL errors reach the caller; any other exception is logged and store returns
                // false.
                throw ex;
            } catch (Exception ex) {
                Log.exception(ex);
            }
            return false;
        }
    }

    /**
     * Speichern der Begriffe (Inhalt, Titel, Header, Keyword) und der Schlagworte
     * des Filters, dabei werden zu erst evtl. vorhandene Einträge gelöscht.
     */
    private void storeContentTitle(Connection con, Filter myFilter)
            throws SQLException {
        // Deletes all five kinds of child rows for the filter id first, then inserts the current
        // lists, so the stored rows match the object; an empty list leaves no rows of that kind. A
        // non-SQL exception, such as the ClassCastException from the keyword loop, is only logged
        // by the handler at the end, and rows written before it stay in place.
        try {
            PreparedStatement st = null;

            try {
                st = con.prepareStatement(sdeleteAllContentFilter.toString());
                st.setInt(1, myFilter.getId());
                st.executeUpdate();
            } finally {
                if (st != null) {
                    st.close();
                }
            }
            // Each statement is closed in its own finally before the variable is reused, so a
            // failure in one step does not leave the previous statement open.
            st = null;
            try {
                st = con.prepareStatement(sdeleteAlleTitleFilter.toString());
                st.setInt(1, myFilter.getId());
                st.executeUpdate();
            } finally {
                if (st != null) {
                    st.close();
                }
            }
            st = null;
            try {
                st = con.prepareStatement(sdeleteAlleHeaderFilter.toString());
                st.setInt(1, myFilter.getId());
                st.executeUpdate();
            } finally {
                if (st != null) {
                    st.close();
                }
            }
            st = null;
            try {
                st = con.prepareStatement(sdeleteAlleKeywordFilter.toString());
                st.setInt(1, myFilter.getId());
                st.executeUpdate();
            } finally {
                if (st != null) {
                    st.close();
                }
            }

            // Clears the assigned keyword rows, which are kept apart from the keyword term rows
            // removed just above.
            st = null;
            try {
                st = con.prepareStatement(sdeleteAllKeywords.toString());
                st.setInt(1, myFilter.getId());
                st.executeUpdate();
            } finally {
                if (st != null) {
                    st.close();
                }
            }

            st = null;
            try {
                // One prepared statement is reused for every content term; each row gets the
                // encoded term, the filter id and a uuid.
                st = con.prepareStatement(sstoreContentFilter.toString());

                Iterator<DetailsFilter> e = myFilter.getContent().iterator();
                while (e.hasNext()) {
                    DetailsFilter det = e.next();
                    st.setString(1, UTFCodec.encode(det.getTerm()));
                    st.setInt(2, myFilter.getId());
                    // A uuid of 0 means the term has none yet, so a random 64-bit value is taken
                    // from the high half of a new random UUID; a non-zero uuid is written back
                    // unchanged. The generated value is not set on the term object, so an unsaved
                    // term gets a different uuid on every store until it is reloaded.
                    if (det.getUuid() == 0) {
                        st.setLong(3, UUID.randomUUID().getMostSignificantBits());
                    } else {
                        st.setLong(3, det.getUuid());
                    }
                    st.executeUpdate();
                }
            } finally {
                if (st != null) {
                    st.close();
                }
            }
            st = null;
            try {
                st = con.prepareStatement(sstoreTitleFilter.toString());

                // The title, header and keyword-term loops repeat the content pattern with their
                // own statements and lists.
                Iterator e = myFilter.getTitle().iterator();
                while (e.hasNext()) {
                    DetailsFilter det = (DetailsFilter) e.next();
                    st.setString(1, UTFCodec.encode(det.getTerm()));
                    st.setInt(2, myFilter.getId());
                    if (det.getUuid() == 0) {
                        st.setLong(3, UUID.randomUUID().getMostSignificantBits());
                    } else {
                        st.setLong(3, det.getUuid());
                    }
                    st.executeUpdate();
                }
            } finally {
                if (st != null) {
                    st.close();
                }
            }
            st = null;
            try {
                st = con.prepareStatement(sstoreHeaderFilter.toString());

                Iterator e = myFilter.getHeader().iterator();
                while (e.hasNext()) {
                    DetailsFilter det = (DetailsFilter) e.next();
                    st.setString(1, UTFCodec.encode(det.getTerm()));
                    st.setInt(2, myFilter.getId());
                    if (det.getUuid() == 0) {
                        st.setLong(3, UUID.randomUUID().getMostSignificantBits());
                    } else {
                        st.setLong(3, det.getUuid());
                    }
                    st.executeUpdate();
                }
            } finally {
                if (st != null) {
                    st.close();
                }
            }
            st = null;
            try {
                st = con.prepareStatement(sstoreKeywordFilter.toString());

                Iterator e = myFilter.getKeyword().iterator();
                while (e.hasNext()) {
                    DetailsFilter det = (DetailsFilter) e.next();
                    st.setString(1, UTFCodec.encode(det.getTerm()));
                    st.setInt(2, myFilter.getId());
                    if (det.getUuid() == 0) {
                        st.setLong(3, UUID.randomUUID().getMostSignificantBits());
                    } else {
                        st.setLong(3, det.getUuid());
                    }
                    st.executeUpdate();
                }
            } finally {
                if (st != null) {
                    st.close();
                }
            }
            st = null;
            try {
                st = con.prepareStatement(sstoreKeywords.toString());

                // Assigned keywords are stored by id, written as a decimal string into the term
                // parameter; loadKeywords parses it back with Integer.parseInt. For example,
                // keyword id 42 is stored as "42".
                for (Keyword keyword : myFilter.getKeywords()) {
                    st.setString(1, Integer.toString(keyword.getId()));
                    st.setInt(2, myFilter.getId());
                    // Only Filter.KeywordAdapter carries a uuid here, so any other Keyword type
                    // stops the loop with a ClassCastException, and keywords already processed
                    // stay written.
                    if (keyword instanceof Filter.KeywordAdapter) {
                        long uuid = ((Filter.KeywordAdapter) keyword).getUuid();
                        if (uuid == 0) {
                            st.setLong(3, UUID.randomUUID().getMostSignificantBits());
                        } else {
                            st.setLong(3, uuid);
                        }
                        st.executeUpdate();
                    } else {
                        throw new ClassCastException("Action for setting keyword must contain a list of Filter.KeywordAdapter" +
                                " and not of " + ((Object) keyword).getClass().getName() + "\n" +
                                "Repair Your customcode and use Filter.setKeywords(List<Keyword>) and never ever manipulate the items in this list after that!");
                    }
                }
            } finally {
                if (st != null) {
                    st.close();
                }
            }
        } catch (SQLException ex) {
            // As in store, SQL errors propagate and other exceptions are only logged, so store
            // then still returns true.
            throw ex;
        } catch (Exception ex) {
            Log.exception(ex);
        }
    }

    /**
     * Laden eines Filters.
     *
     * @param con    geöffnete Connection
     * @param loc Id des Filters
     */
    public Filter load(Connection con, int loc)
            throws SQLException {
        // Stays null when no row matches the id, so callers must handle a null result; only the
        // first row is used, and createFilter builds the object from it.
        Filter myFilter = null;
        try {
            PreparedStatement st = null;
            ResultSet rs = null;
            try {
                st = con.prepareStatement(sselectFilter.toString());
                st.setInt(1, loc);

                rs = st.executeQuery();
                if (rs.next()) {
                    myFilter = createFilter(rs);
                }
            } finally {
                if (rs != null) {
                    rs.close();
                }
                if (st != null) {
                    st.close();
                }
            }
            return myFilter;
        } catch (SQLException ex) {
            throw ex;
        } catch (Exception ex) {
            Log.exception(ex);
        }
        // Reached only after a non-SQL exception has been logged.
        return null;
    }

    /**
     * löscht ein Objekt des Typs Filter
     *
     * @param con       geöffnete Connection
     * @param myFilter das zu löschende Filter
     * @return true n. ok, false n. Problem.
     */
    @Override
    public boolean delete(Connection con, Filter myFilter)
            throws SQLException {
        // Removes the five kinds of child rows first and the filter row last, the same child
        // deletes that storeContentTitle begins with. If a step fails part way, the filter row is
        // still there with fewer children, rather than children left without their filter row. The
        // filter object itself, including its id, is not changed.
        try {
            PreparedStatement st = null;
            try {
                st = con.prepareStatement(sdeleteAllContentFilter.toString());
                st.setInt(1, myFilter.getId());
                st.executeUpdate();
            } finally {
                if (st != null) {
                    st.close();
                }
            }
            st = null;
            try {
                st = con.prepareStatement(sdeleteAlleTitleFilter.toString());
                st.setInt(1, myFilter.getId());
                st.executeUpdate();
            } finally {
                if (st != null) {
                    st.close();
                }
            }
            st = null;
            try {
                st = con.prepareStatement(sdeleteAlleHeaderFilter.toString());
                st.setInt(1, myFilter.getId());
                st.executeUpdate();
            } finally {
                if (st != null) {
                    st.close();
                }
            }
            st = null;
            try {
                st = con.prepareStatement(sdeleteAlleKeywordFilter.toString());
                st.setInt(1, myFilter.getId());
                st.executeUpdate();
            } finally {
                if (st != null) {
                    st.close();
                }
            }
            st = null;
            try {
                st = con.prepareStatement(sdeleteAllKeywords.toString());
                st.setInt(1, myFilter.getId());
                st.executeUpdate();
            } finally {
                if (st != null) {
                    st.close();
                }
            }
            st = null;
            try {
                st = con.prepareStatement(sdeleteFilter.toString());
                st.setInt(1, myFilter.getId());
                st.executeUpdate();
            } finally {
                if (st != null) {
                    st.close();
                }
            }
            // true only means that no exception occurred; a statement that matches no rows does
            // not count as a failure.
            return true;
        } catch (SQLException ex) {
            throw ex;
        } catch (Exception ex) {
            Log.exception(ex);
            return false;
        }
    }

    /**
     * Laden des Inhaltsfilters zu Filter mit begriff in eine DetailsFilterListe
     *
     * @param con       geöffnete Connection
     * @param myFilter das Filterobjekt
     */
    public boolean loadContentFilter(Connection con, Filter myFilter)
            throws SQLException {
        // Reads all content terms of the filter, decoding the begriff column with UTFCodec and
        // keeping the stored uuid, so a later store writes the same uuid again. No rows give an
        // empty list, which replaces the previous content list; on a non-SQL error the filter's
        // list is left unchanged and false is returned.
        List<DetailsFilter> tempvec = new ArrayList<DetailsFilter>();
        try {
            PreparedStatement st = null;
            ResultSet rs = null;
            try {
                st = con.prepareStatement(sselectContentFilter.toString());
                st.setInt(1, myFilter.getId());

                rs = st.executeQuery();
                while (rs.next()) {
                    DetailsFilter tempInhaltFilter = new DetailsFilter();
                    tempInhaltFilter.setTerm(UTFCodec.decode(rs.getString("begriff")));
                    tempInhaltFilter.setFilter(myFilter.getId());
                    tempInhaltFilter.setUuid(rs.getLong("uuid"));

                    tempvec.add(tempInhaltFilter);
                }
            } finally {
                if (rs != null) {
                    rs.close();
                }
                if (st != null) {
                    st.close();
                }
            }
            myFilter.setContent(tempvec);
            return true;
        } catch (SQLException ex) {
            throw ex;
        } catch (Exception ex) {
            Log.exception(ex, true);
            return false;
        }
    }

    /**
     * Delegates to loadTitleFilter.
     */
    @Deprecated
    public boolean loadTitelFilter(Connection con, Filter myFilter) throws SQLException {
        return loadTitleFilter(con, myFilter);
    }

    /**
     * Laden des Titelfilters zu Filter mit begriff in eine DetailsFilterListe
     *
     * @param con       geöffnete Connection
     * @param myFilter das Filterobjekt
     */
    public boolean loadTitleFilter(Connection con, Filter myFilter)
            throws SQLException {
        // Same pattern as loadContentFilter, but with the title statement and setTitle.
        List<DetailsFilter> tempvec = new ArrayList<DetailsFilter>();
        try {
            PreparedStatement st = null;
            ResultSet rs = null;
            try {
                st = con.prepareStatement(sselectTitleFilter.toString());
                st.setInt(1, myFilter.getId());

                rs = st.executeQuery();
                while (rs.next()) {
                    DetailsFilter tempTitelFilter = new DetailsFilter();
                    tempTitelFilter.setTerm(UTFCodec.decode(rs.getString("begriff")));
                    tempTitelFilter.setFilter(myFilter.getId());
                    tempTitelFilter.setUuid(rs.getLong("uuid"));
                    tempvec.add(tempTitelFilter);
                }
            } finally {
                if (rs != null) {
                    rs.close();
                }
                if (st != null) {
                    st.close();
                }
            }
            myFilter.setTitle(tempvec);
            return true;
        } catch (SQLException ex) {
            throw ex;
        } catch (Exception ex) {
            Log.exception(ex, true);
            return false;
        }
    }

    /**
     * Laden des Keywordfilters zu Filter mit begriff in eine DetailsFilterListe
     *
     * @param con       geöffnete Connection
     * @param myFilter das Filterobjekt
     */
    public boolean loadKeywordFilter(Connection con, Filter myFilter)
            throws SQLException {
        // Loads the free-text keyword terms from the begriff column, not the assigned Keyword
        // objects; those come from loadKeywords.
        List<DetailsFilter> tempvec = new ArrayList<DetailsFilter>();
        try {
            PreparedStatement st = null;
            ResultSet rs = null;
            try {
                st = con.prepareStatement(sselectKeywordFilter.toString());
                st.setInt(1, myFilter.getId());

                rs = st.executeQuery();
                while (rs.next()) {
                    DetailsFilter tempTitelFilter = new DetailsFilter();
                    tempTitelFilter.setTerm(UTFCodec.decode(rs.getString("begriff")));
                    tempTitelFilter.setFilter(myFilter.getId());
                    tempTitelFilter.setUuid(rs.getLong("uuid"));
                    tempvec.add(tempTitelFilter);
                }
            } finally {
                if (rs != null) {
                    rs.close();
                }
                if (st != null) {
                    st.close();
                }
            }
            myFilter.setKeyword(tempvec);
            return true;
        } catch (SQLException ex) {
            throw ex;
        } catch (Exception ex) {
            Log.exception(ex, true);
            return false;
        }
    }

    /**
     * Laden des Headerfilters zu Filter mit begriff in eine DetailsFilterListe
     *
     * @param con       geöffnete Connection
     * @param myFilter das Filterobjekt
     */
    public boolean loadHeaderFilter(Connection con, Filter myFilter)
            throws SQLException {
        // Same pattern for header terms, which are stored on the filter with setHeader.
        List<DetailsFilter> tempvec = new ArrayList<DetailsFilter>();
        try {
            PreparedStatement st = null;
            ResultSet rs = null;
            try {
                st = con.prepareStatement(sselectHeaderFilter.toString());
                st.setInt(1, myFilter.getId());

                rs = st.executeQuery();
                while (rs.next()) {
                    DetailsFilter tempTitelFilter = new DetailsFilter();
                    tempTitelFilter.setTerm(UTFCodec.decode(rs.getString("begriff")));
                    tempTitelFilter.setFilter(myFilter.getId());
                    tempTitelFilter.setUuid(rs.getLong("uuid"));
                    tempvec.add(tempTitelFilter);
                }
            } finally {
                if (rs != null) {
                    rs.close();
                }
                if (st != null) {
                    st.close();
                }
            }
            myFilter.setHeader(tempvec);
            return true;
        } catch (SQLException ex) {
            throw ex;
        } catch (Exception ex) {
            Log.exception(ex, true);
            return false;
        }
    }

    /**
     * Delegates to loadKeywords.
     */
    @Deprecated
    public boolean loadSchlagworte(Connection con, Filter myFilter) throws SQLException {
        return loadKeywords(con, myFilter);
    }

    /**
     * Laden der Schlagworte zu Filter mit id in eine Liste
     *
     * @param con    geöffnete Connection
     * @param myFilter das Filterobjekt
     */
    @Deprecated
    public boolean loadKeywords(Connection con, Filter myFilter) throws SQLException {
        // Rebuilds the assigned keywords. Each row's begriff holds a keyword id as text; it is
        // parsed, loaded through the keyword API on the same connection and wrapped in a
        // Filter.KeywordAdapter that carries the row's uuid. That wrapper type is what
        // storeContentTitle requires, so a filter loaded here can be stored again. A non-numeric
        // begriff raises NumberFormatException, which is logged; false is returned and the
        // filter's keyword list stays as it was.
        List<Keyword> keywords = new ArrayList<Keyword>();
        try {
            PreparedStatement st = null;
            ResultSet rs = null;
            try {
                st = con.prepareStatement(sselectKeywords.toString());
                st.setInt(1, myFilter.getId());

                rs = st.executeQuery();
                while (rs.next()) {
                    int sid = Integer.parseInt(rs.getString("begriff"));
                    long uuid = rs.getLong("uuid");
                    Keyword keyword = API.getServerAPI().getKeywordAPI().loadKeyword(con, sid);
                    Filter.KeywordAdapter keywordAdapter = new Filter.KeywordAdapter(keyword);
                    keywordAdapter.setUuid(uuid);
                    ((List) keywords).add(keywordAdapter);
                }
            } finally {
                if (rs != null) {
                    rs.close();
                }
                if (st != null) {
                    st.close();
                }
            }
            myFilter.setKeywords(keywords);
            return true;
        } catch (SQLException ex) {
            throw ex;
        } catch (Exception ex) {
            Log.exception(ex, true);
            return false;
        }
    }

    /**
     * Eine Frage mit den Aktionen des übergebenen Filter bearbeiten.
     * Setzt zusätzlich das Subprojekt des Filters.
     */
    public void applyResult(@Nonnull Connection con, @Nonnull Filter filter, @Nonnull Question frage, @Nonnull StringBuffer sb) throws SQLException {
        // Treats the filter's own subproject as the only result, with the value 1.0, and then runs
        // the list variant.
        FilterResult filterResult = new FilterResult(filter.getSubprojectId(), 1.0);
        applyResult(con, filter, Collections.singletonList(filterResult), frage, sb);
    }

    @Override
    public void applyResult(@Nonnull Connection con, @Nonnull Filter filter, @Nonnull List<FilterResult> filterResult, @Nonnull Question frage, @Nonnull StringBuffer sb) throws SQLException {
        // sb collects a readable log of the applied actions; after this header, each action that
        // fires appends one line starting with "- ".
        sb.append("Actions:\n");
        // With a sub-master value above 0, only the first filter result is used and only the
        // question's current subproject is set; otherwise a positive direct subproject on the
        // filter sets both the current and the incoming subproject. In either branch nothing
        // changes if the subproject cannot be loaded. An empty result list with a sub-master above
        // 0 falls through to the direct branch.
        if (filter.getSubMaster() > 0 && !filterResult.isEmpty()) {
            FilterResult fr = filterResult.get(0);
            Subproject sp = API.getServerAPI().getSubprojectAPI().load(con, fr.getSubprojectId());
            if (sp != null) {
                frage.setSubprojectId(fr.getSubprojectId());
                sb.append("- Subproject (Contex): ").append(sp.getName()).append("\n");
            }
        } else if (filter.getSubprojectId() > 0) {
            Subproject sp = API.getServerAPI().getSubprojectAPI().load(con, filter.getSubprojectId());
            if (sp != null) {
                frage.setSubprojectId(filter.getSubprojectId());
                frage.setIncomingSubproject(filter.getSubprojectId());
                sb.append("- Subproject (Direct): ").append(sp.getName()).append("\n");
            }
        }
        // Priority is only raised, never lowered: a filter with priority 2 leaves a question at 3
        // untouched but lifts one at 1 to 2. The value indexes PR_NAMES, whose texts cover 1 to 5.
        if (filter.getPriority() > frage.getPriority()) {
            frage.setPriority(filter.getPriority());
            sb.append("- Priority: ").append(PR_NAMES[filter.getPriority()]).append("\n");
        }
        // 0 is a valid target language; only negative values skip this step.
        if (filter.getTargetLanguage() >= 0) {
            frage.setLanguage(filter.getTargetLanguage());
            sb.append("- Language: ").append(Language.getLanguageShort(filter.getTargetLanguage())).append("\n");
        }
        // The folder id is set even if no name is found. The lookup uses the question's subproject
        // after the subproject step above, so it lists that subproject's folders, and on a match
        // the indented folder name is logged.
        if (filter.getFolder() > 0) {
            frage.setFolderId(filter.getFolder());
            List<Folder> allFolderForSubprojekt = getAllOrdnerForTeilprojekt(con, frage.getSubprojectId());
            for (Folder folder : allFolderForSubprojekt) {
                if (folder.getId() == filter.getFolder()) {
                    sb.append("- Folder: ").append(folder.getName()).append("\n");
                    break;
                }
            }
        }
        // A status of a single space means the status is left unchanged.
        if (!" ".equals(filter.getStatus())) {
            frage.setStatus(filter.getStatus());
            sb.append("- State: ").append(filter.getStatus()).append("\n");
            // The status "erledigt", compared ignoring case, also stamps the working end with the
            // current time, sends the completion message with the project, question and filter
            // ids, and resets the idle period to 0.
            if (filter.getStatus().equalsIgnoreCase("erledigt")) {
                frage.setWorkingEnd(System.currentTimeMillis());
                new AQMessage().questionCompleteByFilter(frage.getProjectId(), frage.getId(), filter.getId());
                frage.setIdlePeriodTime(0);
            }
        }
        // The type is applied only for values above 0.
        if (filter.getTypeOff() > 0) {
            frage.setType(filter.getTypeOff());
            sb.append("- Type: ").append(Email.getLang(filter.getTypeOff())).append("\n");
        }
        // Keywords are added, not replaced: the new list starts with the question's existing
        // keywords and appends a copy of each filter keyword, without checking for duplicates.
        // Copying into plain Keyword objects keeps the filter's own instances out of the question.
        if (filter.getKeywords() != null && filter.getKeywords().size() > 0) {
            List<Keyword> allKeywords = new ArrayList<Keyword>();
            allKeywords.addAll(frage.getKeywords());
            for (Keyword keyword : filter.getKeywords()) {
                Keyword c = new Keyword();
                c.copy(keyword);
                allKeywords.add(c);
                // The whole list built so far is logged on every pass, so with two filter keywords
                // the buffer gets two lines, and the second line repeats the first keyword.
                sb.append("- Keyword: ").append(allKeywords.toString()).append("\n");
                Log.message("Keyword:> " + allKeywords.toString());
            }
            frage.setKeywords(allKeywords);
            Log.message("Keyword:> " + frage.getKeywords().size());
        }
    }


    /**
     * Returns a flat list for the subproject: first a placeholder folder named from the bundle
     * text, then every folder of the subproject in depth-first order. A subproject id of 0 yields
     * only the placeholder.
     */
    private List<Folder> getAllOrdnerForTeilprojekt(Connection con, int teilprojektID) throws SQLException {
        List<Folder> result = new ArrayList<Folder>();
        Folder dummy = new Folder();
        dummy.setName(bundle.getString("ServerFilter.TX6"));
        result.add(dummy);
        if (teilprojektID != 0) {
            List<Folder> folders = API.getServerAPI().getFolderAPI().getFolderFromSubproject(con, teilprojektID);
            createFolder(result, folders, "");
        }
        return result;
    }

    /**
     * Recursively appends each folder and then its children, prefixing names by depth: top level
     * gets no prefix, children get "  |" and grandchildren "  |  |". Example: folder A with child
     * B and grandchild C gives A, "  |B", "  |  |C". The names are changed on the folder objects
     * returned by the folder API. A null child list ends the recursion.
     */
    private void createFolder(List<Folder> result, List<Folder> folders, String tab) {
        if (folders == null) {
            return;
        }
        for (Folder ordner : folders) {
            ordner.setName(tab + ordner.getName());
            result.add(ordner);
            createFolder(result, ordner.getChildren(), tab + "  |");
        }
    }
}
