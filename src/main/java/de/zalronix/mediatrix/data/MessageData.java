/*
 * Turns a stored attachment that contains an email into a Question with subject, addresses, date,
 * headers, body and attachments. The constructor checks the leading bytes to choose between the
 * Outlook parser, Apache POI's MAPIMessage, and the MIME parser from JavaMail; the resulting
 * Question is fixed once built. In both formats, missing parts become empty strings or stay unset
 * instead of failing, while unreadable content raises IOException or MessagingException.
 */
package de.zalronix.mediatrix.data;

import de.zalronix.mediatrix.api.API;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.BodyPart;
import javax.mail.Header;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.poi.hsmf.MAPIMessage;
import org.apache.poi.hsmf.datatypes.AttachmentChunks;
import org.apache.poi.hsmf.exceptions.ChunkNotFoundException;

/**
 * Eine als Anhang gespeicherte Nachricht (Outlook-.msg oder message/rfc822), gelesen als Frage:
 * Betreff, Adressen, Datum, Kopfzeilen, Text und Anhänge.
 */
public class MessageData {

    private final Question email;

    /** Lädt den Anhang mit dieser Id vollständig und liest ihn. */
    public MessageData(Connection con, int attachmentId) throws SQLException, IOException, MessagingException {
        // Loads the attachment through the server API and hands it to the other constructor, which
        // performs the checks and the parsing.
        this(con, API.getServerAPI().getAttachmentAPI().load(con, attachmentId));
    }

    public MessageData(Connection con, Attachment attachment) throws IOException, MessagingException {
        byte[] buffer = attachment == null ? null : attachment.getBuffer();
        // A null attachment, a null buffer and a zero-length buffer are all rejected with the same
        // IOException before any parsing starts.
        if (buffer == null || buffer.length == 0) {
            throw new IOException("attachment has no content");
        }
        email = isOutlookMessage(buffer) ? fromOutlook(buffer) : fromMime(buffer);
    }

    public Question getEmail() {
        return email;
    }

    /** OLE2-Datei (Outlook-.msg)? */
    private static boolean isOutlookMessage(byte[] b) {
        // Compares the first four bytes with a fixed signature. A buffer shorter than four bytes,
        // or one that starts with other bytes, is parsed as MIME.
        return b.length >= 4 && (b[0] & 0xff) == 0xD0 && (b[1] & 0xff) == 0xCF && (b[2] & 0xff) == 0x11 && (b[3] & 0xff) == 0xE0;
    }

    private static Question fromOutlook(byte[] buffer) throws IOException {
        MAPIMessage msg = new MAPIMessage(new ByteArrayInputStream(buffer));
        Question q = new Question();
        // Each field goes through optional, so a message that lacks the chunk yields an empty
        // string instead of an exception.
        q.setSubject(optional(msg, "subject"));
        q.setFrom(optional(msg, "from"));
        q.setTo(optional(msg, "to"));
        q.setCC(optional(msg, "cc"));
        q.setBody(optional(msg, "body"));
        // On this path the body is always the plain-text body, so the content type is always
        // text/plain.
        q.setContentType("text/plain");
        try {
            String[] headers = msg.getHeaders();
            if (headers != null) {
                // Header lines are rejoined with CRLF, the same line ending fromMime uses.
                q.setHeaders(String.join("\r\n", headers));
            }
        } catch (ChunkNotFoundException e) {
            // Nachricht ohne Kopfzeilen
        }
        try {
            if (msg.getMessageDate() != null) {
                q.setEmailDate(msg.getMessageDate().getTimeInMillis());
            }
        } catch (ChunkNotFoundException e) {
            // Nachricht ohne Datum
        }
        // Attachment chunks without data are skipped. The file name falls back from the long name
        // to the short name to "attachment", and the content type falls back to
        // application/octet-stream.
        for (AttachmentChunks chunk : msg.getAttachmentFiles()) {
            if (chunk.getAttachData() == null) {
                continue;
            }
            Attachment a = new Attachment();
            String name = chunk.getAttachLongFileName() != null ? chunk.getAttachLongFileName().getValue()
                    : chunk.getAttachFileName() != null ? chunk.getAttachFileName().getValue() : "attachment";
            a.setFilename(name);
            a.setContentType(chunk.getAttachMimeTag() != null ? chunk.getAttachMimeTag().getValue() : "application/octet-stream");
            a.setBuffer(chunk.getAttachData().getValue());
            a.setLength(a.getBuffer().length);
            q.addAttachment(a);
        }
        return q;
    }

