/*
 * Declares VISCII with the single alias csVISCII, and creates a new decoder or encoder on every
 * request, so none is shared between callers.
 */
package de.zalronix.mediatrix.modules.tools.charset;

import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;

/**
 * The charset VISCII (Vietnamese) with its table based decoder and encoder.
 */
public class VISCIICharset extends Charset {
    public static final String NAME = "VISCII";

    public VISCIICharset() {
        super(NAME, new String[] { "csVISCII" });
    }

    @Override
    public boolean contains(Charset cs) {
        // Unlike the ISO-8859 charsets here, it does not claim to contain US-ASCII.
        return cs instanceof VISCIICharset;
    }

    @Override
    public CharsetDecoder newDecoder() {
        return new VISCIICharsetDecoder(this);
    }

    @Override
    public CharsetEncoder newEncoder() {
        return new VISCIICharsetEncoder(this);
    }
}
