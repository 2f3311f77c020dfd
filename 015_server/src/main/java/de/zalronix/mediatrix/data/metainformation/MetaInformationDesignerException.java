package de.zalronix.mediatrix.data.metainformation;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/** Metainformation "designerexception": ein Dokument, das der Designer zur manuellen Nachbearbeitung übergeben hat. */
public class MetaInformationDesignerException implements MetaInformationInt {
    private static final long serialVersionUID = 1L;

    /** Angaben zum Dokument und zum Prozess, aus dem es kommt */
    public static class Infos implements Serializable {
        private static final long serialVersionUID = 1L;
        private String clusterImplementor;
        private String profilName;
        private String parameter;
        private String documentPoolId = "";
        private String processId = "";
        private long processOrderId;

        public void setClusterImplementor(String clusterImplementor) {
            this.clusterImplementor = clusterImplementor;
        }

        public void setProfilName(String profilName) {
            this.profilName = profilName;
        }

        public void setParameter(String parameter) {
            this.parameter = parameter;
        }

        public String getDocumentPoolId() {
            return documentPoolId;
        }

        public void setDocumentPoolId(String documentPoolId) {
            this.documentPoolId = documentPoolId;
        }

        public String getProcessId() {
            return processId;
        }

        public void setProcessId(String processId) {
            this.processId = processId;
        }

        public long getProcessOrderId() {
            return processOrderId;
        }

        public void setProcessOrderId(long processOrderId) {
            this.processOrderId = processOrderId;
        }
    }

    private int id;
    private String type = "designerexception";
    private int emailId;
    private int projectId;
    private String key = "";
    private String value = "";
    private int parentId;
    private long deletedAt;
    private Object content = new Infos();
    private byte[] binaryContent;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getEmailId() {
        return emailId;
    }

    public void setEmailId(int emailId) {
        this.emailId = emailId;
    }

    public int getProjectId() {
        return projectId;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public int getParentId() {
        return parentId;
    }

    public void setParentId(int parentId) {
        this.parentId = parentId;
    }

    public long getDeletedAt() {
        return deletedAt;
    }

    public void setDeletedAt(long deletedAt) {
        this.deletedAt = deletedAt;
    }

    public Object getContent() {
        if (content == null && binaryContent != null && binaryContent.length > 0) {
            try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(binaryContent))) {
                content = in.readObject();
            } catch (IOException | ClassNotFoundException e) {
                throw new IllegalStateException("meta information " + id + " cannot be read", e);
            }
        }
        return content;
    }

    public void setContent(Object content) {
        this.content = content;
        if (content == null) {
            binaryContent = null;
            return;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(content);
        } catch (IOException e) {
            throw new IllegalStateException("meta information " + id + " cannot be written", e);
        }
        binaryContent = bytes.toByteArray();
    }

    public byte[] getBinaryContent() {
        return binaryContent;
    }

    /** Neuer binärer Inhalt; der Inhalt wird beim nächsten getContent daraus gelesen. */
    public void setBinaryContent(byte[] binaryContent) {
        this.binaryContent = binaryContent;
        this.content = null;
    }
}
