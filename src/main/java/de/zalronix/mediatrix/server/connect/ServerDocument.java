package de.zalronix.mediatrix.server.connect;

import de.zalronix.base.Global;
import de.zalronix.base.tools.encoder.UTFCodec;
import de.zalronix.check.SyncFactory;
import de.zalronix.mediatrix.api.interfaces.textobjects.ITextDocument;
import de.zalronix.mediatrix.api.server.ISDocument;
import de.zalronix.mediatrix.data.Document;
import de.zalronix.mediatrix.modules.tools.dbfilesys.DBSplittedFile;
import de.zalronix.mediatrix.modules.tools.logger.Log;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * 
 * This class will hold the database access for storing text documents.
 * The data is stored through split files, which may divide it into several records/rows.
 * 
 *
 */
public class ServerDocument extends ServerCommon implements ISDocument {

    public List<ITextDocument> loadDocuments(Connection con, int type, int parentId, boolean full, int versionNumber)
            throws SQLException {
        List<ITextDocument> documents = new ArrayList<>();
        if (parentId == 0) {
            return documents;
        }
        String sql = "SELECT path FROM dbfilesys WHERE projectid = " +
                type +
                " AND " +
                " subprojectid = " + parentId +
                " AND name = 'splitted' AND versionnumber = " +
                versionNumber;
        Statement st = null;
        ResultSet rs = null;
        try {
            st = con.createStatement();
            rs = st.executeQuery(sql);
            while (rs.next()) {
                String path = UTFCodec.decode(rs.getString("path"));
                ITextDocument document = new Document();
                File file = new File(path);
                document.setPath(path);
                document.setName(file.getName());
                document.setVersionNumber(versionNumber);
                documents.add(document);
            }
        } finally {
            if (rs != null) {
                rs.close();
            }
            if (st != null) {
                st.close();
            }
        }
        if (full) {
            for (ITextDocument document : documents) {
                this.loadDocumentBuffer(con, type, parentId, document);
            }
        }
        return documents;
    }

    /**
     * @deprecated use loadDocumentBuffer(final Connection con, final int type,
     *             final int parentId, final ITextDocument document) instead
     */
    @Deprecated
    public byte[] loadDocumentBuffer(final Connection con, final int type,
            final int parentId, Document document) {
        return loadDocumentBuffer(con, type, parentId, (ITextDocument) document);
    }

    /*
     * @see de.zalronix.mediatrix.api.server.ISDocument#loadDocumentBuffer(java.sql.Connection, int, int, de.zalronix.mediatrix.api.interfaces.textobjects.ITextDocument)
     */
    public byte[] loadDocumentBuffer(final Connection con, final int type,
            final int parentId, ITextDocument document) {
        DBSplittedFile file = this.createSplitedFile(con, type, parentId,
                document);
        try {
            if (file.exists()) {
                document.setBuffer(file.getPayload());
            }
        } catch (IOException ex) {
            Log.exception(ex, true);
        }
        return document.getBuffer();
    }

    /**
     * This method will create a splitted file object able to store an binary buffer, which will
     * automatically splitted into several database records.
     *  
     * 
     * @param con - Database connection object instance
     * @param type - Project id
     * @param parentId - Subproject id
     * @param document - Document whose path and version number are used
     * @return DBSplittedFile instance, preset for storing binary buffer for the given document item
     */
    private DBSplittedFile createSplitedFile(final Connection con, final int type, final int parentId,
            final ITextDocument document) {
        int max = Global._getDbMaxMB();
        return new DBSplittedFile(con, type, parentId, document.getPath(),
                max, document.getVersionNumber());
    }

    public void storeDocuments(final Connection con, final int type,
            final int parentId, List<ITextDocument> listOfDocuments) throws SQLException {
        Object lockObject = SyncFactory.getSync().getSyncObject("storeDocuments", new Object[]{con, type, parentId, listOfDocuments});
        synchronized (lockObject) {
            for (ITextDocument document : listOfDocuments) {
                DBSplittedFile file = this.createSplitedFile(con, type, parentId,
                        document);
                try {
                    if (file.exists()) {
                        if (document.isDelete()) {
                            file.delete();
                        }
                    } else if (document.isNew()) {
                        file.setPayload(document.getBuffer());
                    }
                } catch (IOException ex) {
                    Log.exception(ex, true);
                    throw new SQLException(ex);
                }
            }
        }
    }
}
