package de.zalronix.base.tools.encoder;

/**
 * Form of texts in the database columns. The database holds Unicode (utf8mb4), so the stored form
 * is the text itself; {@link #encode(String, int)} cuts it to the column size.
 */
public class UTFCodec {

    public static String encode(String text) {
        return text;
    }

    /** The text cut to at most maxLength characters, never inside a surrogate pair. */
    public static String encode(String text, int maxLength) {
        if (text == null || text.length() <= maxLength) {
            return text;
        }
        int end = maxLength;
        if (end > 0 && Character.isHighSurrogate(text.charAt(end - 1))) {
            end--;
        }
        return text.substring(0, end);
    }

    public static String decode(String stored) {
        return stored;
    }
}
