/* Stand-in for the licence registry of the text-analysis engine (outside code): it registers nothing. */
package de.zalronix.contex.commons.license;

import de.zalronix.licensing.exception.LicensingException;

/** Registers licensable objects against a licence token. Without a licence every registration fails. */
public final class LicenseRegistry {

    private LicenseRegistry() {
    }

    public static void registerLicensable(String token, Object licensable) throws LicensingException {
        throw new LicensingException("No licence: cannot register " + licensable + " for token " + token);
    }
}
