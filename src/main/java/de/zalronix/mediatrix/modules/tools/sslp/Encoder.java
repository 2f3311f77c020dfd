package de.zalronix.mediatrix.modules.tools.sslp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Turns a stream into its encoded form and back.
 */
public interface Encoder {

	void encode(InputStream in, OutputStream out) throws IOException;

	void decode(InputStream in, OutputStream out) throws IOException;
}
