/*
 * Shifts each written byte up by a counter cycling 0 to 127, modulo 256, so 250 at count 10
 * becomes 4. LInputStream reverses this when both sides start at count 0.
 */
package de.zalronix.mediatrix.modules.tools.sslp;

import java.io.IOException;
import java.io.OutputStream;

public class LOutputStream extends OutputStream {
	int count = 0;

	OutputStream output;

	public LOutputStream(OutputStream out) {
		output = out;
	}

	@Override
	public void write(int b) throws IOException {
		b += count;
		b = (b % 256);
		// simple mapping from 128 to 0
		count++;
		count = (count % 128);
		output.write(b);
	}
}
