package de.zalronix.mediatrix.util;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

/**
 * Prueft E-Mail-Adresslisten vor dem Versand.
 */
public final class AddressValidator {

    private AddressValidator() {
    }

    /**
     * Prueft eine durch Komma oder Semikolon getrennte Adressliste streng nach RFC 822.
     * @throws AddressException bei der ersten ungueltigen Adresse
     */
    public static void validateEmailAddresses(String addresses) throws AddressException {
        for (InternetAddress address : InternetAddress.parse(addresses.replace(';', ','), true)) {
            address.validate();
        }
    }
}
