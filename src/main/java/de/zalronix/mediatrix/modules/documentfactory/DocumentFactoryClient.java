package de.zalronix.mediatrix.modules.documentfactory;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.mail.MessagingException;

import de.zalronix.contex.impl.document.CDocumentContainer;
import de.zalronix.contex.impl.document.CDocumentFactory;
import de.zalronix.contex.impl.document.text.string.StringDocument;
import de.zalronix.contex.interfaces.document.CDocument;
import de.zalronix.mediatrix.data.Attachment;
import de.zalronix.mediatrix.data.Email;

/**
 * Document factory service: builds the text engine's document container of a mail in-process.
 */
public class DocumentFactoryClient {

    private static final DocumentFactoryClient SERVICE = new DocumentFactoryClient();

    public static DocumentFactoryClient getService() {
        return SERVICE;
    }

    /**
     * Der Container einer Mail: zuerst der Text (Betreff als Titel, Body als Inhalt), danach je
     * geladenem Anhang ein Dokument aus dessen Inhalt.
     */
    public CDocumentContainer<CDocument> createDocument(Email email) throws MessagingException, IOException, URISyntaxException {
        CDocumentContainer<CDocument> container = new CDocumentContainer<CDocument>();
        container.addDocument(new StringDocument(email.getSubject(), email.getBody()));
        for (Attachment attachment : email.getAttachments()) {
            byte[] buffer = attachment.getBuffer();
            if (buffer == null) {
                continue;
            }
            String filename = attachment.getFilename();
            URI uri = filename == null || filename.isEmpty() ? null : new URI(null, null, filename, null);
            container.addDocument(CDocumentFactory.createDocument(buffer, attachment.getContentType(), uri));
        }
        return container;
    }
}
