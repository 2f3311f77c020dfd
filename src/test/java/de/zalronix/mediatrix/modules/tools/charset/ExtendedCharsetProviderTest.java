package de.zalronix.mediatrix.modules.tools.charset;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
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
        roundTrip("ISO-8859-10", ISO8859_10Charset.class, new byte[] {'A', (byte) 0xA1, (byte) 0xBD, (byte) 0xC9}, "A\u0104\u2015\u00C9");
        roundTrip("ISO-8859-14", ISO8859_14Charset.class, new byte[] {0x02, (byte) 0xA1, (byte) 0xD0}, "\u0002\u1E02\u0174");
        roundTrip("VISCII", VISCIICharset.class, new byte[] {'C', 0x02, (byte) 0xE0, (byte) 0xDF}, "C\u1EB2\u00E0\u01B0");
    }

    /** Stream readers and writers hand over buffers smaller than the text: the loops report the full buffer. */
    @Test
    public void textsOverTheStreamBufferGoThrough() throws Exception {
        String text = StringUtils.repeat("Text \u00E9", 2000);
        for (String name : new String[] {"ISO-8859-10", "ISO-8859-14"}) {
            Charset cs = Charset.forName(name);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (Writer w = new OutputStreamWriter(bytes, cs)) {
                w.write(text);
            }
            assertEquals(text, IOUtils.toString(new ByteArrayInputStream(bytes.toByteArray()), cs));
        }
    }
}
