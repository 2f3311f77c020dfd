/* Stand-in for the essentials library (outside code): RFC 2822 address lists and internationalised domains. */
package de.zalronix.essentials.rfc2822;

import java.net.IDN;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import org.antlr.runtime.RecognitionException;
import org.apache.commons.mail.EmailException;
import org.apache.commons.mail.HtmlEmail;

/**
 * Converts the domains of RFC 2822 address lists between Unicode and Punycode (IDNA), keeping the
 * display names, and adds parsed addresses to an e-mail.
 */
public final class EmailUtils {

    private EmailUtils() {
    }

    /** Punycode form of an address list; what cannot be parsed is returned unchanged. */
    public static String toPunyCode(String addresses) {
        try {
            return convert(addresses, false, true);
        } catch (AddressException e) {
            return addresses;
        }
    }

    /**
     * Punycode form of an address list. Strictly parsed, a list that is not valid RFC 2822 throws;
     * otherwise it is returned unchanged.
     */
    public static String toPunyCode(String addresses, boolean strict) throws RecognitionException {
        return convertOrThrow(addresses, strict, true);
    }

    /**
     * Unicode form of an address list whose domains may be Punycode. Strictly parsed, a list that is
     * not valid RFC 2822 throws; otherwise it is returned unchanged.
     */
    public static String toUTF8FromPunyCode(String addresses, boolean strict) throws RecognitionException {
        return convertOrThrow(addresses, strict, false);
    }

    /** Adds each address with its display name as CC. */
    public static void addCcWithPersonal(HtmlEmail email, InternetAddress[] addresses) throws EmailException {
        for (InternetAddress address : addresses) {
            email.addCc(address.getAddress(), address.getPersonal());
        }
    }

    /** Adds each address with its display name as BCC. */
    public static void addBccWithPersonal(HtmlEmail email, InternetAddress[] addresses) throws EmailException {
        for (InternetAddress address : addresses) {
            email.addBcc(address.getAddress(), address.getPersonal());
        }
    }

    private static String convertOrThrow(String addresses, boolean strict, boolean toAscii)
            throws RecognitionException {
        try {
            return convert(addresses, strict, toAscii);
        } catch (AddressException e) {
            if (!strict) {
                return addresses;
            }
            RecognitionException error = new RecognitionException();
            error.initCause(e);
            throw error;
        }
    }

    private static String convert(String addresses, boolean strict, boolean toAscii) throws AddressException {
        if (addresses == null || addresses.trim().isEmpty()) {
            return addresses;
        }
        InternetAddress[] parsed = strict ? InternetAddress.parse(addresses, true)
                : InternetAddress.parseHeader(addresses, false);
        StringBuilder result = new StringBuilder();
        for (InternetAddress address : parsed) {
            address.setAddress(convertAddress(address.getAddress(), toAscii));
            if (strict) {
                address.validate();
            }
            if (result.length() > 0) {
                result.append(", ");
            }
            result.append(address.toUnicodeString());
        }
        return result.toString();
    }

    /** Converts the domain after the last '@'; an address without a domain stays as it is. */
    private static String convertAddress(String address, boolean toAscii) throws AddressException {
        int at = address.lastIndexOf('@');
        if (at < 0 || at == address.length() - 1) {
            return address;
        }
        String domain = address.substring(at + 1);
        try {
            domain = toAscii ? IDN.toASCII(domain) : IDN.toUnicode(domain);
        } catch (IllegalArgumentException e) {
            throw new AddressException("Invalid domain: " + e.getMessage(), address);
        }
        return address.substring(0, at + 1) + domain;
    }
}
