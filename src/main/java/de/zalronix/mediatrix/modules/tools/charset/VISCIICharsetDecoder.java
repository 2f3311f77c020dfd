/*
 * Decodes single-byte Vietnamese text into Java chars, producing exactly one char for each byte. A
 * static table maps the 128 high bytes 0x80 to 0xFF, and six low control positions, to Vietnamese
 * letters. decodeLoop looks each input byte up in that table and, when there is no entry, passes
 * the byte through as the char with the same value. The table is filled once in the static
 * initializer, only read afterwards, and shared by every instance of the class.
 */
package de.zalronix.mediatrix.modules.tools.charset;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;
import java.util.Map;
import java.util.TreeMap;

public class VISCIICharsetDecoder extends CharsetDecoder {
    /**
     * Passed to the superclass as the average chars produced per byte; 1.0 is exact because
     * decodeLoop writes one char for every byte it reads.
     */
    private static final float AVG_BYTES_PER_CHAR = 1.0f;

    /**
     * Passed as the maximum chars per byte, which the framework uses when sizing output; one byte
     * never yields more than one char here.
     */
    private static final float MAX_BYTES_PER_CHAR = 1.0f;

    /**
     * Byte-to-char table keyed by signed byte values, so 0x80 is stored under -128; decodeLoop
     * looks up the raw byte from the buffer, which matches these keys directly. Its 134 entries
     * cover every byte from 0x80 to 0xFF, so only bytes 0x00 to 0x7F can miss.
     */
    private static final Map<Byte, Character> mapping = new TreeMap<Byte, Character>();

