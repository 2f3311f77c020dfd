/*
 * Declares ISO-8859-10 with four aliases used by the provider's name lookup, and creates a new
 * decoder or encoder on every request, so none is shared between callers.
 */
package de.zalronix.mediatrix.modules.tools.charset;

import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;

/**
 * The charset ISO 8859-10 (Latin-6, Nordic) with its table based decoder and encoder.
 */
public class ISO8859_10Charset extends Charset {
    public static final String NAME = "ISO-8859-10";

    public ISO8859_10Charset() {
        super(NAME, new String[] { "ISO8859_10", "ISO8859-10", "latin6", "l6" });
    }

    @Override
    public boolean contains(Charset cs) {
        // Claims to contain only itself and US-ASCII, matched by canonical name.
        return cs instanceof ISO8859_10Charset || "US-ASCII".equals(cs.name());
    }

    @Override
    public CharsetDecoder newDecoder() {
        return new ISO8859_10Decoder(this);
    }

    @Override
    public CharsetEncoder newEncoder() {
        return new ISO8859_10Encoder(this);
    }
}
