/*
 * Holds one note attachment: the owning note's id in notizid, its metadata, and optionally its
 * content bytes. The size sits in length apart from the content, so it is known even when buffer
 * is null. hasFullBuffer is the only test of whether the content is present.
 */
package de.zalronix.mediatrix.modules.contact.data;

import java.io.Serializable;

/** Ein Anhang einer Notiz (Tabelle notiz_anhang); der Inhalt ist nur nach vollem Laden da. */
public class Notice_Attachment implements Serializable {
    /**
     * Fixed at 1, so serialized attachments remain readable after compatible field changes.
     */
    private static final long serialVersionUID = 1L;
    private int id;
    private int notizid;
    private int projectId;
    private String name;
    private String path;
    private String contentType;
    private int gesperrtVon;
    private long gesperrtAm;
    private long geloeschtAm;
    /**
     * Set independently of buffer; no code here keeps it equal to buffer.length.
     */
    private long length;
    /**
     * Null until the content is loaded.
     */
    private byte[] buffer;

    /**
     * Checks only for null, so an empty array counts as loaded content.
     */
    public boolean hasFullBuffer() {
        return buffer != null;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getNotizid() {
        return notizid;
    }

    public void setNotizid(int notizid) {
        this.notizid = notizid;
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

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public int getGesperrtVon() {
        return gesperrtVon;
    }

    public void setGesperrtVon(int gesperrtVon) {
        this.gesperrtVon = gesperrtVon;
    }

    public long getGesperrtAm() {
        return gesperrtAm;
    }

    public void setGesperrtAm(long gesperrtAm) {
        this.gesperrtAm = gesperrtAm;
    }

    public long getGeloeschtAm() {
        return geloeschtAm;
    }

    public void setGeloeschtAm(long geloeschtAm) {
        this.geloeschtAm = geloeschtAm;
    }

    public long getLength() {
        return length;
    }

    public void setLength(long length) {
        this.length = length;
    }

    /**
     * Returns the stored array itself, so changes made by the caller show up in this attachment.
     */
    public byte[] getBuffer() {
        return buffer;
    }

    /**
     * Stores the reference without copying it.
     */
    public void setBuffer(byte[] buffer) {
        this.buffer = buffer;
    }

}
