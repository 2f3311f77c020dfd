/*
 * Looks up localized UI text from one resource bundle, loaded on first lookup with the client's
 * locale. If that load fails, the default locale is tried instead.
 */
package de.zalronix.mediatrix.twitter;

import de.zalronix.base.client.MediatrixClientBundle;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * 
 * Locale specific Messages for changeable Text.
 * 
 * 
 */
public class Messages {
	private static final String BUNDLE_NAME = "de.zalronix.mediatrix.channel.twittermessages";
	private static ResourceBundle bundle;

	private Messages() {
	}
	
	private static void init() {
		try  {
			bundle = ResourceBundle.getBundle(BUNDLE_NAME, MediatrixClientBundle.getLocale());
		} catch(Exception e) {
			bundle = ResourceBundle.getBundle(BUNDLE_NAME);
		}		
	}

	public static String getString(String key) {
		try {
			// If even the fallback load throws MissingResourceException, it is caught below and
			// bundle stays null, so the next call retries. A missing key K returns "!K!".
			if (bundle == null) init();
			return bundle.getString(key);
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}
}
