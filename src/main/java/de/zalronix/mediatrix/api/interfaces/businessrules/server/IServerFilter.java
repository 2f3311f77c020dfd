/*
 * Declares two filter rule hooks; each receives the Email, the Filter and the current subject or
 * body text and returns a String, and both take the caller's Connection and may throw any
 * Exception.
 */
package de.zalronix.mediatrix.api.interfaces.businessrules.server;

import de.zalronix.mediatrix.data.Email;
import de.zalronix.mediatrix.data.Filter;
import java.sql.Connection;
import de.zalronix.mediatrix.api.interfaces.businessrules.client.BRAnnotation;

/** Rules of the filters: the subject and body used for categorisation. */
@BRAnnotation(displayName = "Filter", isServer = true)
public interface IServerFilter {

    String getBodyForCategorisation(Connection con, Email question, Filter filter, String body) throws Exception;

    String getSubjectForCategorisation(Connection con, Email question, Filter filter, String subject) throws Exception;
}
