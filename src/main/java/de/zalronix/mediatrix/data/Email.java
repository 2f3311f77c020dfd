/*
 * Models one message with its raw header block, addresses, subject, body, attachments and a list
 * of meta information entries keyed by type, on top of ErpsData. A static table turns an int type
 * code into a channel name, and static helpers validate codes, derive a type from a subject prefix
 * and fall back to e-mail. Headers are parsed on demand from the stored header text rather than
 * kept as separate fields. copy overwrites every field declared here from another Email and gives
 * this message its own attachment and meta lists.
 */
package de.zalronix.mediatrix.data;

import de.zalronix.contex.impl.document.CDocumentContainer;
import de.zalronix.contex.interfaces.document.CDocument;
import de.zalronix.mediatrix.api.interfaces.IEmail;
import de.zalronix.mediatrix.data.metainformation.MetaInformationInt;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/** E-mail (or other channel message) with header, body and attachments; base of question and answer. */
public class Email extends ErpsData implements IEmail {
    private static final long serialVersionUID = 1L;

    private int id;
    private int projectId;
    private int operatorId;
    private int type;
    /**
     * Every string field declared here starts as an empty string rather than null, so it can be
     * read without a null check until a setter stores null.
     */
    private String typeClass = "";
    private String returnPath = "";
    private String headers = "";
    private String messageId = "";
    private String contentType = "";
    private String contentTransferEncoding = "";
    /**
     * Time values are longs that default to 0 until set.
     */
    private long emailDate;
    private long sendTime;
    private int size;
    private String status = "";
    private String comment = "";
    private int lockedBy;
    private long lockedAt;
    private long deletedAt;
    private int archiveId;
    /**
     * Starts empty; the getter returns the live list, and setMetaInformation edits it in place. A
     * null passed to setMetaInformationList makes getMetaInformation and setMetaInformation throw
     * NullPointerException.
     */
    private List<MetaInformationInt> metaInformationList = new ArrayList<MetaInformationInt>();
    private boolean internalDataLoaded;
    private boolean fullName;
    private boolean manipulated;
    private boolean sendToCC;
    private String accountName = "";
    private int archiveEmailId;
    private String ctnAction = "";
    private String ctnStatus = "";
    private String ctnTicketID = "";
    private String mimeVersion = "";
    private String received = "";
    private String references = "";
    private boolean originalHTML;
    private String extra1 = "";
    private String extra2 = "";
    private String extra3 = "";
    private String extra4 = "";
    private String extra5 = "";
    private String extra6 = "";
    private String extra7 = "";
    private String extra8 = "";
    private String extra9 = "";
    private String extra10 = "";
    private String extra11 = "";
    private String extra12 = "";
    private String organisation = "";

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getProjectId() {
        return projectId;
    }

    public void setProjectId(int projectId) {
        this.projectId = projectId;
    }

    public int getOperatorId() {
        return operatorId;
    }

    public void setOperatorId(int operatorId) {
        this.operatorId = operatorId;
    }

    /**
     * Holds an index into TYPES; setType stores any int unchecked, and checkDocType can turn an
     * unknown code into 0.
     */
    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getTypeClass() {
        return typeClass;
    }

    public void setTypeClass(String typeClass) {
        this.typeClass = typeClass;
    }

    public String getReturnPath() {
        return returnPath;
    }

    public void setReturnPath(String returnPath) {
        this.returnPath = returnPath;
    }

    public String getHeaders() {
        return headers;
    }

