package de.zalronix.mediatrix.util;

import java.nio.charset.StandardCharsets;

/**
 * Waehlt den kleinsten Zeichensatz, in dem sich ein Text darstellen laesst (fuer Mail-Header und -Teile).
 */
public final class CharsetDetector {

    private CharsetDetector() {
    }

    /** @return "us-ascii", "iso-8859-1" oder "utf-8" */
    public static String getEncoding(String text) {
        if (text == null || StandardCharsets.US_ASCII.newEncoder().canEncode(text)) {
            return "us-ascii";
        }
        if (StandardCharsets.ISO_8859_1.newEncoder().canEncode(text)) {
            return "iso-8859-1";
        }
        return "utf-8";
    }
}
