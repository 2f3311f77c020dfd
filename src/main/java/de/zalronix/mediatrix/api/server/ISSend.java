/*
 * Declares the server's mail operations. They cover building an attachment from an untyped object
 * for a project, two history checks on attachments, and send variants that take a subproject or a
 * project id together with a row of boolean flags.
 */
package de.zalronix.mediatrix.api.server;

import de.zalronix.mediatrix.data.Attachment;
import de.zalronix.mediatrix.data.Customer;
import de.zalronix.mediatrix.data.Email;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import javax.mail.MessagingException;
import javax.mail.internet.AddressException;

/** Server API of ServerSend, as its callers use it. */
public interface ISSend {

    Attachment createSMTPMessageAttachment(Connection con, Object obj, int projectId) throws AddressException, MessagingException, SQLException, IOException;

    /**
     * Neither history check takes a Connection, so callers can use them without a database handle.
     */
    boolean isHistory(Attachment att);

    boolean isQuestionHistory(Attachment att);

    /**
     * The two send overloads differ only by the trailing forwarding flag. With this many adjacent
     * boolean parameters, a swapped argument still compiles, so callers must keep to the declared
     * order.
     */
    boolean send(Connection con, Email emailToSend, int subprojectId, boolean save, boolean wantsError, boolean fromEmaildeamonForForwarding, boolean cc, boolean bcc, Customer customer, boolean forwarding) throws SQLException;

    boolean sendDirectly(Connection con, Email email, int subprojectId, boolean save, boolean wantsError, boolean fromEmaildeamonForForwarding, boolean cc, boolean bcc, boolean forwarding) throws SQLException;

    boolean sendDirectlyFromProject(Connection con, int projectId, Email emailToSend, boolean fromEmaildeamonForForwarding, boolean cc, boolean bcc, boolean forward) throws SQLException;

    boolean send(Connection con, Email emailToSend, int subprojectId, boolean save, boolean wantsError, boolean fromEmaildeamonForForwarding, boolean cc, boolean bcc, Customer customer) throws SQLException;
}
