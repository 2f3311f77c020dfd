/*
 * Caches the licensed module names fetched from the server on the first request. The synchronized
 * getter means concurrent first calls ask the server only once.
 */
package de.zalronix.mediatrix.client.connect;

import java.util.Collection;

import de.zalronix.mediatrix.api.API;

/** Die lizenzierten Module, einmal vom Server geholt. */
public final class ClientLicenseHolder {

    private static Collection<String> availableModules;

    private ClientLicenseHolder() {
    }

    @SuppressWarnings("unchecked")
    public static synchronized Collection<String> getAvailableModules() {
        // A null reply leaves the field null, so the next call asks the server again.
        if (availableModules == null) {
            availableModules = (Collection<String>) API.getClientAPI().getConnectionAPI().exchange("Licence",
                    "getAvailableModules", 1, new Object[0]);
        }
        return availableModules;
    }
}
