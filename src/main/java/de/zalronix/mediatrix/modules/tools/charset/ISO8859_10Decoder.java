/*
 * Decodes single bytes to chars for a CharsetDecoder: a static table gives the char for 49 listed
 * bytes, and any other byte is decoded as ISO-8859-1. The table is filled once in the static block
 * before decodeLoop can run, and decodeLoop only reads it. For example, byte 0xA1 becomes U+0104
 * from the table, while byte 0x41 is not listed and becomes 'A' through ISO-8859-1.
 */
package de.zalronix.mediatrix.modules.tools.charset;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;
import java.util.Map;
import java.util.TreeMap;

public class ISO8859_10Decoder extends CharsetDecoder {

    /**
     * Passed to CharsetDecoder as the average and maximum chars per byte; 1.0 for both matches the
     * loop, which writes exactly one char for each byte it reads.
     */
    private static final float AVG_BYTES_PER_CHAR = 1.0f;
    private static final float MAX_BYTES_PER_CHAR = 1.0f;

    private static final String ISO_8859_1_NAME = "ISO-8859-1";

    /**
     * Keys are the signed bytes produced by casts such as (byte) 0xA1, which is -95, so lookups
     * match because in.get() returns the same signed value.
     */
    private static final Map<Byte, Character> mapping;

    static {

        mapping = new TreeMap<Byte, Character>();

        mapping.put((byte) 0xA1, (char) 0x0104);
        mapping.put((byte) 0xA2, (char) 0x0112);
        mapping.put((byte) 0xA3, (char) 0x0122);
        mapping.put((byte) 0xA4, (char) 0x012A);
        mapping.put((byte) 0xA5, (char) 0x0128);
        mapping.put((byte) 0xA6, (char) 0x0136);
        mapping.put((byte) 0xA8, (char) 0x013B);
        mapping.put((byte) 0xA9, (char) 0x0110);
        mapping.put((byte) 0xAA, (char) 0x0160);
        mapping.put((byte) 0xAB, (char) 0x0166);
        mapping.put((byte) 0xAC, (char) 0x017D);
        mapping.put((byte) 0xAE, (char) 0x016A);
        mapping.put((byte) 0xAF, (char) 0x014A);
        mapping.put((byte) 0xB1, (char) 0x0105);
        mapping.put((byte) 0xB2, (char) 0x0113);
        mapping.put((byte) 0xB3, (char) 0x0123);
        mapping.put((byte) 0xB4, (char) 0x012B);
        mapping.put((byte) 0xB5, (char) 0x0129);
        mapping.put((byte) 0xB6, (char) 0x0137);
        mapping.put((byte) 0xB8, (char) 0x013C);
        mapping.put((byte) 0xB9, (char) 0x0111);
        mapping.put((byte) 0xBA, (char) 0x0161);
        mapping.put((byte) 0xBB, (char) 0x0167);
        mapping.put((byte) 0xBC, (char) 0x017E);
        mapping.put((byte) 0xBD, (char) 0x2015);
        mapping.put((byte) 0xBE, (char) 0x016B);
        mapping.put((byte) 0xBF, (char) 0x014B);
        mapping.put((byte) 0xC0, (char) 0x0100);
        mapping.put((byte) 0xC7, (char) 0x012E);
        mapping.put((byte) 0xC8, (char) 0x010C);
        mapping.put((byte) 0xC9, (char) 0x00C9);
        mapping.put((byte) 0xCA, (char) 0x0118);
        mapping.put((byte) 0xCC, (char) 0x0116);
        mapping.put((byte) 0xD1, (char) 0x0145);
        mapping.put((byte) 0xD2, (char) 0x014C);
        mapping.put((byte) 0xD7, (char) 0x0168);
        mapping.put((byte) 0xD8, (char) 0x00D8);
        mapping.put((byte) 0xD9, (char) 0x0172);
        mapping.put((byte) 0xE0, (char) 0x0101);
        mapping.put((byte) 0xE7, (char) 0x012F);
        mapping.put((byte) 0xE8, (char) 0x010D);
        mapping.put((byte) 0xE9, (char) 0x00E9);
        mapping.put((byte) 0xEA, (char) 0x0119);
        mapping.put((byte) 0xEC, (char) 0x0117);
        mapping.put((byte) 0xF1, (char) 0x0146);
        mapping.put((byte) 0xF2, (char) 0x014D);
        mapping.put((byte) 0xF7, (char) 0x0169);
        mapping.put((byte) 0xF9, (char) 0x0173);
        mapping.put((byte) 0xFF, (char) 0x0138);
    }

    /**
     * Takes the owning charset from the caller; the constructor is protected, so only subclasses
     * and classes in this package can create a decoder.
     */
    protected ISO8859_10Decoder(Charset cs) {
        super(cs, AVG_BYTES_PER_CHAR, MAX_BYTES_PER_CHAR);
    }

    /**
     * Each byte yields one char; a full out ends the loop with OVERFLOW before the byte is read.
     */
    protected CoderResult decodeLoop(ByteBuffer in, CharBuffer out) {

        while (in.hasRemaining()) {
            // Checked before in.get() so that a full output leaves the byte in in, and the next
            // call resumes at that byte.
            if (!out.hasRemaining())
                return CoderResult.OVERFLOW;

            byte b = in.get();

            Character c = mapping.get(b);

            if (c != null)
                out.put(c);
            else {
                // A single Latin-1 byte decodes to exactly one char, so this put fills only the
                // one slot checked at the top of the loop.
                Charset cset = Charset.forName(ISO_8859_1_NAME);
                byte[] bb = { b };
                out.put(cset.decode(ByteBuffer.wrap(bb)));
            }

        }

        // Reached once all input is consumed.
        return CoderResult.UNDERFLOW;
    }
}