    public void setHeaders(String headers) {
        this.headers = headers;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getContentTransferEncoding() {
        return contentTransferEncoding;
    }

    public void setContentTransferEncoding(String contentTransferEncoding) {
        this.contentTransferEncoding = contentTransferEncoding;
    }

    public long getEmailDate() {
        return emailDate;
    }

    public void setEmailDate(long emailDate) {
        this.emailDate = emailDate;
    }

    public long getSendTime() {
        return sendTime;
    }

    public void setSendTime(long sendTime) {
        this.sendTime = sendTime;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public int getLockedBy() {
        return lockedBy;
    }

    public void setLockedBy(int lockedBy) {
        this.lockedBy = lockedBy;
    }

    public long getLockedAt() {
        return lockedAt;
    }

    public void setLockedAt(long lockedAt) {
        this.lockedAt = lockedAt;
    }

    public long getDeletedAt() {
        return deletedAt;
    }

    public void setDeletedAt(long deletedAt) {
        this.deletedAt = deletedAt;
    }

    public int getArchiveId() {
        return archiveId;
    }

    public void setArchiveId(int archiveId) {
        this.archiveId = archiveId;
    }

    public List<MetaInformationInt> getMetaInformationList() {
        return metaInformationList;
    }

    public void setMetaInformationList(List<MetaInformationInt> metaInformationList) {
        this.metaInformationList = metaInformationList;
    }

    public boolean isInternalDataLoaded() {
        return internalDataLoaded;
    }

    public void setInternalDataLoaded(boolean internalDataLoaded) {
        this.internalDataLoaded = internalDataLoaded;
    }

    public boolean isFullName() {
        return fullName;
    }

    public void setFullName(boolean fullName) {
        this.fullName = fullName;
    }

    public boolean isManipulated() {
        return manipulated;
    }

    public void setManipulated(boolean manipulated) {
        this.manipulated = manipulated;
    }

    public boolean isSendToCC() {
        return sendToCC;
    }

    public void setSendToCC(boolean sendToCC) {
        this.sendToCC = sendToCC;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public int getArchiveEmailId() {
        return archiveEmailId;
    }

    public void setArchiveEmailId(int archiveEmailId) {
        this.archiveEmailId = archiveEmailId;
    }

    public String getCtnAction() {
        return ctnAction;
    }

    public void setCtnAction(String ctnAction) {
        this.ctnAction = ctnAction;
    }

    public String getCtnStatus() {
        return ctnStatus;
    }

    public void setCtnStatus(String ctnStatus) {
        this.ctnStatus = ctnStatus;
    }

    public String getCtnTicketID() {
        return ctnTicketID;
    }

    public void setCtnTicketID(String ctnTicketID) {
        this.ctnTicketID = ctnTicketID;
    }

    public String getMimeVersion() {
        return mimeVersion;
    }

    public void setMimeVersion(String mimeVersion) {
        this.mimeVersion = mimeVersion;
    }

    public String getReceived() {
        return received;
    }

    public void setReceived(String received) {
        this.received = received;
    }

    public String getReferences() {
        return references;
    }

    public void setReferences(String references) {
        this.references = references;
    }

    public boolean isOriginalHTML() {
        return originalHTML;
    }

    public void setOriginalHTML(boolean originalHTML) {
        this.originalHTML = originalHTML;
    }

    public String getExtra1() {
        return extra1;
    }

    public void setExtra1(String extra1) {
        this.extra1 = extra1;
    }

    public String getExtra2() {
        return extra2;
    }

    public void setExtra2(String extra2) {
        this.extra2 = extra2;
    }

    public String getExtra3() {
        return extra3;
    }

    public void setExtra3(String extra3) {
        this.extra3 = extra3;
    }

    public String getExtra4() {
        return extra4;
    }

    public void setExtra4(String extra4) {
        this.extra4 = extra4;
    }

    public String getExtra5() {
        return extra5;
    }

    public void setExtra5(String extra5) {
        this.extra5 = extra5;
    }

    public String getExtra6() {
        return extra6;
    }

    public void setExtra6(String extra6) {
        this.extra6 = extra6;
    }

    public String getExtra7() {
        return extra7;
    }

    public void setExtra7(String extra7) {
        this.extra7 = extra7;
    }

    public String getExtra8() {
        return extra8;
    }

    public void setExtra8(String extra8) {
        this.extra8 = extra8;
    }

    public String getExtra9() {
        return extra9;
    }

    public void setExtra9(String extra9) {
        this.extra9 = extra9;
    }

    public String getExtra10() {
        return extra10;
    }

    public void setExtra10(String extra10) {
        this.extra10 = extra10;
    }

    public String getExtra11() {
        return extra11;
    }

    public void setExtra11(String extra11) {
        this.extra11 = extra11;
    }

    public String getExtra12() {
        return extra12;
    }

    public void setExtra12(String extra12) {
        this.extra12 = extra12;
    }

    public String getOrganisation() {
        return organisation;
    }

    public void setOrganisation(String organisation) {
        this.organisation = organisation;
    }

    /**
     * The position in this array is the type code, from 0 for "email" to 9 for "facebook";
     * typeExists bounds codes by its length, so a new channel must be appended here and in
     * TYPE_NAMES at the same index.
     */
    private static final String[] TYPES = {"email", "fax", "letter", "sms", "webform", "chat", "phone", "document", "twitter", "facebook"};

    private String from = "";
    private String to = "";
    private String cc = "";
    private String bcc = "";
    private String subject = "";
    private String body = "";
    /**
     * Holds the loaded attachments; hasAttachments separately records that attachments exist even
     * when this list has not been filled.
     */
    private Vector<Attachment> attachments = new Vector<Attachment>();
    private boolean hasAttachments;

    /** Name of a document type (channel); "" for an unknown one. */
    public static String getType(int type) {
        // Example: 1 gives "fax", while 10 or -1 give the empty string because typeExists rejects
        // them.
        return typeExists(type) ? TYPES[type] : "";
    }

    /**
     * Takes an Integer so that a null code counts as unknown; int arguments are boxed
     * automatically.
     */
    public static boolean typeExists(Integer type) {
        return type != null && type >= 0 && type < TYPES.length;
    }

    /**
     * Display names in the same order as TYPES; it needs at least as many entries as TYPES,
     * because only TYPES.length is checked before indexing.
     */
    private static final String[] TYPE_NAMES = {"E-Mail", "Fax", "Brief", "SMS", "Webformular", "Chat", "Telefon", "Dokument", "Twitter", "Facebook"};

    /** Display name of a document type. */
    public static String getLang(int type) {
        // Unknown codes fall back to their decimal text, so 12 yields "12" instead of an
        // exception.
        return typeExists(type) ? TYPE_NAMES[type] : String.valueOf(type);
    }

    /** A subject starting with a type name and a colon (e.g. "Fax: ...") sets that type. */
    public static void changeTypeFromSubject(IEmail email) {
        // A null subject leaves the type untouched.
        String subject = email.getSubject();
        if (subject == null) {
            return;
        }
        // Trimming and lower-casing let "  FAX: order" match "fax:", which sets type 1.
        String s = subject.trim().toLowerCase();
        // The loop starts at 1, so a subject beginning with "email:" never changes the type; the
        // first matching prefix wins and ends the search.
        for (int i = 1; i < TYPES.length; i++) {
            if (s.startsWith(TYPES[i] + ":")) {
                email.setType(i);
                return;
            }
        }
    }

    /** A known document type, else 0 (e-mail). */
    public static int checkDocType(int type) {
        // Example: 3 stays 3, while 42 or -5 become 0.
        return typeExists(type) ? type : 0;
    }

    public String getFrom() {
        return from;
    }

    /**
     * Each setter in this group stores the value as given, null included, and always returns true.
     */
    public boolean setFrom(String from) {
        this.from = from;
        return true;
    }

    public String getTo() {
        return to;
    }

    public boolean setTo(String to) {
        this.to = to;
        return true;
    }

    public String getCC() {
        return cc;
    }

    public boolean setCC(String cc) {
        this.cc = cc;
        return true;
    }

    public String getBCC() {
        return bcc;
    }

    public boolean setBCC(String bcc) {
        this.bcc = bcc;
        return true;
    }

    public String getSubject() {
        return subject;
    }

    public boolean setSubject(String subject) {
        this.subject = subject;
        return true;
    }

    public String getBody() {
        return body;
    }

    public boolean setBody(String body) {
        this.body = body;
        return true;
    }

    /**
     * Separate from id; copy takes both over, and both default to 0.
     */
    private int emailId;

    public int getEmailId() {
        return emailId;
    }

    public boolean setEmailId(int emailId) {
        this.emailId = emailId;
        return true;
    }

    public Vector<Attachment> getAttachments() {
        return attachments;
    }

    public boolean addAttachment(Attachment attachment) {
        // Sets the flag as well as growing the list; Vector.add always returns true.
        hasAttachments = true;
        return attachments.add(attachment);
    }

    /** Whether the stored e-mail has attachments, loaded or not. */
    public boolean hasAttachments() {
        // True when the flag is set or the list holds entries, so a message whose attachments were
        // not loaded can still report them after setAttachments(true).
        return hasAttachments || !attachments.isEmpty();
    }

    public void setAttachments(List<Attachment> list) {
        // Copies into a new Vector, so later changes to the caller's list do not reach this
        // message; a null list throws NullPointerException.
        attachments = new Vector<Attachment>(list);
        // The flag follows the copied list, so an empty list also clears a flag set earlier.
        hasAttachments = !attachments.isEmpty();
    }

    public void setAttachments(boolean hasAttachments) {
        // Changes only the flag and leaves the attachment list as it is; passing false does not
        // hide entries already in the list.
        this.hasAttachments = hasAttachments;
    }

    /** Value of the first header line with that name, or null. */
    public String getHeader(String name) {
        String[] all = getAllHeader(name);
        // Returns null rather than an empty string when no line matches.
        return all.length == 0 ? null : all[0];
    }

    /** Values of all header lines with that name (continuation lines joined). */
    public String[] getAllHeader(String name) {
        List<String> res = new ArrayList<String>();
        // A null header text gives an empty array.
        if (headers != null) {
            // An optional carriage return before each line feed covers both CRLF and LF line ends.
            String[] lines = headers.split("\r?\n");
            // Including the colon keeps "received" from matching a "Received-SPF:" line, and the
            // match ignores case; a null name throws NullPointerException.
            String prefix = name.toLowerCase() + ":";
            for (int i = 0; i < lines.length; i++) {
                if (lines[i].toLowerCase().startsWith(prefix)) {
                    StringBuilder v = new StringBuilder(lines[i].substring(prefix.length()).trim());
                    // Folded continuation lines start with a space or tab; each is trimmed and
                    // joined with one space, and ++i skips it so it is not tested as a header
                    // itself. Example: "Received: from a" followed by "\tby b" yields "from a by
                    // b".
                    while (i + 1 < lines.length && lines[i + 1].length() > 0 && Character.isWhitespace(lines[i + 1].charAt(0))) {
                        v.append(' ').append(lines[++i].trim());
                    }
                    res.add(v.toString());
                }
            }
        }
        // Values come back in the order their lines appear in the header text.
        return res.toArray(new String[res.size()]);
    }

    /** The meta information of that type, or null. */
    public MetaInformationInt getMetaInformation(String type) {
        // A linear search returns the first entry whose type equals the argument; a null argument
        // throws NullPointerException.
        for (MetaInformationInt meta : metaInformationList) {
            if (type.equals(meta.getType())) {
                return meta;
            }
        }
        return null;
    }

    /** Replaces the meta information of the same type, or adds it. */
    public void setMetaInformation(MetaInformationInt meta) {
        for (int i = 0; i < metaInformationList.size(); i++) {
            // equals is called on the new entry's type, so that type must not be null; a match is
            // replaced at the same index, keeping list order.
            if (meta.getType().equals(metaInformationList.get(i).getType())) {
                metaInformationList.set(i, meta);
                return;
            }
        }
        // When no entry of that type exists yet, the new one is appended at the end.
        metaInformationList.add(meta);
    }

    @SuppressWarnings("unchecked")
    public CDocumentContainer<CDocument> getDocumentContainer() {
        // Looks up the entry stored under the fixed type key "DocumentContainer"; without one the
        // result is null.
        MetaInformationInt meta = getMetaInformation("DocumentContainer");
        // At run time the cast checks only the container class: content of another class throws
        // ClassCastException here, while the element type is not checked.
        return meta == null ? null : (CDocumentContainer<CDocument>) meta.getContent();
    }

    public void copy(IEmail iface) {
        // Anything that is not an Email, null included, leaves this object unchanged without an
        // error.
        if (!(iface instanceof Email)) {
            return;
        }
        Email o = (Email) iface;
        // Only fields declared in this class are assigned; state held in ErpsData is not touched.
        id = o.id;
        emailId = o.emailId;
        projectId = o.projectId;
        operatorId = o.operatorId;
        type = o.type;
        typeClass = o.typeClass;
        // Strings are immutable, so sharing references with the source is enough.
        from = o.from;
        to = o.to;
        cc = o.cc;
        bcc = o.bcc;
        subject = o.subject;
        body = o.body;
        headers = o.headers;
        messageId = o.messageId;
        returnPath = o.returnPath;
        contentType = o.contentType;
        contentTransferEncoding = o.contentTransferEncoding;
        emailDate = o.emailDate;
        sendTime = o.sendTime;
        size = o.size;
        status = o.status;
        comment = o.comment;
        lockedBy = o.lockedBy;
        lockedAt = o.lockedAt;
        deletedAt = o.deletedAt;
        archiveId = o.archiveId;
        accountName = o.accountName;
        organisation = o.organisation;
        archiveEmailId = o.archiveEmailId;
        ctnAction = o.ctnAction;
        ctnStatus = o.ctnStatus;
        ctnTicketID = o.ctnTicketID;
        mimeVersion = o.mimeVersion;
        received = o.received;
        references = o.references;
        originalHTML = o.originalHTML;
        extra1 = o.extra1;
        extra2 = o.extra2;
        extra3 = o.extra3;
        extra4 = o.extra4;
        extra5 = o.extra5;
        extra6 = o.extra6;
        extra7 = o.extra7;
        extra8 = o.extra8;
        extra9 = o.extra9;
        extra10 = o.extra10;
        extra11 = o.extra11;
        extra12 = o.extra12;
        // New containers keep this message's lists independent of the source, but the Attachment
        // and meta information objects in them are the same instances, so editing one entry shows
        // in both messages.
        attachments = new Vector<Attachment>(o.attachments);
        hasAttachments = o.hasAttachments;
        metaInformationList = new ArrayList<MetaInformationInt>(o.metaInformationList);
        internalDataLoaded = o.internalDataLoaded;
        fullName = o.fullName;
        manipulated = o.manipulated;
        sendToCC = o.sendToCC;
    }
}
