/*
 * Reads and writes notes and their attachments through SQL statements whose text the constructor
 * loads from the class's properties. load reads one note row via createNotice, takes the project
 * id from the note's subproject, then adds each attachment without its data through
 * loadPartAttachment. loadNoticeFromCustomer gathers note ids first and calls load for each. store
 * and storeAttachment insert or update depending on the id, take new ids from ServerSequencer, and
 * write attachment data through a BlobHandler keyed by project id, attachment id and a fixed
 * suffix. The writing methods store, delete and storeAttachment synchronize on an object
 * SyncFactory hands out for the method name and its arguments.
 */
package de.zalronix.mediatrix.server.connect;

import de.zalronix.base.MXProperties;
import de.zalronix.base.MXString;
import de.zalronix.base.sql.BlobHandler;
import de.zalronix.base.sql.BlobHandlerFactory;
import de.zalronix.base.tools.connect.ServerSequencer;
import de.zalronix.base.tools.encoder.UTFCodec;
import de.zalronix.check.SyncFactory;
import de.zalronix.mediatrix.api.API;
import de.zalronix.mediatrix.api.server.ISNotice;
import de.zalronix.mediatrix.modules.contact.data.Notice;
import de.zalronix.mediatrix.modules.contact.data.Notice_Attachment;
import de.zalronix.mediatrix.modules.tools.logger.Log;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import org.apache.commons.dbutils.DbUtils;

/**
 * Serverseitiger Zugriff auf Notizen und deren Anhänge.
 */
public class ServerNotice implements ISNotice {

    /**
     * Passed as the last argument to both BlobHandler.insertBlob calls, next to the project id and
     * the attachment id.
     */
    private final static String BLOB_HANDLER_SUFFIX = "SN";

    /**
     * Selects one note row by id; it takes one int parameter, and createNotice reads its columns.
     */
    private final MXString sloadNotiz;
    
    /**
     * Selects the ids of a customer's notes; only the "id" column is read from it.
     */
    private final MXString sloadFromKunde;

    private final MXString sinsertNotiz;

    private final MXString supdateNotiz;

    private final MXString sdeleteNotiz;

    /**
     * Insert that binds the data column; its project id lands at parameter 11.
     */
    private final MXString sinsertAttachment;
    
    /**
     * Insert without the data column, chosen only on Oracle when the buffer is null; its project
     * id lands at parameter 10.
     */
    private final MXString sinsertAttachment2;

    /**
     * Update that also writes the data column, chosen when the attachment reports a full buffer.
     */
    private final MXString supdateAttachment;
    
    /**
     * Update without the data column; every later parameter moves one position forward.
     */
    private final MXString supdateAttachmentPart;

    /**
     * Select for loadAttachment; it must return a "data" column, because createAttachment reads it
     * when full is true.
     */
    private final MXString sselectAttachment;
    
    /**
     * Select for loadPartAttachment; createAttachment never reads "data" from it.
     */
    private final MXString sselectAttachmentPart;

    private final MXString sdeleteAttachment;
    
    /**
     * Returns the ids of all attachments for a given note id.
     */
    private final MXString sgetAttachments;
    
    /**
     * Binds the current time and a note id and applies to all attachments of that note.
     */
    private final MXString sdeleteAttachmentMitNotiz;

    /**
     * Erzeugt eine neue Instanz der Schnittstelle.
     */
    public ServerNotice() {
        // All statement texts are read once here, so every later call reuses the same SQL strings.
        final MXProperties p = MXProperties.loadForClass(ServerNotice.class);

        sloadNotiz = p.get("loadNotiz");
        sloadFromKunde = p.get("loadFromKunde");
        sinsertNotiz = p.get("insertNotiz");
        supdateNotiz = p.get("updateNotiz");
        sdeleteNotiz = p.get("deleteNotiz");
        sinsertAttachment = p.get("insertAttachment");
        sinsertAttachment2 = p.get("insertAttachment2");
        supdateAttachment = p.get("updateAttachment");
        supdateAttachmentPart = p.get("updateAttachmentPart");
        sselectAttachment = p.get("selectAttachment");
        sselectAttachmentPart = p.get("selectAttachmentPart");
        sdeleteAttachment = p.get("deleteAttachment");
        sgetAttachments = p.get("getAttachments");
        sdeleteAttachmentMitNotiz = p.get("deleteAttachmentMitNotiz");
    }

