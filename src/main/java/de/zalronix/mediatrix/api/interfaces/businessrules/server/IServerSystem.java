/*
 * Declares system rule hooks around sending a javax.mail MimeMessage for an Email: a pre hook that
 * returns a boolean, a post hook, and a hook that also receives a MessagingException. It also
 * declares getEmailRfc822, which returns the e-mail as a byte array, and updateSingleModus, which
 * takes a list of SingleMode entries with a parameter map.
 */
package de.zalronix.mediatrix.api.interfaces.businessrules.server;

import de.zalronix.mediatrix.data.Email;
import de.zalronix.mediatrix.data.SingleMode;
import java.sql.Connection;
import java.util.List;
import java.util.Map;
import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;
import de.zalronix.mediatrix.api.interfaces.businessrules.client.BRAnnotation;

/** System rules: sending of e-mails and the single mode. */
@BRAnnotation(displayName = "System", isServer = true)
public interface IServerSystem {

    boolean preSendEmail(Connection con, MimeMessage message, Email email) throws Exception;

    void postSendEmail(Connection con, MimeMessage message, Email email) throws Exception;

    /**
     * Receives the MessagingException together with the MimeMessage and the Email, so a rule can
     * inspect the exception against what was being sent.
     */
    void postSendEmailExceptionCheck(Connection con, MessagingException ex, MimeMessage message, Email email) throws Exception;

    byte[] getEmailRfc822(Connection con, Email email) throws Exception;

    void updateSingleModus(Connection con, List<SingleMode> data, Map<String, Object> param) throws Exception;
}
