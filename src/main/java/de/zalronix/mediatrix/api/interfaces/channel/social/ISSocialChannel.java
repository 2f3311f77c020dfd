package de.zalronix.mediatrix.api.interfaces.channel.social;

import de.zalronix.mediatrix.modules.channel.social.BaseProvider;

import java.sql.Connection;
import java.util.List;

import javax.mail.Message;

/** The server side of a social channel: reads its messages like a mail store and publishes answers. */
public interface ISSocialChannel {

    /** @return the channel's type, the e-mail type of its questions and answers */
    int getType();

    /** @return the mail provider that makes the channel readable as a mail store for the project */
    BaseProvider getProvider(Connection con, int projectId);

    /** Publishes an answer; data holds the e-mail and the subproject id. */
    boolean publish(List<Object> data, Connection con) throws Exception;

    void setProjectId(int id);

    void setUser(String user, Connection con) throws Exception;

    void readMessages(Connection con);

    int getMessageCount(String type, Connection con) throws Exception;

    Message getMessage(String type, int msgnum, Connection con) throws Exception;
}
