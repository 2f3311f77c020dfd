/*
 * Keeps an ordered, duplicate-free collection of Permission objects, rejecting an add whose term,
 * grant flag and parameter all match an existing entry. getAllPermissions hands out the live
 * Vector, so changes made through it bypass that check.
 */
package de.zalronix.mediatrix.data;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

/** Die Rechte eines Mitarbeiters oder Profils. */
public class PermissionProfile implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Vector<Permission> permissions = new Vector<Permission>();

    public void add(Permission permission) {
        if (!permissions.contains(permission)) {
            permissions.add(permission);
        }
    }

    public List<Permission> getAllPermissions() {
        return permissions;
    }

    public Enumeration<Permission> elements() {
        return permissions.elements();
    }
}
