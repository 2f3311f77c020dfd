package de.zalronix.base.tools.encoder;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * One-way digest of operator passwords: SHA-256 of the UTF-8 bytes, Base64 encoded, the form in which
 * the web login (AuthentificationService) hands a password to the login check.
 */
public final class Crypter {

    private Crypter() {
    }

    public static String getDigestString(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            return new String(Base64.encode(digest), StandardCharsets.US_ASCII);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
