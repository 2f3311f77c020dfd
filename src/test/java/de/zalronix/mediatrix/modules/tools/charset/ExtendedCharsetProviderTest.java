package de.zalronix.mediatrix.modules.tools.charset;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.charset.Charset;

import org.junit.Test;

/** The provider (META-INF/services) hands out the three charsets; each decodes and encodes its own letters. */
public class ExtendedCharsetProviderTest {

    private static void roundTrip(String name, Class<?> type, byte[] bytes, String text) {
        Charset cs = Charset.forName(name);
        assertEquals(type, cs.getClass());
        assertEquals(text, new String(bytes, cs));
        assertArrayEquals(bytes, text.getBytes(cs));
    }

    @Test
    public void charsetsComeThroughTheProvider() {
        roundTrip("ISO-8859-10", ISO8859_10Charset.class, new byte[] {'A', (byte) 0xA1, (byte) 0xBD}, "A\u0104\u2015");
        roundTrip("ISO-8859-14", ISO8859_14Charset.class, new byte[] {0x02, (byte) 0xA1, (byte) 0xD0}, "\u0002\u1E02\u0174");
        roundTrip("VISCII", VISCIICharset.class, new byte[] {'C', 0x02, (byte) 0xE0}, "C\u1EB2\u00E0");
    }
}
