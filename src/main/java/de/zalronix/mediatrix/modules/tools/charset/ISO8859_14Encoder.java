/*
 * Encodes chars to one byte each for a CharsetEncoder, using a static table of 31 chars, all above
 * U+00FF, for the bytes it assigns. A char not in the table goes through ISO-8859-1 only if it is
 * at most U+00FF and its byte is not a table value; otherwise the loop steps back one char and
 * reports it as unmappable. For example, U+1E02 gives 0xA1 and 'A' gives 0x41, while U+00A1 is
 * unmappable because the table already uses 0xA1.
 */
package de.zalronix.mediatrix.modules.tools.charset;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.util.Map;
import java.util.TreeMap;

/**
 * Encodes one byte per char. Listed chars use the table, and other Latin-1 chars whose byte the
 * table does not use go through ISO-8859-1.
 */
public class ISO8859_14Encoder extends CharsetEncoder {

    /**
     * Passed to CharsetEncoder as the average and maximum bytes per char; the loop writes exactly
     * one byte for each char.
     */
    private static final float AVG_BYTES_PER_CHAR = 1.0f;
    private static final float MAX_BYTES_PER_CHAR = 1.0f;

    private static final Map<Character, Byte> mapping;

    private static final String ISO_8859_1_NAME = "ISO-8859-1";

    static {

        mapping = new TreeMap<Character, Byte>();

        mapping.put((char) 0x1E02, (byte) 0xA1);
        mapping.put((char) 0x1E03, (byte) 0xA2);
        mapping.put((char) 0x010A, (byte) 0xA4);
        mapping.put((char) 0x010B, (byte) 0xA5);
        mapping.put((char) 0x1E0A, (byte) 0xA6);
        mapping.put((char) 0x1E80, (byte) 0xA8);
        mapping.put((char) 0x1E82, (byte) 0xAA);
        mapping.put((char) 0x1E0B, (byte) 0xAB);
        mapping.put((char) 0x1EF2, (byte) 0xAC);
        mapping.put((char) 0x0178, (byte) 0xAF);
        mapping.put((char) 0x1E1E, (byte) 0xB0);
        mapping.put((char) 0x1E1F, (byte) 0xB1);
        mapping.put((char) 0x0120, (byte) 0xB2);
        mapping.put((char) 0x0121, (byte) 0xB3);
        mapping.put((char) 0x1E40, (byte) 0xB4);
        mapping.put((char) 0x1E41, (byte) 0xB5);
        mapping.put((char) 0x1E56, (byte) 0xB7);
        mapping.put((char) 0x1E81, (byte) 0xB8);
        mapping.put((char) 0x1E57, (byte) 0xB9);
        mapping.put((char) 0x1E83, (byte) 0xBA);
        mapping.put((char) 0x1E60, (byte) 0xBB);
        mapping.put((char) 0x1EF3, (byte) 0xBC);
        mapping.put((char) 0x1E84, (byte) 0xBD);
        mapping.put((char) 0x1E85, (byte) 0xBE);
        mapping.put((char) 0x1E61, (byte) 0xBF);
        mapping.put((char) 0x0174, (byte) 0xD0);
        mapping.put((char) 0x1E6A, (byte) 0xD7);
        mapping.put((char) 0x0176, (byte) 0xDE);
        mapping.put((char) 0x0175, (byte) 0xF0);
        mapping.put((char) 0x1E6B, (byte) 0xF7);
        mapping.put((char) 0x0177, (byte) 0xFE);
    }

    protected ISO8859_14Encoder(Charset cs) {
        super(cs, AVG_BYTES_PER_CHAR, MAX_BYTES_PER_CHAR);
    }

    /**
     * A full out ends the loop with OVERFLOW before the char is read.
     */
    @Override
    protected CoderResult encodeLoop(CharBuffer in, ByteBuffer out) {
        while (in.hasRemaining()) {
            if (!out.hasRemaining())
                return CoderResult.OVERFLOW;
            char c = in.get();

            // The char is boxed and matched by exact value against the table keys.
            Byte b = mapping.get(c);

            if (b != null)
                out.put(b);

            else {
                // A char above U+00FF that is not in the table, or a Latin-1 char whose byte the
                // table reuses, is reported as unmappable.
                if (c > 0xFF || mapping.containsValue((byte) c)) {
                    // Stepping back one leaves the unmappable char at in's position, and
                    // unmappableForLength(1) lets the CharsetEncoder's error action report,
                    // replace or skip that single char.
                    in.position(in.position() - 1);
                    return CoderResult.unmappableForLength(1);
                }
                Charset cs = Charset.forName(ISO_8859_1_NAME);
                char[] cc = { c };
                // A char at most U+00FF encodes to one Latin-1 byte, so this put uses only the
                // slot checked at the start of the loop.
                out.put(cs.encode(CharBuffer.wrap(cc)));
            }
        }

        return CoderResult.UNDERFLOW;
    }
}
