/*
 * Declares multi-channel rule hooks that each get an Email and the caller's Connection: one
 * assigns a language, two return a HashMap<String, Object>, and findKundeForChannel returns a
 * Customer worked out from the customer, e-mail and project it receives.
 */
package de.zalronix.mediatrix.api.interfaces.businessrules.server;

import de.zalronix.mediatrix.data.Account;
import de.zalronix.mediatrix.data.Customer;
import de.zalronix.mediatrix.data.Email;
import de.zalronix.mediatrix.data.Project;
import java.sql.Connection;
import java.util.HashMap;
import de.zalronix.mediatrix.api.interfaces.businessrules.client.BRAnnotation;

/** Rules of the input channels: language, customer, filtering and delivery of a message. */
@BRAnnotation(displayName = "MultiChannel", isServer = true)
public interface IServerMultiChannel {

    /**
     * Returns void, so its only way to hand back a result is through the Email it receives or
     * through con.
     */
    void assignLanguage(Connection con, Email email) throws Exception;

    HashMap<String, Object> deliverToChannel(Connection con, Email email) throws Exception;

    Customer findKundeForChannel(Connection con, Customer customer, Email email, Project project) throws Exception;

    HashMap<String, Object> prepareForFilter(Connection con, Email email, Account account, Project project) throws Exception;
}
