/*
 * Turns bytes into chars by looking each byte up in a static table that is filled once at class
 * load, and decoding any byte the table lacks as ISO-8859-1. The CharsetDecoder framework drives
 * decodeLoop: it passes in the buffers and acts on the OVERFLOW or UNDERFLOW result, while
 * decodeLoop only reads the shared table.
 */
package de.zalronix.mediatrix.modules.tools.charset;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;
import java.util.Map;
import java.util.TreeMap;

/**
 * Decodes one byte at a time with a different table from ISO8859_10Decoder. Listed bytes use the
 * table, and the rest decode as ISO-8859-1.
 */
public class ISO8859_14Decoder extends CharsetDecoder {

    /**
     * Handed to the superclass as the average and maximum chars per byte; each byte yields one
     * char, so both are 1.
     */
    private static final float AVG_BYTES_PER_CHAR = 1.0f;
    private static final float MAX_BYTES_PER_CHAR = 1.0f;

    private static final String ISO_8859_1_NAME = "ISO-8859-1";

    /**
     * Only bytes whose character differs from ISO-8859-1 are listed. For example, 0xA1 gives
     * U+1E02, while 0xA3 is absent and gives U+00A3.
     */
    private static final Map<Byte, Character> mapping;

    static {

        // Keys are signed bytes, so (byte) 0xA1 is stored as -95, the same value in.get() returns.
        mapping = new TreeMap<Byte, Character>();

        mapping.put((byte) 0xA1, (char) 0x1E02);
        mapping.put((byte) 0xA2, (char) 0x1E03);
        mapping.put((byte) 0xA4, (char) 0x010A);
        mapping.put((byte) 0xA5, (char) 0x010B);
        mapping.put((byte) 0xA6, (char) 0x1E0A);
        mapping.put((byte) 0xA8, (char) 0x1E80);
        mapping.put((byte) 0xAA, (char) 0x1E82);
        mapping.put((byte) 0xAB, (char) 0x1E0B);
        mapping.put((byte) 0xAC, (char) 0x1EF2);
        mapping.put((byte) 0xAF, (char) 0x0178);
        mapping.put((byte) 0xB0, (char) 0x1E1E);
        mapping.put((byte) 0xB1, (char) 0x1E1F);
        mapping.put((byte) 0xB2, (char) 0x0120);
        mapping.put((byte) 0xB3, (char) 0x0121);
        mapping.put((byte) 0xB4, (char) 0x1E40);
        mapping.put((byte) 0xB5, (char) 0x1E41);
        mapping.put((byte) 0xB7, (char) 0x1E56);
        mapping.put((byte) 0xB8, (char) 0x1E81);
        mapping.put((byte) 0xB9, (char) 0x1E57);
        mapping.put((byte) 0xBA, (char) 0x1E83);
        mapping.put((byte) 0xBB, (char) 0x1E60);
        mapping.put((byte) 0xBC, (char) 0x1EF3);
        mapping.put((byte) 0xBD, (char) 0x1E84);
        mapping.put((byte) 0xBE, (char) 0x1E85);
        mapping.put((byte) 0xBF, (char) 0x1E61);
        mapping.put((byte) 0xD0, (char) 0x0174);
        mapping.put((byte) 0xD7, (char) 0x1E6A);
        mapping.put((byte) 0xDE, (char) 0x0176);
        mapping.put((byte) 0xF0, (char) 0x0175);
        mapping.put((byte) 0xF7, (char) 0x1E6B);
        mapping.put((byte) 0xFE, (char) 0x0177);

    }

    protected ISO8859_14Decoder(Charset cs) {
        super(cs, AVG_BYTES_PER_CHAR, MAX_BYTES_PER_CHAR);
    }

    /**
     * A full out ends the loop with OVERFLOW before the byte is read.
     */
    @Override
    protected CoderResult decodeLoop(ByteBuffer in, CharBuffer out) {
        // Empty input skips the loop and returns UNDERFLOW at once.
        while (in.hasRemaining()) {
            if (!out.hasRemaining())
                return CoderResult.OVERFLOW;

            // The out check above guarantees room for the single char this byte produces.
            byte b = in.get();

            Character c = mapping.get(b);

            if (c != null)
                out.put(c);
            else {
                // Decoding one byte as ISO-8859-1 gives one char with the same code, e.g. 0xA3
                // becomes U+00A3, so the one free slot in out is enough.
                Charset cs = Charset.forName(ISO_8859_1_NAME);
                byte[] bb = { b };
                out.put(cs.decode(ByteBuffer.wrap(bb)));
            }
        }

        // UNDERFLOW tells the caller that all input was consumed and more may be supplied.
        return CoderResult.UNDERFLOW;
    }
}
