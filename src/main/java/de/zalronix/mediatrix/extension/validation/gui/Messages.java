package de.zalronix.mediatrix.extension.validation.gui;

import de.zalronix.base.client.MediatrixClientBundle;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Resource bundle based Messages.
 * <p>
 * e.g. Messages.getString("message_dgb") will search for the message in {@link Messages#BUNDLE_NAME}
 * <p>
 * A translated string needs to look like this
 * 
 * <code>dbd_info=Info</code>
 * 
 */
public class Messages
{
	private static final String BUNDLE_NAME = "de.zalronix.mediatrix.extension.validation.gui.validationmessages";

	private static ResourceBundle bundle;

	private Messages()
	{
		/* do nothing */
	}

	/**
	 * If the client locale fails, the default locale is used. If both fail, bundle stays null and
	 * loading is retried on the next call.
	 */
	private static void init()
	{
		try
		{
			// The bundle is cached for the first locale it was loaded with, so later locale
			// changes are not picked up.
			bundle = ResourceBundle.getBundle(BUNDLE_NAME, MediatrixClientBundle.getLocale());
		}
		catch (final Exception ex)
		{
			bundle = ResourceBundle.getBundle(BUNDLE_NAME);
		}
	}

	public static String getString(String key)
	{
		try
		{
			if (bundle == null)
			{
				init();
			}
			return bundle.getString(key);
		}
		catch (MissingResourceException e)
		{
			// Missing keys and bundles show as the key in bangs, for example "!dbd_info!".
			return '!' + key + '!';
		}
	}
}
