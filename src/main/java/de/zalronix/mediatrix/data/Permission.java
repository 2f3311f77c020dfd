/*
 * Models one permission as an immutable triple of term, granted flag and int parameter, and
 * classifies terms through static sets. Two fixed sets tell whether a term's parameter is a
 * project id or a subproject id; a third, synchronized set gathers terms registered at run time
 * through addServiceCenterRecht and is shared across all instances. equals compares all three
 * fields.
 */
package de.zalronix.mediatrix.data;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/** Ein Recht (Tabelle rechte): Bezeichnung und Parameter (Projekt- bzw. Teilprojekt-Id, 0 = global). */
public class Permission implements Serializable {
    private static final long serialVersionUID = 1L;

    /** Rechte, deren Parameter eine Projekt-Id ist */
    private static final Set<String> PROJECT_PERMISSIONS = new HashSet<String>(Arrays.asList(
            "projektadministrator", "telefonkontakt_annehmen", "telefonkontakt_assfo"));

    /** Rechte, deren Parameter eine Teilprojekt-Id ist */
    private static final Set<String> SUBPROJECT_PERMISSIONS = new HashSet<String>(Arrays.asList(
            "supervisor", "keineerledigenabfrage", "telefonkontakt_assfotp"));

    /** Rechte, die Erweiterungen des Service Centers anmelden */
    private static final Set<String> SERVICE_CENTER_PERMISSIONS = Collections.synchronizedSet(new HashSet<String>());

    private final String term;
    private final boolean granted;
    private final int parameter;

    public Permission(String term, boolean granted, int parameter) {
        this.term = term;
        this.granted = granted;
        this.parameter = parameter;
    }

    public static boolean isProjectPermission(String term) {
        // Exact, case-sensitive lookup: "projektadministrator" matches, "Projektadministrator"
        // does not.
        return PROJECT_PERMISSIONS.contains(term);
    }

    public static boolean isSubprojectPermisssion(String term) {
        return SUBPROJECT_PERMISSIONS.contains(term);
    }

    public static void addServiceCenterRecht(String term) {
        // Set semantics make registering the same term again a no-op, and the synchronized wrapper
        // lets several threads register at once.
        SERVICE_CENTER_PERMISSIONS.add(term);
    }

    public String getTerm() {
        return term;
    }

    public int getParameter() {
        return parameter;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Permission)) {
            return false;
        }
        Permission other = (Permission) obj;
        return parameter == other.parameter && granted == other.granted
                && (term == null ? other.term == null : term.equals(other.term));
    }

    @Override
    public int hashCode() {
        // granted is left out, which stays consistent with equals: two permissions differing only
        // in granted share a hash. For parameter 5 and term t the result is t.hashCode() * 31 + 5;
        // a null term gives just 5.
        return (term == null ? 0 : term.hashCode()) * 31 + parameter;
    }

    @Override
    public String toString() {
        return term + "(" + parameter + ")";
    }
}
