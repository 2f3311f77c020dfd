package de.zalronix.mediatrix.modules.tools.charset;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.util.Map;
import java.util.TreeMap;

/**
 * Encodes each char to exactly one byte. Chars in the table use the given byte, Latin-1 chars that
 * keep their byte in ISO-8859-10 go through ISO-8859-1, and all others are reported as unmappable.
 */
public class ISO8859_10Encoder extends CharsetEncoder {

    private static final float AVG_BYTES_PER_CHAR = 1.0f;
    private static final float MAX_BYTES_PER_CHAR = 1.0f;

    /**
     * Keys are matched by exact char value. A char that is not listed here falls through to the
     * branch below, which passes it through ISO-8859-1 or reports it as unmappable.
     */
    private static final Map<Character, Byte> mapping;

    private static final String ISO_8859_1_NAME = "ISO-8859-1";

    static {

        mapping = new TreeMap<Character, Byte>();

        mapping.put((char) 0x0104, (byte) 0xA1);
        mapping.put((char) 0x0112, (byte) 0xA2);
        mapping.put((char) 0x0122, (byte) 0xA3);
        mapping.put((char) 0x012A, (byte) 0xA4);
        mapping.put((char) 0x0128, (byte) 0xA5);
        mapping.put((char) 0x0136, (byte) 0xA6);
        mapping.put((char) 0x013B, (byte) 0xA8);
        mapping.put((char) 0x0110, (byte) 0xA9);
        mapping.put((char) 0x0160, (byte) 0xAA);
        mapping.put((char) 0x0166, (byte) 0xAB);
        mapping.put((char) 0x017D, (byte) 0xAC);
        mapping.put((char) 0x016A, (byte) 0xAE);
        mapping.put((char) 0x014A, (byte) 0xAF);
        mapping.put((char) 0x0105, (byte) 0xB1);
        mapping.put((char) 0x0113, (byte) 0xB2);
        mapping.put((char) 0x0123, (byte) 0xB3);
        mapping.put((char) 0x012B, (byte) 0xB4);
        mapping.put((char) 0x0129, (byte) 0xB5);
        mapping.put((char) 0x0137, (byte) 0xB6);
        mapping.put((char) 0x013C, (byte) 0xB8);
        mapping.put((char) 0x0111, (byte) 0xB9);
        mapping.put((char) 0x0161, (byte) 0xBA);
        mapping.put((char) 0x0167, (byte) 0xBB);
        mapping.put((char) 0x017E, (byte) 0xBC);
        mapping.put((char) 0x2015, (byte) 0xBD);
        mapping.put((char) 0x016B, (byte) 0xBE);
        mapping.put((char) 0x014B, (byte) 0xBF);
        mapping.put((char) 0x0100, (byte) 0xC0);
        mapping.put((char) 0x012E, (byte) 0xC7);
        mapping.put((char) 0x010C, (byte) 0xC8);
        mapping.put((char) 0x00C9, (byte) 0xC9);
        mapping.put((char) 0x0118, (byte) 0xCA);
        mapping.put((char) 0x0116, (byte) 0xCC);
        mapping.put((char) 0x0145, (byte) 0xD1);
        mapping.put((char) 0x014C, (byte) 0xD2);
        mapping.put((char) 0x0168, (byte) 0xD7);
        mapping.put((char) 0x00D8, (byte) 0xD8);
        mapping.put((char) 0x0172, (byte) 0xD9);
        mapping.put((char) 0x0101, (byte) 0xE0);
        mapping.put((char) 0x012F, (byte) 0xE7);
        mapping.put((char) 0x010D, (byte) 0xE8);
        mapping.put((char) 0x00E9, (byte) 0xE9);
        mapping.put((char) 0x0119, (byte) 0xEA);
        mapping.put((char) 0x0117, (byte) 0xEC);
        mapping.put((char) 0x0146, (byte) 0xF1);
        mapping.put((char) 0x014D, (byte) 0xF2);
        mapping.put((char) 0x0169, (byte) 0xF7);
        mapping.put((char) 0x0173, (byte) 0xF9);
        mapping.put((char) 0x0138, (byte) 0xFF);
    }

    protected ISO8859_10Encoder(Charset cs) {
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

            Byte b = mapping.get(c);

            if (b != null) {
                out.put(b);
            }

            else {
                if (c > 0xFF || mapping.containsValue((byte) c)) {
                    in.position(in.position() - 1);
                    return CoderResult.unmappableForLength(1);
                }
                // Only chars whose ISO-8859-1 byte stands for the same char in ISO-8859-10 reach
                // this point, so Charset.encode maps each of them to its own byte.
                Charset cset = Charset.forName(ISO_8859_1_NAME);
                char[] cc = { c };
                // For ISO-8859-1 the returned buffer holds one byte, e.g. 'A' (U+0041) gives 0x41.
                out.put(cset.encode(CharBuffer.wrap(cc)));
            }
        }

        // Reached only once all input chars are consumed.
        return CoderResult.UNDERFLOW;
    }
}
