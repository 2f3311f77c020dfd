/*
 * Declares a daemon report message that collects error text and information, together with the
 * ids, names, addresses and status of the e-mail, project, subproject and operator it concerns.
 * Error text comes from two appendErrorMessage overloads, while information comes from addInfo.
 */
package de.zalronix.mediatrix.api.interfaces.demon;

import de.zalronix.mediatrix.data.Email;

/** A message of a daemon (error or information) for the administrators' report. */
public interface IDemonMessage {

    void addInfo(String value);

    /**
     * Overloads let a caller append either a caught Exception or a ready message String.
     */
    void appendErrorMessage(Exception exception);

    void appendErrorMessage(String message);

    String getBody();

    String getEmailFromAddress();

    int getEmailId();

    String getEmailStatus();

    String getEmailSubject();

    String getEmailToAddress();

    String getErrorMessage();

    String getHeaders();

    int getId();

    String getInfo();

    /**
     * The last error time is a long, and no setter for it is declared here.
     */
    long getLastErrorTime();

    String getMessageId();

    String getNewMessageId();

    String getNotFoundMessageId();

    int getObjectType();

    int getOperatorId();

    int getProjectId();

    String getProjectName();

    int getSubprojectId();

    String getSubprojectName();

    int getType();

    void setBody(String body);

    void setDmoStatus(String dmoStatus);

    /**
     * No setters are declared for the e-mail id, addresses or subject, so those getters get their
     * values only through setEmail or the implementation.
     */
    void setEmail(Email email);

    void setEmailStatus(String emailStatus);

    void setId(int id);

    void setOperatorId(int operatorId);

    void setProjectName(String projectName);

    void setMessageId(String messageId);

    void setNewMessageId(String newMessageId);

    void setNotFoundMessageId(String notFoundMessageId);

    void setObjectType(int objectType);

    void setSubprojectId(int subprojectId);

    void setSubprojectName(String subprojectName);

    void setType(int type);
}
