/*
 * Supplies localized strings for this package from a resource bundle that is loaded on the first
 * getString call.
 */
package de.zalronix.mediatrix.extension.validation;

import de.zalronix.base.client.MediatrixClientBundle;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {

	private Messages() {
	}

	private static final String BUNDLE_NAME = "de.zalronix.mediatrix.extension.validation.messages"; //$NON-NLS-1$

	private static ResourceBundle bundle;

	private static void init() {
		try {
			bundle = ResourceBundle.getBundle(BUNDLE_NAME, MediatrixClientBundle.getLocale());
		} catch (Exception e) {
			// Any failure with the client locale, including one thrown by getLocale, falls back to
			// the bundle for the default locale.
			bundle = ResourceBundle.getBundle(BUNDLE_NAME);
		}
	}

	public static String getString(String key) {
		try {
			if (bundle == null) {
				init();
			}
			return bundle.getString(key);
		} catch (MissingResourceException e) {
			// A missing key or a bundle that cannot load gives the key between exclamation marks,
			// e.g. "A.1" becomes "!A.1!".
			return '!' + key + '!';
		}
	}
}