    static {

        // These six low positions replace control codes: byte 0x02 decodes to 'Ẳ', not U+0002, and
        // the encoder's reverse table claims the same bytes.
        mapping.put((byte) 0x02, 'Ẳ');
        mapping.put((byte) 0x05, 'Ẵ');
        mapping.put((byte) 0x06, 'Ẫ');
        mapping.put((byte) 0x14, 'Ỷ');
        mapping.put((byte) 0x19, 'Ỹ');
        mapping.put((byte) 0x1E, 'Ỵ');

        //0X80-0XFF
        mapping.put((byte) 0x80, 'Ạ');
        mapping.put((byte) 0x81, 'Ắ');
        mapping.put((byte) 0x82, 'Ằ');
        mapping.put((byte) 0x83, 'Ặ');
        mapping.put((byte) 0x84, 'Ấ');
        mapping.put((byte) 0x85, 'Ầ');
        mapping.put((byte) 0x86, 'Ẩ');
        mapping.put((byte) 0x87, 'Ậ');
        mapping.put((byte) 0x88, 'Ẽ');
        mapping.put((byte) 0x89, 'Ẹ');
        mapping.put((byte) 0x8A, 'Ế');
        mapping.put((byte) 0x8B, 'Ề');
        mapping.put((byte) 0x8C, 'Ể');
        mapping.put((byte) 0x8D, 'Ễ');
        mapping.put((byte) 0x8E, 'Ệ');
        mapping.put((byte) 0x8F, 'Ố');
        mapping.put((byte) 0x90, 'Ồ');
        mapping.put((byte) 0x91, 'Ổ');
        mapping.put((byte) 0x92, 'Ỗ');
        mapping.put((byte) 0x93, 'Ộ');
        mapping.put((byte) 0x94, 'Ợ');
        mapping.put((byte) 0x95, 'Ớ');
        mapping.put((byte) 0x96, 'Ờ');
        mapping.put((byte) 0x97, 'Ở');
        mapping.put((byte) 0x98, 'Ị');
        mapping.put((byte) 0x99, 'Ỏ');
        mapping.put((byte) 0x9A, 'Ọ');
        mapping.put((byte) 0x9B, 'Ỉ');
        mapping.put((byte) 0x9C, 'Ủ');
        mapping.put((byte) 0x9D, 'Ũ');
        mapping.put((byte) 0x9E, 'Ụ');
        mapping.put((byte) 0x9F, 'Ỳ');
        mapping.put((byte) 0xA0, 'Õ');
        mapping.put((byte) 0xA1, 'ắ');
        mapping.put((byte) 0xA2, 'ằ');
        mapping.put((byte) 0xA3, 'ặ');
        mapping.put((byte) 0xA4, 'ấ');
        mapping.put((byte) 0xA5, 'ầ');
        mapping.put((byte) 0xA6, 'ẩ');
        mapping.put((byte) 0xA7, 'ậ');
        mapping.put((byte) 0xA8, 'ẽ');
        mapping.put((byte) 0xA9, 'ẹ');
        mapping.put((byte) 0xAA, 'ế');
        mapping.put((byte) 0xAB, 'ề');
        mapping.put((byte) 0xAC, 'ể');
        mapping.put((byte) 0xAD, 'ễ');
        mapping.put((byte) 0xAE, 'ệ');
        mapping.put((byte) 0xAF, 'ố');
        mapping.put((byte) 0xB0, 'ồ');
        mapping.put((byte) 0xB1, 'ổ');
        mapping.put((byte) 0xB2, 'ỗ');
        mapping.put((byte) 0xB3, 'Ỡ');
        mapping.put((byte) 0xB4, 'Ơ');
        mapping.put((byte) 0xB5, 'ộ');
        mapping.put((byte) 0xB6, 'ờ');
        mapping.put((byte) 0xB7, 'ở');
        mapping.put((byte) 0xB8, 'ị');
        mapping.put((byte) 0xB9, 'Ự');
        mapping.put((byte) 0xBA, 'Ứ');
        mapping.put((byte) 0xBB, 'Ừ');
        mapping.put((byte) 0xBC, 'Ử');
        mapping.put((byte) 0xBD, 'ơ');
        mapping.put((byte) 0xBE, 'ớ');
        mapping.put((byte) 0xBF, 'Ư');
        mapping.put((byte) 0xC0, 'À');
        mapping.put((byte) 0xC1, 'Á');
        mapping.put((byte) 0xC2, 'Â');
        mapping.put((byte) 0xC3, 'Ã');
        mapping.put((byte) 0xC4, 'Ả');
        mapping.put((byte) 0xC5, 'Ă');
        mapping.put((byte) 0xC6, 'ẳ');
        mapping.put((byte) 0xC7, 'ẵ');
        mapping.put((byte) 0xC8, 'È');
        mapping.put((byte) 0xC9, 'É');
        mapping.put((byte) 0xCA, 'Ê');
        mapping.put((byte) 0xCB, 'Ẻ');
        mapping.put((byte) 0xCC, 'Ì');
        mapping.put((byte) 0xCD, 'Í');
        mapping.put((byte) 0xCE, 'Ĩ');
        mapping.put((byte) 0xCF, 'ỳ');
        mapping.put((byte) 0xD0, 'Đ');
        mapping.put((byte) 0xD1, 'ứ');
        mapping.put((byte) 0xD2, 'Ò');
        mapping.put((byte) 0xD3, 'Ó');
        mapping.put((byte) 0xD4, 'Ô');
        mapping.put((byte) 0xD5, 'ạ');
        mapping.put((byte) 0xD6, 'ỷ');
        mapping.put((byte) 0xD7, 'ừ');
        mapping.put((byte) 0xD8, 'ử');
        mapping.put((byte) 0xD9, 'Ù');
        mapping.put((byte) 0xDA, 'Ú');
        mapping.put((byte) 0xDB, 'ỹ');
        mapping.put((byte) 0xDC, 'ỵ');
        mapping.put((byte) 0xDD, 'Ý');
        mapping.put((byte) 0xDE, 'ỡ');
        mapping.put((byte) 0xDF, 'ư');
        mapping.put((byte) 0xE0, 'à');
        mapping.put((byte) 0xE1, 'á');
        mapping.put((byte) 0xE2, 'â');
        mapping.put((byte) 0xE3, 'ã');
        mapping.put((byte) 0xE4, 'ả');
        mapping.put((byte) 0xE5, 'ă');
        mapping.put((byte) 0xE6, 'ữ');
        mapping.put((byte) 0xE7, 'ẫ');
        mapping.put((byte) 0xE8, 'è');
        mapping.put((byte) 0xE9, 'é');
        mapping.put((byte) 0xEA, 'ê');
        mapping.put((byte) 0xEB, 'ẻ');
        mapping.put((byte) 0xEC, 'ì');
        mapping.put((byte) 0xED, 'í');
        mapping.put((byte) 0xEE, 'ĩ');
        mapping.put((byte) 0xEF, 'ỉ');
        mapping.put((byte) 0xF0, 'đ');
        mapping.put((byte) 0xF1, 'ự');
        mapping.put((byte) 0xF2, 'ò');
        mapping.put((byte) 0xF3, 'ó');
        mapping.put((byte) 0xF4, 'ô');
        mapping.put((byte) 0xF5, 'õ');
        mapping.put((byte) 0xF6, 'ỏ');
        mapping.put((byte) 0xF7, 'ọ');
        mapping.put((byte) 0xF8, 'ụ');
        mapping.put((byte) 0xF9, 'ù');
        mapping.put((byte) 0xFA, 'ú');
        mapping.put((byte) 0xFB, 'ũ');
        mapping.put((byte) 0xFC, 'ủ');
        mapping.put((byte) 0xFD, 'ý');
        mapping.put((byte) 0xFE, 'ợ');
        mapping.put((byte) 0xFF, 'Ữ');

    }

    protected VISCIICharsetDecoder(Charset cs) {
        super(cs, AVG_BYTES_PER_CHAR, MAX_BYTES_PER_CHAR);
    }

    /**
     * Consumes bytes until the input is empty or the output is full. It returns OVERFLOW in the
     * second case so the caller can drain out and call again, and UNDERFLOW once every byte is
     * used. It never reports malformed or unmappable input, since every byte value has an output
     * char.
     */
    @Override
    protected CoderResult decodeLoop(ByteBuffer in, CharBuffer out) {
        while (in.hasRemaining()) {

            // Checked before reading, so no byte is taken from in without a slot for its char;
            // otherwise put would throw BufferOverflowException after the byte had already been
            // consumed.
            if (!out.hasRemaining()) {
                return CoderResult.OVERFLOW;
            }

            byte c = in.get();
            // Example: byte 0xE0 finds 'à'; byte 0x41 finds nothing and falls through to the else
            // branch.
            Character ch = mapping.get(c);
            if (ch != null) {
                out.put(ch);
            }

            else {
                // Only bytes 0x00 to 0x7F reach this cast, because all high bytes are in the
                // table; for them (char)c keeps the value, so 0x41 becomes 'A' and 0x0A stays a
                // line feed.
                out.put((char)c);
            }

        }

        // Reached only with the input empty; UNDERFLOW tells the caller that more bytes may be
        // supplied, or that decoding can be finished.
        return CoderResult.UNDERFLOW;

    }

}
