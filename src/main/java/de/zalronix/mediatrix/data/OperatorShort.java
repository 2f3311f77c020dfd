/*
 * Condensed view of an operator with contact data, status flags, language and document type ids
 * and a list of permission names. Identity rests on the id alone: equals and hashCode both use it,
 * so two instances with the same id but different names count as one entry in sets and maps.
 * toString yields the name for display.
 */
package de.zalronix.mediatrix.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** Kurzform eines Mitarbeiters mit seinen wichtigsten Rechten. */
public class OperatorShort implements Serializable {
    private static final long serialVersionUID = 1L;
    private int id;
    private String name;
    private String email;
    private boolean active;
    private boolean external;
    private boolean online;
    /**
     * languages and docTypes start null and are stored as given by their setters, without copying.
     */
    private List<Integer> languages;
    private Collection<Integer> docTypes;
    /**
     * Starts empty and keeps insertion order; addPermission skips a name already present by
     * String.equals, so adding "supervisor" twice leaves one entry.
     */
    private List<String> permissions = new ArrayList<String>();

    public void addPermission(String permission) {
        if (!permissions.contains(permission)) {
            permissions.add(permission);
        }
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof OperatorShort && ((OperatorShort) obj).id == id;
    }

    @Override
    public int hashCode() {
        return id;
    }

    @Override
    public String toString() {
        return name;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isExternal() {
        return external;
    }

    public void setExternal(boolean external) {
        this.external = external;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public void setLanguages(List<Integer> languages) {
        this.languages = languages;
    }

    public void setDocTypes(Collection<Integer> docTypes) {
        this.docTypes = docTypes;
    }

}
