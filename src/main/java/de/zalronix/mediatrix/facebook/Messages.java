/*
 * Looks up localized Facebook UI texts. The bundle loads lazily on first use in the client locale,
 * with the default locale as fallback. A missing key, or a bundle that cannot load at all, comes
 * back as !key!, and a failed load is retried on the next call.
 */
package de.zalronix.mediatrix.facebook;

import de.zalronix.base.client.MediatrixClientBundle;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {

    private static final String BUNDLE_NAME = "de.zalronix.mediatrix.channel.facebookmessages";

    private static ResourceBundle bundle;

    private Messages() {
    }

    /**
     * Initializes the resource bundle for the given client language.
     */
    private static void init() {
        try {
            bundle = ResourceBundle.getBundle(BUNDLE_NAME, MediatrixClientBundle.getLocale());
        }
        catch (Exception e) {
            bundle = ResourceBundle.getBundle(BUNDLE_NAME);
        }
    }

    public static String getString(String key) {
        try {
            if (bundle == null) {
                init();
            }
            return bundle.getString(key);
        }
        catch (MissingResourceException e) {
            return '!' + key + '!';
        }
    }
}
