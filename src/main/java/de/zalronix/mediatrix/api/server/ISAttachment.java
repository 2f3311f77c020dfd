/*
 * Declares attachment persistence on a caller-supplied Connection: store, load by int id, load a
 * part, delete and externalize. externalize alone declares the broad Exception instead of
 * SQLException.
 */
package de.zalronix.mediatrix.api.server;

import de.zalronix.mediatrix.data.Attachment;
import java.sql.Connection;
import java.sql.SQLException;

/** Server API of ServerAttachment, as its callers use it. */
public interface ISAttachment {

    boolean delete(Connection con, Attachment myAttachment) throws SQLException;

    void externalize(Connection con, Attachment att) throws Exception;

    Attachment load(Connection con, int loc) throws SQLException;

    Attachment loadPart(Connection con, int loc) throws SQLException;

    boolean store(Connection con,Attachment myAttachment) throws SQLException;
}
