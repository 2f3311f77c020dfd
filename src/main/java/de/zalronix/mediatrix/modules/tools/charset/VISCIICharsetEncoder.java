/*
 * Encodes Java chars into the same single-byte Vietnamese layout the decoder reads, writing one
 * byte per accepted char. A static reverse table gives the byte for each of its 134 letters. Other
 * chars are copied as their own value only when that value is at most 0x7F and is not a byte the
 * table already uses. encodeLoop ends with OVERFLOW, UNDERFLOW or an unmappable result of length
 * 1, and isLegalReplacement lets any replacement byte array be installed.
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
 * Single-byte encoder using the reverse of the decoder table. A char with no table entry that is
 * above 0x7F, or whose byte the table gives to another letter, is reported as unmappable, and the
 * framework then applies the configured error action.
 */
public class VISCIICharsetEncoder extends CharsetEncoder {
    /**
     * Passed as the average bytes per char; each accepted char produces exactly one byte.
     */
    private static final float AVG_BYTES_PER_CHAR = 1.0f;

    /**
     * Maximum bytes per char, used by the framework to size output; no char produces more than one
     * byte here.
     */
    private static final float MAX_BYTES_PER_CHAR = 1.0f;

    /**
     * Char-to-byte table whose entries mirror the decoder's table pair for pair, so an edit here
     * needs the same edit there to keep encoding and decoding inverse. encodeLoop also searches
     * its byte values to refuse pass-through of low chars whose byte is already taken.
     */
    private static final Map<Character, Byte> mapping = new TreeMap<Character, Byte>();

