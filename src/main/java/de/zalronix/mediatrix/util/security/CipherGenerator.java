/*
 * Derives an AES key from a password with PBKDF2 and encrypts or decrypts byte arrays with it in
 * CBC mode. generate builds the key from psk, password and the nonce's uuid; encrypt returns the
 * random IV together with the cipher text in an EncryptionResult, and decrypt needs both of them.
 * Both sides must therefore derive the key from the same three values and pass the result on
 * whole.
 */
package de.zalronix.mediatrix.util.security;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Leitet beim Login aus Passwort und Nonce (psk, uuid) einen AES-Schluessel ab und ver-/entschluesselt
 * damit (AES/CBC/PKCS5Padding).
 */
public final class CipherGenerator {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    /**
     * PBKDF2 rounds; both sides must use the same count, or their keys differ.
     */
    private static final int ITERATIONS = 10000;
    /**
     * 128 bits give a 16-byte AES key.
     */
    private static final int KEY_BITS = 128;

    private CipherGenerator() {
    }

    /** Ergebnis einer Verschluesselung: Initialisierungsvektor und Chiffrat. */
    public static class EncryptionResult implements Serializable {

        private static final long serialVersionUID = 1L;

        private final byte[] iv;
        private final byte[] cipherText;

        public EncryptionResult(byte[] iv, byte[] cipherText) {
            this.iv = iv;
            this.cipherText = cipherText;
        }

        public byte[] getIv() {
            return iv;
        }

        public byte[] getCipherText() {
            return cipherText;
        }
    }

    /**
     * Schluessel aus dem Passwort (PBKDF2WithHmacSHA256), Salz ist psk und uuid der Nonce.
     */
    public static SecretKey generate(String psk, String password, String uuid) {
        try {
            // The salt joins psk and uuid with ':', so a new nonce uuid gives a new key for the
            // same password.
            byte[] salt = (psk + ":" + uuid).getBytes(StandardCharsets.UTF_8);
            // A null password is treated as empty.
            PBEKeySpec spec = new PBEKeySpec((password == null ? "" : password).toCharArray(), salt, ITERATIONS, KEY_BITS);
            byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
            // Wipes the password copy held by the spec once the key bytes are out.
            spec.clearPassword();
            return new SecretKeySpec(key, "AES");
        } catch (GeneralSecurityException e) {
            // Any algorithm or spec failure becomes an unchecked SecurityException.
            throw new SecurityException("Key derivation failed", e);
        }
    }

    /** Wie oben, mit der uuid der Nonce in ihrer Textform. */
    public static SecretKey generate(String psk, String password, UUID uuid) {
        return generate(psk, password, uuid.toString());
    }

    public static EncryptionResult encrypt(SecretKey key, byte[] plain) throws GeneralSecurityException {
        // 16 bytes, the AES block size CBC needs; a fresh random IV per call gives different
        // cipher text for equal input.
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
        return new EncryptionResult(iv, cipher.doFinal(plain));
    }

    public static byte[] decrypt(SecretKey key, EncryptionResult encrypted) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // Must be the IV that encrypt stored with this cipher text; a wrong key typically fails
        // the padding check in doFinal with a GeneralSecurityException.
        cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(encrypted.getIv()));
        return cipher.doFinal(encrypted.getCipherText());
    }
}