    private static String optional(MAPIMessage msg, String field) {
        try {
            switch (field) {
                case "subject":
                    return msg.getSubject();
                case "from":
                    return msg.getDisplayFrom();
                case "to":
                    return msg.getDisplayTo();
                case "cc":
                    return msg.getDisplayCC();
                default:
                    // Any field name other than the four above, here "body", reads the text body.
                    return msg.getTextBody();
            }
        } catch (ChunkNotFoundException e) {
            return "";
        }
    }

    private static Question fromMime(byte[] buffer) throws IOException, MessagingException {
        // A session with empty Properties is enough because the message is only parsed, never
        // sent.
        MimeMessage msg = new MimeMessage(Session.getInstance(new Properties()), new ByteArrayInputStream(buffer));
        Question q = new Question();
        q.setSubject(msg.getSubject() == null ? "" : msg.getSubject());
        q.setFrom(addresses(msg.getFrom()));
        q.setTo(addresses(msg.getRecipients(Message.RecipientType.TO)));
        q.setCC(addresses(msg.getRecipients(Message.RecipientType.CC)));
        Date sent = msg.getSentDate();
        // Without a sent date the current time is used, so a MIME question always gets a date.
        q.setEmailDate(sent != null ? sent.getTime() : System.currentTimeMillis());
        q.setMessageId(msg.getMessageID() == null ? "" : msg.getMessageID());
        StringBuilder headers = new StringBuilder();
        for (Enumeration<?> e = msg.getAllHeaders(); e.hasMoreElements();) {
            Header h = (Header) e.nextElement();
            headers.append(h.getName()).append(": ").append(h.getValue()).append("\r\n");
        }
        q.setHeaders(headers.toString());
        q.setContentType("text/plain");
        // The body starts empty so that readPart's emptiness test picks the first suitable text
        // part as the body.
        q.setBody("");
        readPart(msg, q);
        return q;
    }

    /** Der erste Text wird Body (HTML vor Text bei alternativen Teilen), alles mit Dateinamen wird Anhang. */
    private static void readPart(Part part, Question q) throws IOException, MessagingException {
        if (part.isMimeType("multipart/*")) {
            Multipart mp = (Multipart) part.getContent();
            boolean alternative = part.isMimeType("multipart/alternative");
            for (int i = 0; i < mp.getCount(); i++) {
                BodyPart bp = mp.getBodyPart(i);
                // Inside multipart/alternative, a text/plain part is skipped when any direct
                // sibling is text/html. Example: an alternative part holding plain and html yields
                // the html as the body and makes no attachment of the plain part.
                if (alternative && bp.isMimeType("text/plain") && hasHtmlSibling(mp)) {
                    continue;
                }
                readPart(bp, q);
            }
        } else if (part.getFileName() == null && part.isMimeType("text/*") && q.getBody().isEmpty()) {
            q.setBody(String.valueOf(part.getContent()));
            q.setContentType(part.isMimeType("text/html") ? "text/html" : "text/plain");
        } else {
            Attachment a = new Attachment();
            a.setFilename(part.getFileName() != null ? part.getFileName() : "attachment");
            // Keeps the full Content-Type value, parameters included.
            a.setContentType(part.getContentType());
            a.setBuffer(read(part.getInputStream()));
            a.setLength(a.getBuffer().length);
            q.addAttachment(a);
        }
    }

    private static boolean hasHtmlSibling(Multipart mp) throws MessagingException {
        for (int i = 0; i < mp.getCount(); i++) {
            if (mp.getBodyPart(i).isMimeType("text/html")) {
                return true;
            }
        }
        return false;
    }

    private static String addresses(Address[] addresses) {
        if (addresses == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (Address a : addresses) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            // InternetAddress entries use toUnicodeString so that encoded display names appear
            // decoded; other address types use toString. A null array gives an empty string.
            sb.append(a instanceof InternetAddress ? ((InternetAddress) a).toUnicodeString() : a.toString());
        }
        return sb.toString();
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        // Stops at the end of the stream; the stream is not closed here.
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
