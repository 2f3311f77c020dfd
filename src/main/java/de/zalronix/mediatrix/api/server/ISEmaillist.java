/*
 * Declares mail-list operations on a caller-supplied Connection: loading a Question by id, loading
 * an Email for a Question or Answer, listing the CustomerPreview entries of an Emaillist, fetching
 * unscheduled lists and storing a list.
 */
package de.zalronix.mediatrix.api.server;

import de.zalronix.mediatrix.data.Answer;
import de.zalronix.mediatrix.data.CustomerPreview;
import de.zalronix.mediatrix.data.Email;
import de.zalronix.mediatrix.data.Emaillist;
import de.zalronix.mediatrix.data.Question;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

/** Server API of ServerEmaillist, as its callers use it. */
public interface ISEmaillist {

    /**
     * Of the three load overloads, the one taking an int id returns a Question, while the Question
     * and Answer overloads return an Email.
     */
    Question load(Connection con, int loc, boolean full) throws SQLException;

    Email load(Connection con, Question email, boolean full) throws SQLException;

    Email load(Connection con, Answer email, boolean full) throws SQLException;

    List<CustomerPreview> getCustomers(Connection con, Emaillist emaillist) throws SQLException;

    /**
     * The firstLoad boolean is the only input besides the Connection.
     */
    List<Emaillist> loadUnscheduledEmaillists(Connection con, boolean firstLoad) throws SQLException;

    boolean store(Connection con, Emaillist myEmailList, boolean deamon) throws SQLException;
}