    static {

        // These letters take over bytes 0x02, 0x05, 0x06, 0x14, 0x19 and 0x1E, so the chars
        // U+0002, U+0005, U+0006, U+0014, U+0019 and U+001E cannot be copied as themselves;
        // encodeLoop's containsValue test rejects them.
        mapping.put('Ẳ', (byte) 0x02);
        mapping.put('Ẵ', (byte) 0x05);
        mapping.put('Ẫ', (byte) 0x06);
        mapping.put('Ỷ', (byte) 0x14);
        mapping.put('Ỹ', (byte) 0x19);
        mapping.put('Ỵ', (byte) 0x1E);

        //0X80-0XFF
        mapping.put( 'Ạ',(byte) 0x80);
        mapping.put( 'Ắ',(byte) 0x81);
        mapping.put( 'Ằ',(byte) 0x82);
        mapping.put( 'Ặ',(byte) 0x83);
        mapping.put( 'Ấ',(byte) 0x84);
        mapping.put( 'Ầ',(byte) 0x85);
        mapping.put( 'Ẩ',(byte) 0x86);
        mapping.put( 'Ậ',(byte) 0x87);
        mapping.put( 'Ẽ',(byte) 0x88);
        mapping.put( 'Ẹ',(byte) 0x89);
        mapping.put( 'Ế',(byte) 0x8A);
        mapping.put( 'Ề',(byte) 0x8B);
        mapping.put( 'Ể',(byte) 0x8C);
        mapping.put( 'Ễ',(byte) 0x8D);
        mapping.put( 'Ệ',(byte) 0x8E);
        mapping.put( 'Ố',(byte) 0x8F);
        mapping.put( 'Ồ',(byte) 0x90);
        mapping.put( 'Ổ',(byte) 0x91);
        mapping.put( 'Ỗ',(byte) 0x92);
        mapping.put( 'Ộ',(byte) 0x93);
        mapping.put( 'Ợ',(byte) 0x94);
        mapping.put( 'Ớ',(byte) 0x95);
        mapping.put( 'Ờ',(byte) 0x96);
        mapping.put( 'Ở',(byte) 0x97);
        mapping.put( 'Ị',(byte) 0x98);
        mapping.put( 'Ỏ',(byte) 0x99);
        mapping.put( 'Ọ',(byte) 0x9A);
        mapping.put( 'Ỉ',(byte) 0x9B);
        mapping.put( 'Ủ',(byte) 0x9C);
        mapping.put( 'Ũ',(byte) 0x9D);
        mapping.put( 'Ụ',(byte) 0x9E);
        mapping.put( 'Ỳ',(byte) 0x9F);
        mapping.put( 'Õ',(byte) 0xA0);
        mapping.put( 'ắ',(byte) 0xA1);
        mapping.put( 'ằ',(byte) 0xA2);
        mapping.put( 'ặ',(byte) 0xA3);
        mapping.put( 'ấ',(byte) 0xA4);
        mapping.put( 'ầ',(byte) 0xA5);
        mapping.put( 'ẩ',(byte) 0xA6);
        mapping.put( 'ậ',(byte) 0xA7);
        mapping.put( 'ẽ',(byte) 0xA8);
        mapping.put( 'ẹ',(byte) 0xA9);
        mapping.put( 'ế',(byte) 0xAA);
        mapping.put( 'ề',(byte) 0xAB);
        mapping.put( 'ể',(byte) 0xAC);
        mapping.put( 'ễ',(byte) 0xAD);
        mapping.put( 'ệ',(byte) 0xAE);
        mapping.put( 'ố',(byte) 0xAF);
        mapping.put( 'ồ',(byte) 0xB0);
        mapping.put( 'ổ',(byte) 0xB1);
        mapping.put( 'ỗ',(byte) 0xB2);
        mapping.put( 'Ỡ',(byte) 0xB3);
        mapping.put( 'Ơ',(byte) 0xB4);
        mapping.put( 'ộ',(byte) 0xB5);
        mapping.put( 'ờ',(byte) 0xB6);
        mapping.put( 'ở',(byte) 0xB7);
        mapping.put( 'ị',(byte) 0xB8);
        mapping.put( 'Ự',(byte) 0xB9);
        mapping.put( 'Ứ',(byte) 0xBA);
        mapping.put( 'Ừ',(byte) 0xBB);
        mapping.put( 'Ử',(byte) 0xBC);
        mapping.put( 'ơ',(byte) 0xBD);
        mapping.put( 'ớ',(byte) 0xBE);
        mapping.put( 'Ư',(byte) 0xBF);
        mapping.put( 'À',(byte) 0xC0);
        mapping.put( 'Á',(byte) 0xC1);
        mapping.put( 'Â',(byte) 0xC2);
        mapping.put( 'Ã',(byte) 0xC3);
        mapping.put( 'Ả',(byte) 0xC4);
        mapping.put( 'Ă',(byte) 0xC5);
        mapping.put( 'ẳ',(byte) 0xC6);
        mapping.put( 'ẵ',(byte) 0xC7);
        mapping.put( 'È',(byte) 0xC8);
        mapping.put( 'É',(byte) 0xC9);
        mapping.put( 'Ê',(byte) 0xCA);
        mapping.put( 'Ẻ',(byte) 0xCB);
        mapping.put( 'Ì',(byte) 0xCC);
        mapping.put( 'Í',(byte) 0xCD);
        mapping.put( 'Ĩ',(byte) 0xCE);
        mapping.put( 'ỳ',(byte) 0xCF);
        mapping.put( 'Đ',(byte) 0xD0);
        mapping.put( 'ứ',(byte) 0xD1);
        mapping.put( 'Ò',(byte) 0xD2);
        mapping.put( 'Ó',(byte) 0xD3);
        mapping.put( 'Ô',(byte) 0xD4);
        mapping.put( 'ạ',(byte) 0xD5);
        mapping.put( 'ỷ',(byte) 0xD6);
        mapping.put( 'ừ',(byte) 0xD7);
        mapping.put( 'ử',(byte) 0xD8);
        mapping.put( 'Ù',(byte) 0xD9);
        mapping.put( 'Ú',(byte) 0xDA);
        mapping.put( 'ỹ',(byte) 0xDB);
        mapping.put( 'ỵ',(byte) 0xDC);
        mapping.put( 'Ý',(byte) 0xDD);
        mapping.put( 'ỡ',(byte) 0xDE);
        mapping.put( 'ư',(byte) 0xDF);
        mapping.put( 'à',(byte) 0xE0);
        mapping.put( 'á',(byte) 0xE1);
        mapping.put( 'â',(byte) 0xE2);
        mapping.put( 'ã',(byte) 0xE3);
        mapping.put( 'ả',(byte) 0xE4);
        mapping.put( 'ă',(byte) 0xE5);
        mapping.put( 'ữ',(byte) 0xE6);
        mapping.put( 'ẫ',(byte) 0xE7);
        mapping.put( 'è',(byte) 0xE8);
        mapping.put( 'é',(byte) 0xE9);
        mapping.put( 'ê',(byte) 0xEA);
        mapping.put( 'ẻ',(byte) 0xEB);
        mapping.put( 'ì',(byte) 0xEC);
        mapping.put( 'í',(byte) 0xED);
        mapping.put( 'ĩ',(byte) 0xEE);
        mapping.put( 'ỉ',(byte) 0xEF);
        mapping.put( 'đ',(byte) 0xF0);
        mapping.put( 'ự',(byte) 0xF1);
        mapping.put( 'ò',(byte) 0xF2);
        mapping.put( 'ó',(byte) 0xF3);
        mapping.put( 'ô',(byte) 0xF4);
        mapping.put( 'õ',(byte) 0xF5);
        mapping.put( 'ỏ',(byte) 0xF6);
        mapping.put( 'ọ',(byte) 0xF7);
        mapping.put( 'ụ',(byte) 0xF8);
        mapping.put( 'ù',(byte) 0xF9);
        mapping.put( 'ú',(byte) 0xFA);
        mapping.put( 'ũ',(byte) 0xFB);
        mapping.put( 'ủ',(byte) 0xFC);
        mapping.put( 'ý',(byte) 0xFD);
        mapping.put( 'ợ',(byte) 0xFE);
        mapping.put( 'Ữ',(byte) 0xFF);
    }

