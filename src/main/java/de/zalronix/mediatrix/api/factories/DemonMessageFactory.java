/*
 * Builds the messages that daemons collect for the administrators' error report. A private
 * serializable DemonMessage holds the type, the project, optional e-mail fields and two growing
 * text logs, one for errors and one for info. The factory sets type and project and, in the e-mail
 * form, copies the mail's id, message id, subject, addresses, headers and body. Callers then fill
 * the rest through the setters and append calls.
 */
package de.zalronix.mediatrix.api.factories;

import de.zalronix.mediatrix.api.interfaces.demon.IDemonMessage;
import de.zalronix.mediatrix.data.Email;

import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;

/** Creates the messages the daemons collect for the administrators' error report. */
public final class DemonMessageFactory {

    private DemonMessageFactory() {
    }

    /**
     * @param type the kind of message (e.g. 1 receiving, 3 monitored answer, 4 monitored question)
     * @param projectId the project the message belongs to
     */
    public static IDemonMessage getDemonMessage(int type, int projectId) {
        return new DemonMessage(type, projectId);
    }

    /** @return a message about the e-mail (question or answer), filled with its id, header fields and body */
    public static IDemonMessage getDemonMessage(int type, Email email, int projectId) {
        // A null email leaves the e-mail fields empty and the email id at 0, because setEmail
        // returns at once.
        DemonMessage message = new DemonMessage(type, projectId);
        message.setEmail(email);
        return message;
    }

    private static final class DemonMessage implements IDemonMessage, Serializable {

        private static final long serialVersionUID = 1L;

        private int type;
        /**
         * Fixed at creation; the type, by contrast, can be changed later through setType.
         */
        private final int projectId;
        /**
         * String fields start as empty strings, and most setters pass values through valueOf, so
         * those getters never return null. projectName and subprojectName are the exceptions:
         * their setters store the value as given.
         */
        private String projectName = "";
        private int subprojectId;
        private String subprojectName = "";
        private int id;
        private int operatorId;
        private int objectType;
        private int emailId;
        private String messageId = "";
        private String newMessageId = "";
        private String notFoundMessageId = "";
        private String body = "";
        private String headers = "";
        private String emailSubject = "";
        private String emailFromAddress = "";
        private String emailToAddress = "";
        private String emailStatus = "";
        private String dmoStatus = "";
        /**
         * Starts at the creation time and moves to the time of each appended error, so it tells
         * when the message last received an error.
         */
        private long lastErrorTime;
        /**
         * Both builders only grow: each appended text ends with a newline, and nothing clears
         * them.
         */
        private final StringBuilder errorMessage = new StringBuilder();
        private final StringBuilder info = new StringBuilder();

        DemonMessage(int type, int projectId) {
            this.type = type;
            this.projectId = projectId;
            this.lastErrorTime = System.currentTimeMillis();
        }

        /**
         * Overwrites the email id and all six e-mail text fields at once; any field missing on the
         * mail becomes an empty string.
         */
        public void setEmail(Email email) {
            if (email == null) {
                return;
            }
            emailId = email.getEmailId();
            messageId = valueOf(email.getMessageId());
            emailSubject = valueOf(email.getSubject());
            emailFromAddress = valueOf(email.getFrom());
            emailToAddress = valueOf(email.getTo());
            headers = valueOf(email.getHeaders());
            body = valueOf(email.getBody());
        }

        private static String valueOf(String s) {
            return s == null ? "" : s;
        }

        public void addInfo(String text) {
            // A null text is appended as the word null, since StringBuilder.append(String) writes
            // it that way.
            info.append(text).append('\n');
        }

        public void appendErrorMessage(String message) {
            errorMessage.append(message).append('\n');
            lastErrorTime = System.currentTimeMillis();
        }

        /**
         * Stores the whole stack trace as one error entry, keeping the trace's own line breaks,
         * and updates lastErrorTime through the String form.
         */
        public void appendErrorMessage(Exception exception) {
            StringWriter trace = new StringWriter();
            exception.printStackTrace(new PrintWriter(trace));
            appendErrorMessage(trace.toString());
        }

        /**
         * Returns all appended error entries as one text, each ending in a newline, or an empty
         * string if none was appended.
         */
        public String getErrorMessage() {
            return errorMessage.toString();
        }

        public String getInfo() {
            return info.toString();
        }

        public long getLastErrorTime() {
            return lastErrorTime;
        }

        public int getType() {
            return type;
        }

        public void setType(int type) {
            this.type = type;
        }

        public int getProjectId() {
            return projectId;
        }

        public String getProjectName() {
            return projectName;
        }

        public void setProjectName(String projectName) {
            this.projectName = projectName;
        }

        public int getSubprojectId() {
            return subprojectId;
        }

        public void setSubprojectId(int subprojectId) {
            this.subprojectId = subprojectId;
        }

        public String getSubprojectName() {
            return subprojectName;
        }

        public void setSubprojectName(String subprojectName) {
            this.subprojectName = subprojectName;
        }

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public int getOperatorId() {
            return operatorId;
        }

        public void setOperatorId(int operatorId) {
            this.operatorId = operatorId;
        }

        public int getObjectType() {
            return objectType;
        }

        public void setObjectType(int objectType) {
            this.objectType = objectType;
        }

        /**
         * The email id, headers, subject and addresses have no setters and change only through
         * setEmail.
         */
        public int getEmailId() {
            return emailId;
        }

        public String getMessageId() {
            return messageId;
        }

        public void setMessageId(String messageId) {
            this.messageId = valueOf(messageId);
        }

        public String getNewMessageId() {
            return newMessageId;
        }

        public void setNewMessageId(String newMessageId) {
            this.newMessageId = valueOf(newMessageId);
        }

        public String getNotFoundMessageId() {
            return notFoundMessageId;
        }

        public void setNotFoundMessageId(String notFoundMessageId) {
            this.notFoundMessageId = valueOf(notFoundMessageId);
        }

        public String getBody() {
            return body;
        }

        public void setBody(String body) {
            this.body = valueOf(body);
        }

        public String getHeaders() {
            return headers;
        }

        public String getEmailSubject() {
            return emailSubject;
        }

        public String getEmailFromAddress() {
            return emailFromAddress;
        }

        public String getEmailToAddress() {
            return emailToAddress;
        }

        public String getEmailStatus() {
            return emailStatus;
        }

        public void setEmailStatus(String emailStatus) {
            this.emailStatus = valueOf(emailStatus);
        }

        /** The state the message was raised in (e.g. monitored), also used to group messages. */
        public void setDmoStatus(String dmoStatus) {
            this.dmoStatus = valueOf(dmoStatus);
        }

        @Override
        public String toString() {
            // Short form for logs: type 3, project 7 and status monitored give "3/7 monitored: "
            // followed by every error line.
            return type + "/" + projectId + " " + dmoStatus + ": " + errorMessage;
        }
    }
}
