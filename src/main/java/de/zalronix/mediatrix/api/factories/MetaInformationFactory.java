/*
 * Creates the meta information objects attached to e-mails and holds their content in two forms.
 * createMetaInformation returns a MetaInformationDesignerException for the type
 * "designerexception" and a MetaInformation with that type for any other string. MetaInformation
 * keeps the content both as a live object in a transient field and as its Java serialisation in
 * binaryContent. getContent reads the bytes lazily and caches the object. getBinaryContent writes
 * the bytes again from the live object. Each setter of one form clears the other form.
 */
package de.zalronix.mediatrix.api.factories;

import de.zalronix.mediatrix.data.metainformation.MetaInformationDesignerException;
import de.zalronix.mediatrix.data.metainformation.MetaInformationInt;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/** Creates the meta information objects of e-mails. */
public final class MetaInformationFactory {

    private MetaInformationFactory() {
    }

    /** @return a new meta information of the given type (e.g. "DocumentContainer", "OpenOffice") */
    public static MetaInformationInt createMetaInformation(String type) {
        // The match is exact and case-sensitive; a null type falls through to a MetaInformation
        // whose type is null.
        if ("designerexception".equals(type)) {
            return new MetaInformationDesignerException();
        }
        MetaInformation result = new MetaInformation();
        result.setType(type);
        return result;
    }

    /** Meta information whose content is kept as the Java serialisation of the content object. */
    public static class MetaInformation implements MetaInformationInt {

        private static final long serialVersionUID = 1L;

        private int id;
        private String type;
        private int emailId;
        private int projectId;
        private String key;
        private String value;
        private int parentId;
        private long deletedAt;
        /**
         * The serialised form of the content; null or an empty array means no content is stored.
         */
        private byte[] binaryContent;
        /** The content as read or set, so changes made to it in place are written by getBinaryContent. */
        private transient Object content;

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
            // Returns the cached object if there is one; with no bytes or an empty array it
            // returns null without reading, as an ObjectInputStream over zero bytes would fail.
            if (content != null || binaryContent == null || binaryContent.length == 0) {
                return content;
            }
            try {
                ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(binaryContent));
                try {
                    // The object read is cached, so changes made to it in place are written out by
                    // the next getBinaryContent call.
                    content = in.readObject();
                    return content;
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                // Both kinds of read failure become the same unchecked exception, which names the
                // id of this meta information.
                throw new IllegalStateException("Content of meta information " + id + " cannot be read", e);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException("Content of meta information " + id + " cannot be read", e);
            }
        }

        public void setContent(Object content) {
            this.content = content;
            // Clearing the bytes makes the new object the only source of the content;
            // getBinaryContent serialises it again when it is asked for.
            binaryContent = null;
        }

        public byte[] getBinaryContent() {
            // While a live object exists it is serialised again on every call, so changes made in
            // place are captured; without one the stored bytes are returned as they are, possibly
            // null.
            if (content != null) {
                try {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    ObjectOutputStream out = new ObjectOutputStream(bytes);
                    out.writeObject(content);
                    out.close();
                    binaryContent = bytes.toByteArray();
                } catch (IOException e) {
                    // The content must be Serializable; a NotSerializableException is an
                    // IOException and is reported here with the content's class name.
                    throw new IllegalArgumentException("Content of type " + content.getClass().getName() + " cannot be stored", e);
                }
            }
            return binaryContent;
        }

        public void setBinaryContent(byte[] binaryContent) {
            this.binaryContent = binaryContent;
            // Dropping the cached object makes the next getContent read the new bytes.
            this.content = null;
        }

        private void writeObject(ObjectOutputStream out) throws IOException {
            // content is transient and would be lost by default serialisation, so binaryContent is
            // refreshed from it first and the live object's current state travels as bytes.
            getBinaryContent();
            out.defaultWriteObject();
        }
    }
}
