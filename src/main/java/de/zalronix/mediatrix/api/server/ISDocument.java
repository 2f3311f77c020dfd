/*
 * Declares document access keyed by a type code and a parent id: reading a single document's
 * bytes, loading a list of ITextDocument with a full flag and version number, and storing such a
 * list.
 */
package de.zalronix.mediatrix.api.server;

import de.zalronix.mediatrix.api.interfaces.textobjects.ITextDocument;
import de.zalronix.mediatrix.data.Document;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

/** Server API of ServerDocument, as its callers use it. */
public interface ISDocument {

    /**
     * Neither loadDocumentBuffer overload declares a checked exception, unlike loadDocuments and
     * storeDocuments.
     */
    byte[] loadDocumentBuffer(Connection con, int type, int parentId, Document document);

    byte[] loadDocumentBuffer(Connection con, int type, int parentId, ITextDocument document);

    List<ITextDocument> loadDocuments(Connection con, int type, int parentId, boolean full, int versionNumber) throws SQLException;

    void storeDocuments(Connection con, int type, int parentId, List<ITextDocument> listOfDocuments) throws SQLException;
}
