/*
 * Carries one stored file of a text object: path, name, version number and raw bytes, plus two
 * flags that mark it as new or as due for deletion. copy takes over another document's state but
 * gives this one its own byte array.
 */
package de.zalronix.mediatrix.data;

import de.zalronix.mediatrix.api.interfaces.textobjects.ITextDocument;
import java.io.Serializable;

/** Document (file) of a text object. */
public class Document implements ITextDocument, Serializable {
    private static final long serialVersionUID = 1L;

    private String path;
    private int versionNumber;
    private String name;
    private byte[] buffer;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getVersionNumber() {
        return versionNumber;
    }

    public void setVersionNumber(int versionNumber) {
        this.versionNumber = versionNumber;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public byte[] getBuffer() {
        return buffer;
    }

    public void setBuffer(byte[] buffer) {
        this.buffer = buffer;
    }

    /**
     * Both flags start false and the mark methods only turn them true; the only way to clear them
     * is copying from a document whose flags are false.
     */
    private boolean isNew;
    private boolean delete;

    public boolean isNew() {
        return isNew;
    }

    /** Marks the document as not yet stored. */
    public void markNew() {
        isNew = true;
    }

    public boolean isDelete() {
        return delete;
    }

    /** Marks the document to be removed on the next store. */
    public void markDelete() {
        delete = true;
    }

    public void copy(Document o) {
        name = o.name;
        path = o.path;
        versionNumber = o.versionNumber;
        // Cloning keeps later edits to either array apart; a null buffer stays null.
        buffer = o.buffer == null ? null : o.buffer.clone();
        isNew = o.isNew;
        delete = o.delete;
    }
}
