package de.zalronix.mediatrix.data.metainformation;

import java.io.Serializable;

/** Zusatzinformation zu einer E-Mail (Tabelle metainformation): Typ, Schlüssel/Wert und ein Inhalt, der binär gespeichert wird. */
public interface MetaInformationInt extends Serializable {

    int getId();

    void setId(int id);

    String getType();

    void setType(String type);

    int getEmailId();

    void setEmailId(int emailId);

    int getProjectId();

    String getKey();

    void setKey(String key);

    String getValue();

    void setValue(String value);

    int getParentId();

    void setParentId(int parentId);

    long getDeletedAt();

    void setDeletedAt(long deletedAt);

    /** Der Inhalt als Objekt, bei Bedarf aus dem binären Inhalt gelesen */
    Object getContent();

    /** Setzt den Inhalt und schreibt ihn in den binären Inhalt */
    void setContent(Object content);

    byte[] getBinaryContent();

    void setBinaryContent(byte[] binaryContent);
}
