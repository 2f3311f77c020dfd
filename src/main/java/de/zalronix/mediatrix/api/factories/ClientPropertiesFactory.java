package de.zalronix.mediatrix.api.factories;

import java.util.ResourceBundle;

/** Texts of the client program that are not bound to one window (bundle ClientProperties beside this class). */
public final class ClientPropertiesFactory {

    private static final String BUNDLE = "de.zalronix.mediatrix.api.factories.ClientProperties";

    private ClientPropertiesFactory() {
    }

    /** @return the text for the key in the client's language */
    public static String getString(String key) {
        return ResourceBundle.getBundle(BUNDLE).getString(key);
    }
}