    /*
     * (non-Javadoc)
     * 
     * @see de.zalronix.mediatrix.api.server.ISNotice#load(java.sql.Connection,
     *      int)
     */
    public Notice load(final Connection con, final int id) throws SQLException {
        Notice notiz = null;
        PreparedStatement st = null;
        ResultSet rs = null;
        
        try {
            // The single parameter is the note id.
            st = con.prepareStatement(sloadNotiz.toString());
            st.setInt(1, id);
            rs = st.executeQuery();

            // Only the first row is used; no row leaves notiz null, and the attachment step is
            // skipped.
            if (rs.next()) {
                notiz = createNotice(rs);
                // The note row has no project id, so it comes from the subproject loaded for the
                // note's teilprojektid.
                notiz.setProjectId(API.getServerAPI().getSubprojectAPI().load(con, notiz.getSubprojectId(), true).getProjectId());
            }
            
            // Closed here so the variables can be reused for the attachment query; the finally
            // block closes them again, which JDBC defines as a no-op on closed objects.
            rs.close();
            st.close();
            
            // laden der attachmentss ohne daten
            if (notiz != null) {
                // Ids are collected and the cursor closed before any attachment is loaded, so
                // loadPartAttachment runs its own statements without this result set still open.
                final Vector<Integer> ids = new Vector<Integer>();
                
                st = con.prepareStatement(sgetAttachments.toString());
                st.setInt(1, id);
                
                rs = st.executeQuery();
                
                while (rs.next()) {
                    ids.add(new Integer(rs.getInt("id")));
                }
                
                rs.close();
                st.close();
                
                final Enumeration<Integer> enumerate = ids.elements();
                
                while (enumerate.hasMoreElements()) {
                    // Part loading leaves the buffer unset; callers that need the bytes must call
                    // loadAttachment with the attachment id.
                    notiz.addAttachment(loadPartAttachment(con, enumerate.nextElement().intValue()));
                }
            }
        }
        catch(SQLException ex) {
            throw ex;
        }
        finally {
            if (rs != null) {
                rs.close();
            }
            
            if (st != null) {
                st.close();
            }
        }

        // Null when no row matched the id.
        return notiz;
    }

