/* Stand-in for the outside text-analysis engine. */
package de.zalronix.contex.impl.document;

import de.zalronix.contex.impl.document.text.string.StringDocument;
import de.zalronix.contex.interfaces.document.CDocument;
import de.zalronix.mediatrix.data.Question;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

/** Builds engine documents from texts, mails and raw payloads. */
public final class CDocumentFactory {

    private CDocumentFactory() {
    }

    /** A one-page text document titled with the question's subject. */
    public static StringDocument createStringDocument(Question question, String text) {
        return new StringDocument(question.getSubject(), text);
    }

    /** A document of the mail's MIME source; its text is that of the mail's text parts. */
    public static CDocument createEMailDocument(Question question, javax.mail.Message message) throws MessagingException, IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        message.writeTo(out);
        return new PayloadDocument(message.getSubject(), textOf(message), out.toByteArray(), null);
    }

    /**
     * A document of a raw payload. A message (message/...) is read as MIME: its subject is the
     * title and its text parts the text; a text/... payload is its own text (UTF-8); any other
     * payload has no text and is titled with the last part of its URI.
     */
    public static CDocument createDocument(byte[] payload, String mimeType, URI uri) throws MessagingException, IOException {
        String uriText = uri == null ? null : uri.toString();
        String type = mimeType == null ? "" : mimeType.toLowerCase();
        if (type.startsWith("message/")) {
            MimeMessage message = new MimeMessage(Session.getInstance(new Properties()), new ByteArrayInputStream(payload));
            return new PayloadDocument(message.getSubject(), textOf(message), payload, uriText);
        }
        String title = uriText == null ? null : uriText.substring(uriText.lastIndexOf('/') + 1);
        String text = type.startsWith("text/") ? new String(payload, StandardCharsets.UTF_8) : null;
        return new PayloadDocument(title, text, payload, uriText);
    }

    /** The text/plain parts of a part, joined by new lines; without any, its text/html parts. */
    private static String textOf(Part part) throws MessagingException, IOException {
        String plain = collect(part, "text/plain");
        return plain.length() > 0 ? plain : collect(part, "text/html");
    }

    private static String collect(Part part, String type) throws MessagingException, IOException {
        if (part.isMimeType(type)) {
            return String.valueOf(part.getContent());
        }
        StringBuilder text = new StringBuilder();
        if (part.isMimeType("multipart/*")) {
            Multipart multipart = (Multipart) part.getContent();
            for (int i = 0; i < multipart.getCount(); i++) {
                BodyPart bodyPart = multipart.getBodyPart(i);
                if (Part.ATTACHMENT.equalsIgnoreCase(bodyPart.getDisposition())) {
                    continue;
                }
                String sub = collect(bodyPart, type);
                if (sub.length() > 0) {
                    if (text.length() > 0) {
                        text.append('\n');
                    }
                    text.append(sub);
                }
            }
        }
        return text.toString();
    }

    /** A one-page document of a raw payload. */
    static final class PayloadDocument implements CDocument {

        private static final long serialVersionUID = 1L;

        private final String title;
        private final String content;
        private final byte[] payload;
        private String uri;
        private String formtype;

        PayloadDocument(String title, String content, byte[] payload, String uri) {
            this.title = title;
            this.content = content;
            this.payload = payload;
            this.uri = uri;
        }

        public String getTitle() {
            return title;
        }

        public String getContentAsString() {
            return content;
        }

        public byte[] getPayload() {
            return payload;
        }

        public int getPageCount() {
            return 1;
        }

        public String getFormtype() {
            return formtype;
        }

        public void setFormtype(String formtype) {
            this.formtype = formtype;
        }

        public String getUri() {
            return uri;
        }

        public void setUri(String uri) {
            this.uri = uri;
        }
    }
}
