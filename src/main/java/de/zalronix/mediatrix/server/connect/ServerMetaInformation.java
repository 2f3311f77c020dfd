/*
 * Stores and loads metainformation records (type, email id, key, value, binary content, parent id,
 * deletion time and project id) with SQL read from the class's properties. store updates when the
 * id is positive; otherwise it inserts under a new id from ServerSequencer. In both cases the
 * binary content goes through the BlobHandler, tagged with a project id, the record id and the
 * suffix "mfi". load reads one record by id and loadByEmailId reads all records for an email. Both
 * build records with createMetaInformation. Every method closes its statement in a finally block.
 */
package de.zalronix.mediatrix.server.connect;

import de.zalronix.base.MXProperties;
import de.zalronix.base.MXString;
import de.zalronix.base.sql.BlobHandler;
import de.zalronix.base.sql.BlobHandlerFactory;
import de.zalronix.base.tools.connect.ServerSequencer;
import de.zalronix.mediatrix.api.server.ISMetaInformation;
import de.zalronix.mediatrix.data.metainformation.MetaInformationInt;
import de.zalronix.mediatrix.modules.tools.logger.Log;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.dbutils.DbUtils;
import org.apache.log4j.Logger;

public class ServerMetaInformation extends ServerCommon implements ISMetaInformation {

    /** Suffix ({@value} VFS_SUFFIX) for the virtual file */
    public static final String VFS_SUFFIX = "mfi";
    /** Log4j logger */
    protected Logger log = Logger.getLogger("de.zalronix.Attachment");

    /**
     * SQL texts set by the constructor. If loading the properties throws, the exception is logged
     * and the fields not yet assigned stay null.
     */
    private MXString sinsertMetaInformation;

    private MXString supdateMetaInformation;

    private MXString sselectMetaInformation;

    private MXString sselectMetaInformationByEmail;

    public ServerMetaInformation() {
        try {
            MXProperties p = MXProperties.loadForClass(ServerMetaInformation.class);
            this.sinsertMetaInformation = p.get("insertMetaInformation");
            this.supdateMetaInformation = p.get("updateMetaInformation");
            this.sselectMetaInformation = p.get("selectMetaInformation");
            this.sselectMetaInformationByEmail = p.get("selectMetaInformationByEmail");
        } catch (Exception ex) {
            Log.exception(ex, true);
        }
    }

    @Override
    public boolean store(Connection con, MetaInformationInt metainfo) throws SQLException {
        PreparedStatement st = null;
        int projectId = 0;
        try {
            // The project id is resolved first because the blob handler needs it. An
            // IllegalArgumentException leaves it at 0. Any other exception is logged, and the
            // store still goes on with 0.
            projectId = getProjectFromMetainformation(con, metainfo);
        } catch (IllegalArgumentException e1) {/* projectId stays 0 */

        } catch (Exception e2) {
            Log.exception(e2);
        }

        try {
            metainfo.setContent(metainfo.getContent());
            BlobHandler blobHandler = BlobHandlerFactory.getBlobHandler();
            // Only positive ids are updated, so an id of 0 or below, such as -1, takes the insert
            // path and is replaced by a new id.
            if (metainfo.getId() > 0) {
                st = con.prepareStatement(this.supdateMetaInformation.toString());
                st.setString(1, metainfo.getType());
                st.setInt(2, metainfo.getEmailId());
                st.setString(3, metainfo.getKey());
                st.setString(4, metainfo.getValue());
                // The blob gets the project id resolved above. The project id column is bound from
                // the record itself. The two differ when the lookup failed and left 0.
                blobHandler.insertBlob(st, 5, metainfo.getBinaryContent(), projectId, metainfo.getId(), VFS_SUFFIX);
                st.setInt(6, metainfo.getParentId());
                st.setLong(7, metainfo.getDeletedAt());
                st.setInt(8, metainfo.getProjectId());
                st.setInt(9, metainfo.getId());
                // True only if exactly one row changed, so an update for an id with no row returns
                // false.
                int updated = st.executeUpdate();
                return (updated == 1);
            } else {
                int newId = ServerSequencer.GetId("metainformation");
                // The id is set on the record before the insert runs, so a failed insert leaves
                // the record carrying the new id.
                metainfo.setId(newId);
                st = con.prepareStatement(this.sinsertMetaInformation.toString());
                st.setInt(1, metainfo.getId());
                st.setString(2, metainfo.getType());
                st.setInt(3, metainfo.getEmailId());
                st.setString(4, metainfo.getKey());
                st.setString(5, metainfo.getValue());
                blobHandler.insertBlob(st, 6, metainfo.getBinaryContent(), projectId, metainfo.getId(), VFS_SUFFIX);
                st.setInt(7, metainfo.getParentId());
                st.setLong(8, metainfo.getDeletedAt());
                st.setInt(9, metainfo.getProjectId());
                int updated = st.executeUpdate();
                return (updated == 1);
            }
        } catch (SQLException ex) {
            // SQLException propagates after the finally block closes the statement; other
            // exceptions are logged and give false.
            throw ex;
        } catch (Exception ex) {
            Log.exception(ex, true);
            return false;
        } finally {
            if (st != null) {
                st.close();
            }
        }
    }

    @Override
    public List<MetaInformationInt> loadByEmailId(Connection con, int emailid) throws SQLException {
        PreparedStatement st = null;
        ResultSet rs = null;
        List<MetaInformationInt> result = new ArrayList<MetaInformationInt>();
        try {
            st = con.prepareStatement(this.sselectMetaInformationByEmail.toString());
            st.setInt(1, emailid);
            rs = st.executeQuery();
            while (rs.next()) {
                MetaInformationInt mi = createMetaInformation(con, rs);
                result.add(mi);
            }
        } catch (SQLException ex) {
            throw ex;
        } catch (Exception ex) {
            Log.exception(ex);
        } finally {
            DbUtils.closeQuietly(rs);
            DbUtils.closeQuietly(st);
        }
        return result;
    }

    /**
     * Returns null when no row has this id, and also when a non-SQL exception is logged.
     */
    public MetaInformationInt load(Connection con, int id) throws SQLException {
        PreparedStatement st = null;
        ResultSet rs = null;
        MetaInformationInt result = null;
        try {
            st = con.prepareStatement(this.sselectMetaInformation.toString());
            st.setInt(1, id);
            rs = st.executeQuery();
            if (rs.next()) {
                result = createMetaInformation(con, rs);
            }
        } catch (SQLException ex) {
            throw ex;
        } catch (Exception ex) {
            Log.exception(ex);
        } finally {
            DbUtils.closeQuietly(rs);
            DbUtils.closeQuietly(st);
        }
        return result;
    }
}
