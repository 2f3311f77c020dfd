package de.zalronix.mediatrix.api.interfaces.extensions;

import de.zalronix.mediatrix.api.interfaces.IErpsData;
import de.zalronix.mediatrix.api.interfaces.demon.input.IInputProcessor;
import de.zalronix.mediatrix.data.Filter;
import de.zalronix.mediatrix.data.Question;

import java.sql.Connection;

/** A server extension: hooks the server calls at filtering, storing, escalation and receiving. */
public interface IMediatrixExtension {

    /** A server event; data is the object it concerns. */
    void action(Connection con, Object data, int service, int action) throws Exception;

    /** May change the result of a filter found for a question. */
    void assignFilter(Connection con, Filter filter, Question question, StringBuffer log);

    /** @return false if the filter must not apply to the question */
    boolean checkFilterCondition(Connection con, Filter filter, Question question);

    /** Registers the extension's input channels with a receiving daemon. */
    void registerChannels(Connection con, IInputProcessor processor);

    /** Stores the extension's data for a data object. */
    void store(Connection con, IErpsData data, int service, int storedBy);
}
