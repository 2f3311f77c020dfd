/*
 * Holds one rule with its source code, certificate data, timestamps and a list of compiled byte
 * arrays, and converts that list to and from a single byte array. getDataAsByteArray writes a
 * count followed by each array with its length in front. setDataFromByteArray reads exactly that
 * layout back, so the two must change together. copy takes every field from another rule and
 * shares its data list rather than duplicating it.
 */
package de.zalronix.mediatrix.data.rule;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** Eine Geschäftsregel (Tabelle brule): Quelltext und die übersetzten Klassen. */
public class Rule implements Serializable {
    private static final long serialVersionUID = 1L;
    private int id;
    private int projectId;
    private String name;
    private String interfaceName;
    private int certificateState;
    private String certificate;
    private long certificatedAt;
    private long createdAt;
    private long changedAt;
    private long activatedAt;
    private String comment;
    private String code;
    private boolean dataOnly;
    private long buildTime;
    private List<byte[]> data = new ArrayList<byte[]>();
    private String error;

    /** Die übersetzten Klassen hintereinander, jede mit ihrer Länge davor */
    public byte[] getDataAsByteArray() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // A null list is written like an empty one, as a single int 0, so the output is never
        // empty and setDataFromByteArray reads it back as no classes.
        List<byte[]> list = data == null ? new ArrayList<byte[]>() : data;
        // The layout is big-endian, as DataOutputStream writes ints: the count, then each entry's
        // length and bytes. Two entries of 3 and 5 bytes give 4 + (4+3) + (4+5) = 20 bytes.
        out.writeInt(list.size());
        for (byte[] b : list) {
            out.writeInt(b.length);
            out.write(b);
        }
        // flush pushes any buffered data into the byte stream before toByteArray reads it.
        out.flush();
        return bytes.toByteArray();
    }

    /** Gegenstück zu getDataAsByteArray; null oder leer ergibt keine Klassen. */
    public void setDataFromByteArray(byte[] bytes) throws IOException {
        List<byte[]> list = new ArrayList<byte[]>();
        // A zero-length array would otherwise fail at the first readInt with an EOFException.
        if (bytes != null && bytes.length > 0) {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                // Input shorter than its counts promise ends in an EOFException from readInt or
                // readFully. Because data is assigned only after the loop, the previous list then
                // stays in place.
                byte[] b = new byte[in.readInt()];
                in.readFully(b);
                list.add(b);
            }
        }
        // The field gets a new list, so lists handed out earlier by getData keep their old
        // contents.
        data = list;
    }

    /** Übernimmt alle Werte von other */
    public void copy(Rule other) {
        this.id = other.id;
        this.projectId = other.projectId;
        this.name = other.name;
        this.interfaceName = other.interfaceName;
        this.certificateState = other.certificateState;
        this.certificate = other.certificate;
        this.certificatedAt = other.certificatedAt;
        this.createdAt = other.createdAt;
        this.changedAt = other.changedAt;
        this.activatedAt = other.activatedAt;
        this.comment = other.comment;
        this.code = other.code;
        this.dataOnly = other.dataOnly;
        this.buildTime = other.buildTime;
        // This shares other's list object, so byte arrays later added or removed through either
        // rule appear in both.
        this.data = other.data;
        this.error = other.error;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getProjectId() {
        return projectId;
    }

    public void setProjectId(int projectId) {
        this.projectId = projectId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getInterfaceName() {
        return interfaceName;
    }

    public void setInterfaceName(String interfaceName) {
        this.interfaceName = interfaceName;
    }

    public int getCertificateState() {
        return certificateState;
    }

    public void setCertificateState(int certificateState) {
        this.certificateState = certificateState;
    }

    public String getCertificate() {
        return certificate;
    }

    public void setCertificate(String certificate) {
        this.certificate = certificate;
    }

    public long getCertificatedAt() {
        return certificatedAt;
    }

    public void setCertificatedAt(long certificatedAt) {
        this.certificatedAt = certificatedAt;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public long getChangedAt() {
        return changedAt;
    }

    public void setChangedAt(long changedAt) {
        this.changedAt = changedAt;
    }

    public long getActivatedAt() {
        return activatedAt;
    }

    public void setActivatedAt(long activatedAt) {
        this.activatedAt = activatedAt;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public boolean isDataOnly() {
        return dataOnly;
    }

    public void setDataOnly(boolean dataOnly) {
        this.dataOnly = dataOnly;
    }

    public long getBuildTime() {
        return buildTime;
    }

    public void setBuildTime(long buildTime) {
        this.buildTime = buildTime;
    }

    public List<byte[]> getData() {
        // Returns the stored list itself, which may be null after setData(null) or after a copy
        // from a rule with null data.
        return data;
    }

    public void setData(List<byte[]> data) {
        this.data = data;
    }

    public void setError(String error) {
        this.error = error;
    }

}
