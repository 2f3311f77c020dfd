/*
 * Declares the server rule hooks of the e-mail daemon, several of them pre/post pairs: auto-reply
 * sending, external sending, and export and import for the external classificator. Pre hooks
 * return either a boolean or a HashMap<String, Object>, and post hooks mostly return void. Several
 * hooks take a HashMap<String, Object> param and some also return one, so values pass between
 * caller and rule as untyped map entries whose keys both sides must agree on. Every method
 * receives the caller's Connection and declares throws Exception.
 */
package de.zalronix.mediatrix.api.interfaces.businessrules.server;

import de.zalronix.mediatrix.api.interfaces.IEmail;
import de.zalronix.mediatrix.data.Account;
import de.zalronix.mediatrix.data.Answer;
import de.zalronix.mediatrix.data.Customer;
import de.zalronix.mediatrix.data.Filter;
import de.zalronix.mediatrix.data.Project;
import de.zalronix.mediatrix.data.Question;
import de.zalronix.mediatrix.data.Subproject;
import java.sql.Connection;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;
import de.zalronix.mediatrix.api.interfaces.businessrules.client.BRAnnotation;

/** Rules of the e-mail daemon: filtering, auto replies, external sending and classification. */
@BRAnnotation(displayName = "EmailDemon", isServer = true)
public interface IServerEmailDemon {

    boolean checkInformationMessages(Connection con, IEmail origin, Question question, Answer answer) throws Exception;

    void externalReplyReceived(Connection con, Question origin, Question question, Answer answer) throws Exception;

    /**
     * Returns a raw Vector, as do messageChange and preFrageFiltern, so the signature fixes no
     * element type and callers must cast what they read.
     */
    Vector foundFilter(Connection con, Filter filter, Question question) throws Exception;

    void foundServiceCenterReply(Connection con, Question question, Customer customer, HashMap<String, Object> param) throws Exception;

    String getExternalId(Connection con, IEmail email) throws Exception;

    /**
     * Takes the headers as a raw Vector and the body as a separate String, and returns a raw
     * Vector.
     */
    Vector messageChange(Connection con, Vector header, String body) throws Exception;

    HashMap<String, Object> preAutoReplySend(Connection con, Question question, Question reply, Customer customer, Subproject subproject, HashMap<String, Object> param) throws Exception;

    void postAutoReplySend(Connection con, Question question, Question reply, Customer customer, Subproject subproject, HashMap<String, Object> param) throws Exception;

    HashMap<String, Object> postProcessing(Connection con, Question question, Subproject subproject, HashMap<String, Object> param) throws Exception;

    /**
     * The export pair works on a single Question, while the import pair works on a Project, and
     * its post hook also gets a List<Question>.
     */
    boolean preExportExternalClassificator(Connection con, Question question) throws Exception;

    void postExportExternalClassificator(Connection con, Question question) throws Exception;

    boolean preImportExternalClassificator(Connection con, Project project) throws Exception;

    HashMap<String, Object> postImportExternalClassificator(Connection con, Project project, List<Question> questions, HashMap<String, Object> param) throws Exception;

    HashMap<String, Object> preExternalSend(Connection con, Question question, Customer customer, Subproject subproject, HashMap<String, Object> param) throws Exception;

    void postExternalSend(Connection con, Question question, Customer customer, Subproject subproject, HashMap<String, Object> param) throws Exception;

    /**
     * Gets the Account along with the Question and Project, plus the shared param map.
     */
    Vector preFrageFiltern(Connection con, Question question, Project project, Account account, HashMap<String, Object> param) throws Exception;
}
