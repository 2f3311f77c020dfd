/*
 * Offers an Attachment's content, name and type through the activation DataSource interface so it
 * can serve a mail body part; writing through it fails with an IOException.
 */
package de.zalronix.mediatrix.server.connect;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataSource;

import de.zalronix.mediatrix.data.Attachment;

/**
 * DataSource ueber den Inhalt eines (vollstaendig geladenen) Anhangs, fuer Mail-Bodyparts.
 */
public class DBDataSource implements DataSource {

    private final Attachment attachment;

    public DBDataSource(Attachment attachment) {
        this.attachment = attachment;
    }

    public InputStream getInputStream() throws IOException {
        // A missing buffer yields an empty stream instead of failing.
        byte[] buffer = attachment.getBuffer();
        return new ByteArrayInputStream(buffer == null ? new byte[0] : buffer);
    }

    public OutputStream getOutputStream() throws IOException {
        throw new IOException("DBDataSource is read-only");
    }

    public String getContentType() {
        // A null or whitespace-only type falls back to the generic binary type.
        String type = attachment.getContentType();
        return (type == null || type.trim().isEmpty()) ? "application/octet-stream" : type;
    }

    public String getName() {
        return attachment.getFilename();
    }
}
