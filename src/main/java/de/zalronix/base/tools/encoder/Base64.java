package de.zalronix.base.tools.encoder;

/**
 * Base64 of bytes; decoding skips line breaks and other characters outside the alphabet (MIME).
 */
public final class Base64 {

    private Base64() {
    }

    public static byte[] encode(byte[] data) {
        return java.util.Base64.getEncoder().encode(data);
    }

    public static byte[] decode(byte[] data) {
        return java.util.Base64.getMimeDecoder().decode(data);
    }
}
