package de.zalronix.mediatrix.api.interfaces.demon.input;

import de.zalronix.mediatrix.api.interfaces.IEmail;
import de.zalronix.mediatrix.data.Case;
import de.zalronix.mediatrix.data.Customer;
import de.zalronix.mediatrix.data.Email;
import de.zalronix.mediatrix.data.Question;

import java.sql.Connection;

import javax.mail.Message;

/** An input channel (e.g. a social network) whose messages the receiving daemon turns into questions. */
public interface IInputChannel {

    /** @return true if the message belongs to this channel */
    boolean appliesTo(IEmail email, Message msg);

    void handleConversion(Connection con, IEmail email, Message msg);

    void assignLanguage(Connection con, IEmail newQuestion, Message msg);

    Case findCase(Connection con, IEmail question, Customer customer, Message header);

    Question createQuestion(Connection con, IEmail email, Message msg);

    Email createEmail(Connection con, Message msg);
}
