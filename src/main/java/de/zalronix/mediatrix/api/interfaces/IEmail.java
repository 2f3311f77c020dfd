/*
 * Gives read and write access to an e-mail: header fields as strings, ids, date, size, type, body,
 * attachments and meta information. It has twelve free fields, getExtra1 to getExtra12, with no
 * setters here. Some setters return a boolean and the others return nothing.
 */
package de.zalronix.mediatrix.api.interfaces;

import de.zalronix.mediatrix.data.Attachment;
import de.zalronix.mediatrix.data.metainformation.MetaInformationInt;
import java.util.List;
import java.util.Vector;

/** An e-mail (question or answer) with its header fields, body and attachments. */
public interface IEmail {

    boolean addAttachment(Attachment attachment);

    String getAccountName();

    /**
     * The archive id is kept apart from getEmailId and has its own setter.
     */
    int getArchiveEmailId();

    Vector<Attachment> getAttachments();

    String getBCC();

    String getBody();

    String getCC();

    String getContentTransferEncoding();

    String getContentType();

    String getCtnAction();

    String getCtnStatus();

    String getCtnTicketID();

    long getEmailDate();

    int getEmailId();

    String getExtra1();

    String getExtra10();

    String getExtra11();

    String getExtra12();

    String getExtra2();

    String getExtra3();

    String getExtra4();

    String getExtra5();

    String getExtra6();

    String getExtra7();

    String getExtra8();

    String getExtra9();

    String getFrom();

    /**
     * Returns a single header by name, while getHeaders returns all headers as one string.
     */
    String getHeader(String name);

    String getHeaders();

    String getMessageId();

    /**
     * Elements are MetaInformationInt, the type that MetaInformationFactory.createMetaInformation
     * creates.
     */
    List<MetaInformationInt> getMetaInformationList();

    String getMimeVersion();

    int getOperatorId();

    String getReceived();

    String getReferences();

    String getReturnPath();

    int getSize();

    String getSubject();

    String getTo();

    int getType();

    String getTypeClass();

    /**
     * Answers whether the e-mail has attachments without fetching the attachment Vector.
     */
    boolean hasAttachments();

    void setArchiveEmailId(int archiveEmailId);

    boolean setBody(String body);

    void setEmailDate(long emailDate);

    boolean setEmailId(int emailId);

    boolean setFrom(String from);

    void setHeaders(String headers);

    void setOriginalHTML(boolean originalHTML);

    void setReturnPath(String returnPath);

    boolean setSubject(String subject);

    boolean setTo(String to);

    void setType(int type);
}
