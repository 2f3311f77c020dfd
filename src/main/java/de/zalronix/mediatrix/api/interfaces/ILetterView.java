/*
 * Describes a window that shows and edits a letter or e-mail: header fields, body, attachments,
 * keywords and the customer. The body is edited through the IEditorContainer returned by
 * getEditorContainer. The header and body setters return a boolean, and close takes an int state.
 */
package de.zalronix.mediatrix.api.interfaces;

import de.zalronix.mediatrix.data.Attachment;
import de.zalronix.mediatrix.data.Customer;
import de.zalronix.mediatrix.data.Keyword;

import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/** A window that shows and edits a letter or e-mail: header fields, body, attachments and keywords. */
public interface ILetterView {

    /**
     * addAttachments adds to the current attachments, while setAttachments replaces them.
     */
    void addAttachments(List<Attachment> atts);

    void addKeywords(List<Keyword> keywords);

    Vector<Attachment> getAttachments();

    IEditorContainer getEditorContainer();

    int getId();

    ITextObjectDocumentParent getITextObjectDocumentParent();

    HashMap<String, Object> getLocalRepository();

    void insertText(String text);

    String getBody();

    int getEmailId();

    String getFrom();

    String getSubject();

    String getTo();

    boolean setFrom(String from);

    boolean setTo(String to);

    boolean setBCC(String bcc);

    boolean setCC(String cc);

    void close(int state);

    boolean isShowing();

    void setAttachments(List<Attachment> atts);

    boolean setBody(String text);

    Customer getCustomer();

    boolean setEmailId(int id);

    void resetKeywords();
}
