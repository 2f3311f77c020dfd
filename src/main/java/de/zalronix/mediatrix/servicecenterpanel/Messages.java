package de.zalronix.mediatrix.servicecenterpanel;

import de.zalronix.base.client.MediatrixClientBundle;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Diese Klasse ist die Schnittstellenklasse fuer die Sprachanpassungen in der ServiceCenterPanel-Schnittstelle. Die Hauptfunktion besteht darin
 * die Bundle-Dateien fuer unterschiedliche Sprachen einlesen zu koennen und einzelne uebersetzte Strings fuer die Praesentationsschicht
 * darzustellen. 
 */
public class Messages
{
    private static final String BUNDLE_NAME = "de.zalronix.mediatrix.servicecenterpanel.servicecentermessages";
    private static ResourceBundle bundle;


    private Messages()
    {

    }


    /**
     * The bundle for the client locale is tried first, with the default-locale bundle as fallback.
     * If that also throws, the MissingResourceException reaches getString and bundle stays null,
     * so the next call retries.
     */
    private static void init()
    {
        try
        {
            bundle = ResourceBundle.getBundle(BUNDLE_NAME, MediatrixClientBundle.getLocale());
        }
        catch (Exception ex)
        {
            bundle = ResourceBundle.getBundle(BUNDLE_NAME);
        }
    }


    /**
     * Liefert den uebersetzten Wert zum Schluessel aus der Bundle-Datei.
     * Gibt es keinen Eintrag, wird der Schluessel in Ausrufezeichen eingeschlossen zurueckgegeben.
     */
    public static String getString(final String key)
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
            // For example, a missing Permission.TX401 yields "!Permission.TX401!".
            return '!' + key + '!';
        }
    }

}
