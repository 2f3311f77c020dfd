/*
 * Undoes LOutputStream's shift by subtracting a counter that cycles 0 to 127 from each byte modulo
 * 256, so 5 read at count 10 gives 251.
 */
package de.zalronix.mediatrix.modules.tools.sslp;

import java.io.IOException;
import java.io.InputStream;

public class LInputStream extends InputStream {
	int count = 0;

	InputStream input;

	public LInputStream(InputStream in) {
		input = in;
	}

	@Override
	public int read() throws IOException {
		int i = input.read();
		// End of stream is passed through and does not advance the counter.
		if (i < 0) {
			return i;
		}
		i -= count;
		i = (i + 256) % 256;
		// simple mapping from 128 to 0
		count++;
		count = (count % 128);
		return i;
	}

}
