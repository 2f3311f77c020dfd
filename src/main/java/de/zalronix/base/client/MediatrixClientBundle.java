package de.zalronix.base.client;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Loads the client's resource bundles in the client's language (German or English: the default
 * locale's language if the client has it, else German).
 */
public final class MediatrixClientBundle {

    private static final List<Locale> AVAILABLE = Collections.unmodifiableList(Arrays.asList(Locale.GERMANY, Locale.UK));

    private MediatrixClientBundle() {
    }

    public static List<Locale> getAvailableLocales() {
        return AVAILABLE;
    }

    public static Locale getLocale() {
        String language = Locale.getDefault().getLanguage();
        for (Locale locale : AVAILABLE) {
            if (locale.getLanguage().equals(language)) {
                return locale;
            }
        }
        return Locale.GERMANY;
    }

    public static ResourceBundle getBundle(String name) {
        return ResourceBundle.getBundle(name, getLocale(), MediatrixClientBundle.class.getClassLoader());
    }

    public static ResourceBundle getBundle(String name, ClassLoader loader) {
        return ResourceBundle.getBundle(name, getLocale(), loader);
    }
}
