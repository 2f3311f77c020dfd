/*
 * Holds one service center setting with its name, value, type and lock data. The name, value and
 * type setters mark it dirty, and clean() clears the mark.
 */
package de.zalronix.mediatrix.data;

import java.io.Serializable;

/** Eine Einstellung des Service Centers (Tabelle servicecenter); Änderungen machen sie "dirty". */
public class ServiceCenterAttribute implements Serializable {
    private static final long serialVersionUID = 1L;
    private int id;
    private String name;
    private String value = "";
    private String type = "String";
    private int lockedBy;
    private long lockedAt;
    /**
     * A new attribute starts dirty, so it counts as not yet saved until clean() is called.
     */
    private boolean dirty = true;

    public void setName(String name) {
        this.name = name;
        dirty = true;
    }

    public void setValue(String value) {
        this.value = value;
        dirty = true;
    }

    public void setType(String type) {
        this.type = type;
        dirty = true;
    }

    /** Als gespeichert markieren */
    public void clean() {
        dirty = false;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        // Setting the id does not mark the attribute dirty.
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public String getType() {
        return type;
    }

    public int getLockedBy() {
        return lockedBy;
    }

    public long getLockedAt() {
        return lockedAt;
    }

    public boolean isDirty() {
        return dirty;
    }

}