    protected VISCIICharsetEncoder(Charset cs) {
        super(cs, AVG_BYTES_PER_CHAR, MAX_BYTES_PER_CHAR);
    }

    /**
     * Stops with OVERFLOW when out is full, with an unmappable result when the current char has no
     * byte, and with UNDERFLOW after all input is used. The check on out comes first, so no char
     * is read without room for its byte.
     */
    @Override
    protected CoderResult encodeLoop(CharBuffer in, ByteBuffer out) {

        while (in.hasRemaining()) {

            if (!out.hasRemaining()) {
                return CoderResult.OVERFLOW;
            }

            char c = in.get();
            // Examples: 'ơ' finds 0xBD; 'A' finds nothing and goes on to the pass-through test.
            Byte bs = mapping.get(c);
            if (bs != null) {
                out.put(bs);
            }
            else
            {
                //копируем все при условии -128.. 127 (основной ASCII)
                if ((c<-128)||(c>0x7f)||mapping.containsValue((byte)c)){
                    // leave the unmappable char at the buffer position for the caller
                    in.position(in.position() - 1);
                    // Length 1 marks one char as unmappable. Under REPLACE the framework writes
                    // the replacement bytes and skips that char, under IGNORE it just skips it,
                    // and under REPORT encoding stops with this result. Example: 'ñ' (0xF1) is
                    // above 0x7F and is not a key, so it ends here; so does U+0002, whose byte
                    // 0x02 belongs to 'Ẳ'.
                    return CoderResult.unmappableForLength(1);
                }else {
                    // Reached only for chars 0x00 to 0x7F outside the six reserved positions, so
                    // the cast keeps the value: 'A' (0x41) becomes byte 0x41. containsValue scans
                    // all 134 entries, so each such char costs a linear search.
                    out.put((byte)c);
                }
            }

        }

        // All input has been consumed; UNDERFLOW lets the caller supply more chars or finish the
        // encoding.
        return CoderResult.UNDERFLOW;

    }

    /**
     * Accepts any byte array as a replacement.
     *
     * @return true, always
     */
    @Override
    public boolean isLegalReplacement( byte[] repl) {
        // Because this returns true, replaceWith accepts any byte array, multi-byte ones included,
        // without first checking that it decodes.
        return  true;
    }

}
