package de.zalronix.mediatrix.api.interfaces;

import de.zalronix.mediatrix.data.Email;
import de.zalronix.mediatrix.data.Project;

import java.util.Map;

/** An e-mail about to be sent with its tags replaced: subject, HTML body, plain alternative and copy receivers. */
public interface IMerge {

    /** @return true if the merged e-mail is a question (so its merged body is stored with it) */
    boolean checkQuestion();

    Email getEmail();

    Project getProject();

    String getSubject();

    String getBody();

    void setBody(String body);

    /** @return the plain-text alternative of the HTML body */
    String getAlternative();

    /** @return the plain body, "" if the e-mail has none */
    String getPlain();

    /** @return the body as it is stored with the answer in the database */
    String getTempBodyForAnswerInDataBase();

    /** Replaces the tags in the body; wrap true puts the body into the HTML template. */
    void mergeBody(boolean wrap);

    /** @return the cc receivers with tags replaced; customerIds collects the customer id of each address */
    String getCC(Map<String, Integer> customerIds, boolean cc);

    /** @return the bcc receivers with tags replaced; customerIds collects the customer id of each address */
    String getBCC(Map<String, Integer> customerIds, boolean bcc);
}
