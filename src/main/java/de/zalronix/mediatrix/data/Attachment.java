/*
 * Serializable model of one e-mail attachment: ids for itself, its mail, project and archive, MIME
 * headers, file names, declared length, lock and deletion data, and the content bytes, which may
 * be absent. compress returns a gzip copy of the content, and decompress restores a
 * gzip-compressed buffer in place, so the same object can hold either form. A filename prefix
 * marks content stored outside the database, and copy overwrites one instance with another's
 * values.
 */
package de.zalronix.mediatrix.data;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/** File attached to an e-mail; the buffer may be loaded lazily. */
public class Attachment implements Serializable {
    private static final long serialVersionUID = 1L;

    /** Marker of an external payload that could not be read. */
    private boolean internal = true;

    private int archiveId;
    private byte[] buffer;
    private String clientFilename;
    private String contentDisposition;
    private String contentTransferEncoding;
    private String contentType;
    private long deletedAt;
    private int emailId;
    /**
     * Starts as an empty string rather than null, so readers need no null check unless
     * setEmbeddedInfo(null) is called.
     */
    private String embeddedInfo = "";
    private String filename;
    private int id;
    private int index;
    /**
     * The declared size is kept apart from buffer and is not updated when the buffer is set,
     * compressed or decompressed.
     */
    private long length;
    private long lockedAt;
    private int lockedBy;
    private int orderNumber;
    private int projectId;
    private boolean changed;

    public int getArchiveId() {
        return archiveId;
    }

    public void setArchiveId(int archiveId) {
        this.archiveId = archiveId;
    }

    public byte[] getBuffer() {
        return buffer;
    }

    public void setBuffer(byte[] buffer) {
        this.buffer = buffer;
    }

    public String getClientFilename() {
        return clientFilename;
    }

    public void setClientFilename(String clientFilename) {
        this.clientFilename = clientFilename;
    }

    public String getContentDisposition() {
        return contentDisposition;
    }

    public void setContentDisposition(String contentDisposition) {
        this.contentDisposition = contentDisposition;
    }

    public String getContentTransferEncoding() {
        return contentTransferEncoding;
    }

    public void setContentTransferEncoding(String contentTransferEncoding) {
        this.contentTransferEncoding = contentTransferEncoding;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public long getDeletedAt() {
        return deletedAt;
    }

    public void setDeletedAt(long deletedAt) {
        this.deletedAt = deletedAt;
    }

    public int getEmailId() {
        return emailId;
    }

    public void setEmailId(int emailId) {
        this.emailId = emailId;
    }

    public String getEmbeddedInfo() {
        return embeddedInfo;
    }

    public void setEmbeddedInfo(String embeddedInfo) {
        this.embeddedInfo = embeddedInfo;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public long getLength() {
        return length;
    }

    public void setLength(long length) {
        this.length = length;
    }

    public long getLockedAt() {
        return lockedAt;
    }

    public void setLockedAt(long lockedAt) {
        this.lockedAt = lockedAt;
    }

    public int getLockedBy() {
        return lockedBy;
    }

    public void setLockedBy(int lockedBy) {
        this.lockedBy = lockedBy;
    }

    public int getOrderNumber() {
        return orderNumber;
    }

    public void setOrderNumber(int orderNumber) {
        this.orderNumber = orderNumber;
    }

    public int getProjectId() {
        return projectId;
    }

    public void setProjectId(int projectId) {
        this.projectId = projectId;
    }

    public boolean isChanged() {
        return changed;
    }

    public void setChanged(boolean changed) {
        this.changed = changed;
    }

    public boolean hasFullBuffer() {
        // Only tests that a buffer is present; an empty array counts as loaded, and length is not
        // consulted.
        return buffer != null;
    }

    /** External attachments live in an archive file, not in the database. */
    public boolean isExternal() {
        return filename != null && filename.startsWith("extern://");
    }

    /** False for parts the system added itself (e.g. the stored raw message). */
    public boolean isNotInternal() {
        return internal;
    }

    public void markNoInternal() {
        internal = false;
    }

    /** Returns the buffer gzip-compressed; the attachment keeps the plain buffer. */
    public byte[] compress() throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        GZIPOutputStream gz = new GZIPOutputStream(bos);
        // A missing buffer is compressed as an empty array, so the result is always a valid gzip
        // stream.
        gz.write(buffer == null ? new byte[0] : buffer);
        // Closing finishes the deflater and writes the gzip trailer; reading bos before this would
        // give a truncated stream.
        gz.close();
        return bos.toByteArray();
    }

    /** Replaces a gzip-compressed buffer by its plain content. */
    public void decompress() throws IOException {
        // Tests for the two gzip magic bytes 0x1f 0x8b. A null or shorter buffer, or any other
        // first bytes, leaves the buffer unchanged, so a second call after success does nothing.
        if (buffer == null || buffer.length < 2 || (buffer[0] & 0xff) != 0x1f || (buffer[1] & 0xff) != 0x8b) {
            return;
        }
        GZIPInputStream gz = new GZIPInputStream(new ByteArrayInputStream(buffer));
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        int n;
        // read returns -1 at end of stream, which ends the loop; a corrupt stream throws
        // IOException before buffer is replaced, so the old bytes stay.
        while ((n = gz.read(b)) > 0) {
            bos.write(b, 0, n);
        }
        gz.close();
        buffer = bos.toByteArray();
    }

    /**
     * Overwrites all nineteen instance fields, including id, with the source's values; a null
     * source throws NullPointerException.
     */
    public void copy(Attachment o) {
        id = o.id;
        emailId = o.emailId;
        projectId = o.projectId;
        archiveId = o.archiveId;
        index = o.index;
        orderNumber = o.orderNumber;
        filename = o.filename;
        clientFilename = o.clientFilename;
        contentType = o.contentType;
        contentDisposition = o.contentDisposition;
        contentTransferEncoding = o.contentTransferEncoding;
        embeddedInfo = o.embeddedInfo;
        length = o.length;
        // The array reference is shared, not cloned, so writes into the array's contents show in
        // both objects.
        buffer = o.buffer;
        changed = o.changed;
        lockedBy = o.lockedBy;
        lockedAt = o.lockedAt;
        deletedAt = o.deletedAt;
        internal = o.internal;
    }
}