    /**
     * erzeugt ein Objekt aus dem Resultset
     * 
     * @param rs
     * @return die aus der aktuellen Zeile erzeugte Notiz
     * @throws SQLException
     */
    private Notice createNotice(final ResultSet rs) throws SQLException {
        // Maps the current row to a Notice without moving the cursor; the caller must already have
        // called next().
        final Notice notiz = new Notice();
        
        try {
            notiz.setId(rs.getInt("id"));
            notiz.setCustomerId(rs.getInt("kundenid"));
            notiz.setSubprojectId(rs.getInt("teilprojektid"));
            notiz.setTitle(rs.getString("titel"));
            // The body is stored encoded, so it is decoded here, matching UTFCodec.encode in
            // store.
            notiz.setBody(UTFCodec.decode(rs.getString("body")));
            notiz.setCreateDate(rs.getLong("anlagedatum"));
            notiz.setExpirationTime(rs.getLong("ablauffrist"));
            notiz.setRequeueTime(rs.getLong("wiedervorlagezeit"));
            notiz.setLockedAt(rs.getLong("gesperrtam"));
            notiz.setLockedBy(rs.getInt("gesperrtvon"));
            notiz.setDeletedAt(rs.getLong("geloeschtam"));
            notiz.setAngelegtvon(rs.getInt("angelegtvon"));
            notiz.setChangedBy(rs.getInt("geaendertvon"));
            notiz.setChangedAt(rs.getLong("geaendertam"));
            notiz.setStatus(rs.getInt("status"));
            
            return notiz;
        }
        catch(SQLException ex) {
            throw ex;
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see de.zalronix.mediatrix.api.server.ISNotice#store(java.sql.Connection,
     *      de.zalronix.mediatrix.modules.contact.data.Notice)
     */
    public Notice store(final Connection con, final Notice notiz)
            throws SQLException {
        // Lock object is requested for the name "store" with the connection and the notice as
        // keys.
        synchronized (SyncFactory.getSync().getSyncObject("store", new Object[] { con, notiz })) {
            PreparedStatement ps = null;
            
            // A null notice returns null without touching the database.
            if (notiz == null) {
                return null;
            }
            
            try {
                // Any id of zero or below counts as new; the sequence value is written into the
                // passed object before the insert, so the caller sees the new id even when it
                // keeps its own reference.
                if (notiz.getId() <= 0) {
                    final int newId = ServerSequencer.GetId("notiz");
                    
                    notiz.setId(newId);
                    
                    ps = con.prepareStatement(sinsertNotiz.toString());
                    
                    // Parameters 1 to 15 must follow the column order of the insert statement; the
                    // id comes first here.
                    ps.setInt(1, notiz.getId());
                    ps.setInt(2, notiz.getCustomerId());
                    ps.setInt(3, notiz.getSubprojectId());
                    ps.setString(4, notiz.getTitle());
                    ps.setString(5, UTFCodec.encode(notiz.getBody()));
                    ps.setLong(6, notiz.getCreateDate());
                    ps.setLong(7, notiz.getExpirationTime());
                    ps.setLong(8, notiz.getRequeueTime());
                    ps.setLong(9, notiz.getLockedAt());
                    ps.setInt(10, notiz.getLockedBy());
                    ps.setLong(11, notiz.getDeletedAt());
                    ps.setInt(12, notiz.getCreatedBy());
                    ps.setInt(13, notiz.getChangedBy());
                    ps.setLong(14, notiz.getChangedAt());
                    ps.setInt(15, notiz.getStatus());
                }
                else {
                    // Only updates stamp changedAt with the current time; an insert keeps whatever
                    // value the caller set.
                    notiz.setChangedAt(System.currentTimeMillis());
                    ps = con.prepareStatement(supdateNotiz.toString());

                    ps.setInt(1, notiz.getCustomerId());
                    ps.setInt(2, notiz.getSubprojectId());
                    ps.setString(3, notiz.getTitle());
                    ps.setString(4, UTFCodec.encode(notiz.getBody()));
                    ps.setLong(5, notiz.getCreateDate());
                    ps.setLong(6, notiz.getExpirationTime());
                    ps.setLong(7, notiz.getRequeueTime());
                    ps.setLong(8, notiz.getLockedAt());
                    ps.setInt(9, notiz.getLockedBy());
                    ps.setLong(10, notiz.getDeletedAt());
                    ps.setInt(11, notiz.getCreatedBy());
                    ps.setInt(12, notiz.getChangedBy());
                    ps.setLong(13, notiz.getChangedAt());
                    ps.setInt(14, notiz.getStatus());
                    // The id is bound last as the key of the update, after the 14 value columns.
                    ps.setInt(15, notiz.getId());
                }
                
                ps.executeUpdate();
            }
            catch(SQLException ex) {
                throw ex;
            }
            catch(final Exception ex) {
                Log.exception(ex, true);
                return null;
            }
            finally {
                DbUtils.closeQuietly(ps);
            }
            
            // Returns the same instance that was passed in, now carrying its id.
            return notiz;
        }
    }
    
    public List<Notice> loadNoticeFromCustomer(final Connection con, final int id) throws SQLException {
        final List<Notice> notices = new ArrayList<Notice>();
        // Ids are collected first, and the cursor is closed before load opens statements of its
        // own for each note.
        final Vector<Integer> ids = new Vector<Integer>();
        Notice notice = null;
        PreparedStatement st = null;
        ResultSet rs = null;

        try {
            st = con.prepareStatement(sloadFromKunde.toString());
            st.setInt(1, id);
            rs = st.executeQuery();

            while (rs.next()) {
                ids.add(new Integer(rs.getInt("id")));
            }
            
            rs.close();
            st.close();
            
            final Enumeration<Integer> enumerate = ids.elements();
            
            while (enumerate.hasMoreElements()) {
                // Each load call also reads the note's attachments without data, so one customer
                // costs one query per note plus one per attachment.
                notice = load(con, enumerate.nextElement().intValue());
                
                // Ids whose load returns null are left out of the result.
                if (notice != null) {
                    notice.setProjectId(API.getServerAPI().getSubprojectAPI().load(con, notice.getSubprojectId(), true).getProjectId());
                    notices.add(notice);
                }
            }
        }
        catch(SQLException ex) {
            throw ex;
        }
        finally {
            if (rs != null) {
                rs.close();
            }
            
            if (st != null) {
                st.close();
            }
        }

        // An empty list when the customer has no notes.
        return notices;
    }

    /**
     * Löscht die Notiz mit der gegebenen ID samt ihren Anhängen; als
     * Löschzeitpunkt wird die aktuelle Zeit gesetzt.
     * 
     * @param con
     * @param id
     * @return true, wenn das Löschen ohne Fehler durchgeführt wurde
     * @throws SQLException
     */
    public boolean delete(final Connection con, final int id)
            throws SQLException {
        // Unlike store, the lock key also includes this instance and the boxed id.
        synchronized (SyncFactory.getSync().getSyncObject("delete", new Object[] { con, id, this })) {
            PreparedStatement ps = null;
            
            try {
                ps = con.prepareStatement(sdeleteNotiz.toString());
                // The current time is bound first and the note id second; the attachment statement
                // below takes the same order.
                ps.setLong(1, System.currentTimeMillis());
                ps.setInt(2, id);
                ps.executeUpdate();
                // Closed before ps is reassigned; the finally block only sees the second
                // statement.
                ps.close();
                
                // Attachments of the note get their own call to currentTimeMillis, so the two
                // timestamps can differ by a few milliseconds.
                ps = con.prepareStatement(sdeleteAttachmentMitNotiz.toString());
                ps.setLong(1, System.currentTimeMillis());
                ps.setInt(2, id);
                ps.executeUpdate();
                ps.close();
            }
            catch(SQLException ex) {
                throw ex;
            }
            catch(final Exception ex) {
                Log.exception(ex, true);
                // Non-SQL failures are logged and reported as false; if the first update already
                // ran it is not undone here.
                return false;
            }
            finally {
                if (ps != null) {
                    ps.close();
                }
            }

            return true;
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * de.zalronix.mediatrix.api.server.ISNotice#createAttachment(java.sql.Connection
     * , java.sql.ResultSet, boolean)
     */
    public Notice_Attachment createAttachment(final Connection con,
            final ResultSet rs, final boolean full) throws SQLException {
        // A null result set yields an attachment with only default field values instead of null.
        final Notice_Attachment myAttachment = new Notice_Attachment();
        
        if (rs != null) {
            try {
                myAttachment.setId(rs.getInt("id"));
                myAttachment.setNotizid(rs.getInt("notizid"));
                myAttachment.setName(rs.getString("name"));
                myAttachment.setPath(rs.getString("path"));
                myAttachment.setContentType(rs.getString("contenttype"));
                myAttachment.setGesperrtVon(rs.getInt("gesperrtvon"));
                myAttachment.setGesperrtAm(rs.getInt("gesperrtam"));
                myAttachment.setGeloeschtAm(rs.getLong("geloeschtam"));
                myAttachment.setLength(rs.getLong("length"));
                
                if (full) {
                    // The data column is read only for full loads, so the part query need not
                    // select it.
                    myAttachment.setBuffer(rs.getBytes("data"));
                }
                
                myAttachment.setProjectId(rs.getInt("projectid"));
            }
            catch(SQLException ex) {
                throw ex;
            }
            catch(final Exception ex) {
                Log.exception(ex, true);
                // Non-SQL failures are logged and give null, unlike a null result set, which gives
                // an empty object.
                return null;
            }
        }

        return myAttachment;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * de.zalronix.mediatrix.api.server.ISNotice#storeAttachment(java.sql.Connection
     * , de.zalronix.mediatrix.modules.contact.data.Notice_Attachment)
     */
    public boolean storeAttachment(final Connection con,
            final Notice_Attachment myAttachment) throws SQLException {
        synchronized (SyncFactory.getSync().getSyncObject("storeAttachment", new Object[] { con, myAttachment })) {
            try {
                // pos counts parameters, so the optional blob parameter shifts every later index;
                // on insert with blob the project id goes to 11, without blob to 10.
                int pos = 0;
                
                // neue eintragung
                if (myAttachment.getId() == 0) {
                    final int newId = ServerSequencer
                            .GetId("notiz_attachment");
                    myAttachment.setId(newId);
                    
                    // The blob-free insert is chosen exactly when the blob binding below is
                    // skipped; both tests must stay in step or the parameter count will not match
                    // the SQL.
                    final PreparedStatement insertAttachment = con
                            .prepareStatement(myAttachment.getBuffer() == null && MXProperties.isOracle() ? sinsertAttachment2.toString() : sinsertAttachment.toString());
                    
                    pos++;
                    insertAttachment.setInt(pos, myAttachment.getId());
                    pos++;
                    insertAttachment.setInt(pos, myAttachment.getNotizid());
                    pos++;
                    insertAttachment.setString(pos, myAttachment.getName());
                    pos++;
                    insertAttachment.setString(pos, myAttachment.getPath());
                    pos++;
                    insertAttachment.setString(pos, myAttachment
                            .getContentType());
                    pos++;
                    insertAttachment.setInt(pos, myAttachment.getGesperrtVon());
                    pos++;
                    insertAttachment.setLong(pos, myAttachment.getGesperrtAm());
                    pos++;
                    insertAttachment.setLong(pos, myAttachment.getGeloeschtAm());
                    pos++;
                    insertAttachment.setLong(pos, myAttachment.getLength());
                    
                    // This test reduces to "buffer not null or not Oracle", the complement of the
                    // statement choice above.
                    if (myAttachment.getBuffer() != null || ( myAttachment.getBuffer() == null && !MXProperties.isOracle())) {
                        // The project id goes to the blob handler; it falls back to the note's
                        // subproject when the attachment carries none.
                        final int projectId = getProjectIdForNoticeAttachment(con, myAttachment);
                        final BlobHandler blobHandler = BlobHandlerFactory.getBlobHandler();
                        
                        pos++;
                        // The new sequence id is passed, the same value just set on the
                        // attachment.
                        blobHandler.insertBlob(insertAttachment, pos, myAttachment.getBuffer(), projectId, newId, BLOB_HANDLER_SUFFIX);
                    }
                    
                    pos++;
                    // The attachment's own project id is bound here even if it is 0, while the
                    // blob handler may have received a looked-up value.
                    insertAttachment.setInt(pos, myAttachment.getProjectId());
                    
                    insertAttachment.execute();
                    insertAttachment.close();
                }
                else {
                    // hasFullBuffer decides both the statement and whether the blob parameter is
                    // bound below.
                    final PreparedStatement updateAttachment = con.prepareStatement(myAttachment.hasFullBuffer() ? supdateAttachment.toString() : supdateAttachmentPart.toString());
                    
                    pos++;
                    updateAttachment.setInt(pos, myAttachment.getNotizid());
                    pos++;
                    updateAttachment.setString(pos, myAttachment.getName());
                    pos++;
                    updateAttachment.setString(pos, myAttachment.getPath());
                    pos++;
                    updateAttachment.setString(pos, myAttachment.getContentType());
                    pos++;
                    updateAttachment.setLong(pos, myAttachment.getLength());
                    
                    if (myAttachment.hasFullBuffer()) {
                        // A null buffer is replaced with a one-byte array before writing, and the
                        // replacement stays on the object.
                        if (myAttachment.getBuffer() == null)
                            myAttachment.setBuffer(new byte[1]);
                        
                        final BlobHandler blobHandler = BlobHandlerFactory.getBlobHandler();
                        
                        pos++;
                        // With a full buffer the blob is parameter 6, the project id 7 and the id
                        // 8; without it the project id is 6 and the id 7.
                        blobHandler.insertBlob(updateAttachment, pos, myAttachment.getBuffer(), getProjectIdForNoticeAttachment(con, myAttachment), myAttachment.getId(), BLOB_HANDLER_SUFFIX);
                    }
                    
                    pos++;
                    updateAttachment.setInt(pos, myAttachment.getProjectId());
                    pos++;
                    updateAttachment.setInt(pos, myAttachment.getId());
                    
                    updateAttachment.executeUpdate();
                    updateAttachment.close();
                }
            }
            catch(SQLException ex) {
                throw ex;
            }
            catch(final Exception ex) {
                Log.exception(ex, true);
                // Non-SQL failures are logged and give false; an id already drawn for a new
                // attachment stays on the object.
                return false;
            }
            
            return true;
        }
    }

    /**
     * Finds the project id for the blob handler: a nonzero value already on the attachment wins
     * without any query.
     */
    private int getProjectIdForNoticeAttachment(final Connection con, final Notice_Attachment myAttachment) throws SQLException {
        if (myAttachment.getProjectId() != 0) {
            return myAttachment.getProjectId();
        }
        
        // The note's subproject is looked up directly, since the attachment only knows its note
        // id.
        final PreparedStatement stmt = con.prepareStatement("SELECT teilprojektid FROM notiz WHERE id=?");
        
        stmt.setInt(1, myAttachment.getNotizid());
        
        final ResultSet rs = stmt.executeQuery();
        
        try {
            if (!rs.next()) {
                // A note id with no row gives 0.
                return 0;
            }
            
            final int tpId = rs.getInt("teilprojektid");
            
            // The subproject is loaded with the same true flag as in load, and its project id is
            // returned.
            return API.getServerAPI().getSubprojectAPI().load(con, tpId, true).getProjectId();
        }
        finally {
            DbUtils.closeQuietly(rs);
            DbUtils.closeQuietly(stmt);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * de.zalronix.mediatrix.api.server.ISNotice#loadAttachment(java.sql.Connection,
     * int)
     */
    public Notice_Attachment loadAttachment(final Connection con,
            final int loc) throws SQLException {
        // loc is the attachment id; the row is read with full set to true, so the buffer is
        // filled.
        Notice_Attachment myAttachment = null;

        try {
            final PreparedStatement selectAttachment = con
                    .prepareStatement(sselectAttachment.toString());
            
            selectAttachment.setInt(1, loc);
            
            final ResultSet rs = selectAttachment.executeQuery();
            
            if (rs.next()) {
                myAttachment = createAttachment(con, rs, true);
            }
            
            rs.close();
            selectAttachment.close();
        }
        catch(SQLException ex) {
            throw ex;
        }
        catch(final Exception ex) {
            Log.exception(ex, true);
            // Non-SQL failures are logged and give null, the same as when no row matches.
            return null;
        }

        return myAttachment;
    }
    
    /**
     * Same as loadAttachment but uses the part select and does not read the data; load uses this
     * for every attachment of a note.
     */
    public Notice_Attachment loadPartAttachment(final Connection con,
            final int loc) throws SQLException {
        Notice_Attachment myAttachment = null;
    
        try {
            final PreparedStatement selectAttachment = con
                    .prepareStatement(sselectAttachmentPart.toString());
            
            selectAttachment.setInt(1, loc);
            
            final ResultSet rs = selectAttachment.executeQuery();
            
            if (rs.next()) {
                myAttachment = createAttachment(con, rs, false);
            }
            
            rs.close();
            selectAttachment.close();
        }
        catch(SQLException ex) {
            throw ex;
        }
        catch(final Exception ex) {
            Log.exception(ex, true);
            return null;
        }
    
        return myAttachment;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * de.zalronix.mediatrix.api.server.ISNotice#deleteAttachment(java.sql.Connection
     * , de.zalronix.mediatrix.modules.contact.data.Notice_Attachment)
     */
    public boolean deleteAttachment(final Connection con,
            final Notice_Attachment myAttachment) throws SQLException {
        // Binds the current time first and the attachment id second; a null attachment ends in the
        // generic catch and yields false.
        try {
            final PreparedStatement deleteAttachment = con
                    .prepareStatement(sdeleteAttachment.toString());
            
            deleteAttachment.setLong(1, System.currentTimeMillis());
            deleteAttachment.setInt(2, myAttachment.getId());
            
            deleteAttachment.executeUpdate();
            deleteAttachment.close();
        }
        catch(SQLException ex) {
            throw ex;
        }
        catch(final Exception ex) {
            Log.exception(ex, true);
            return false;
        }
        
        // True only means no exception was raised; an id that matches no row still gives true.
        return true;
    }
}
