/*
 * Declares ISO-8859-14 with four aliases used by the provider's name lookup, and creates a new
 * decoder or encoder on every request, so none is shared between callers.
 */
package de.zalronix.mediatrix.modules.tools.charset;

import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;

/**
 * The charset ISO 8859-14 (Latin-8, Celtic) with its table based decoder and encoder.
 */
public class ISO8859_14Charset extends Charset {
    public static final String NAME = "ISO-8859-14";

    public ISO8859_14Charset() {
        super(NAME, new String[] { "ISO8859_14", "ISO8859-14", "latin8", "l8" });
    }

    @Override
    public boolean contains(Charset cs) {
        // Claims to contain only itself and US-ASCII, matched by canonical name.
        return cs instanceof ISO8859_14Charset || "US-ASCII".equals(cs.name());
    }

    @Override
    public CharsetDecoder newDecoder() {
        return new ISO8859_14Decoder(this);
    }

    @Override
    public CharsetEncoder newEncoder() {
        return new ISO8859_14Encoder(this);
    }
}
