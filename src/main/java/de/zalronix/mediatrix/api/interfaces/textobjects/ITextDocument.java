package de.zalronix.mediatrix.api.interfaces.textobjects;

/** A document (attachment or embedded image) of a text module. */
public interface ITextDocument {

    byte[] getBuffer();

    String getName();

    String getPath();

    int getVersionNumber();

    boolean isDelete();

    boolean isNew();

    void markDelete();

    void markNew();

    void setBuffer(byte[] buffer);

    void setName(String name);

    void setPath(String path);

    void setVersionNumber(int versionNumber);
}
