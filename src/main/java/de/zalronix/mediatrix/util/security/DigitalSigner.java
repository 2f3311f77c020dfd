package de.zalronix.mediatrix.util.security;

import java.security.NoSuchAlgorithmException;
import java.security.Signature;

/**
 * Signaturen mit den DSA-Schluesseln des Clients (1024 Bit, daher SHA1withDSA).
 */
public final class DigitalSigner {

    private DigitalSigner() {
    }

    /** @return ein neues, noch nicht initialisiertes Signature-Objekt */
    public static Signature getSigner() throws NoSuchAlgorithmException {
        return Signature.getInstance("SHA1withDSA");
    }
}
