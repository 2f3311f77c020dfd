/*
 * Resolves resource bundles through ResourceBundle.getBundle, filling in the default locale or
 * this class's own class loader when the caller gives neither, and turns locale names into Locale
 * objects.
 */
package de.zalronix.base;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Loads the server's resource bundles (base names with slashes, e.g. de/zalronix/base/Base).
 */
public final class MediatrixServerBundle {

    private MediatrixServerBundle() {
    }

    public static ResourceBundle getBundle(String name) {
        return ResourceBundle.getBundle(name, Locale.getDefault(), MediatrixServerBundle.class.getClassLoader());
    }

    public static ResourceBundle getBundle(String name, Locale locale) {
        return ResourceBundle.getBundle(name, locale, MediatrixServerBundle.class.getClassLoader());
    }

    public static ResourceBundle getBundle(String name, ClassLoader loader) {
        return ResourceBundle.getBundle(name, Locale.getDefault(), loader);
    }

    /** The locale named by text such as "de", "de_DE" or "de-DE". */
    public static Locale getLocal(String name) {
        // Hyphens become underscores, so "de-DE" and "de_DE" give the same locale; parts after the
        // third are ignored, and blank text splits into one empty part, giving a locale with an
        // empty language.
        String[] parts = name.trim().replace('-', '_').split("_");
        if (parts.length == 1) {
            return new Locale(parts[0]);
        }
        if (parts.length == 2) {
            return new Locale(parts[0], parts[1]);
        }
        return new Locale(parts[0], parts[1], parts[2]);
    }
}
