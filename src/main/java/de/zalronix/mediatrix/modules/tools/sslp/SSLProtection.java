/*
 * Provides a timed shutdown and two printing helpers. run sleeps for a random number of whole
 * minutes and then exits the JVM. resolve logs the raw address bytes of a host name, and
 * generateBytes prints a string's bytes.
 */
package de.zalronix.mediatrix.modules.tools.sslp;

import de.zalronix.mediatrix.modules.tools.logger.Log;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class SSLProtection implements Runnable {

	byte[] url = { 104, 116, 116, 112, 58, 47, 47, 119, 119, 119, 46, 105,
			116, 121, 120, 46, 100, 101, 47, 97, 48, 55, 120, 99, 122, 115,
			108, 46, 104, 116, 109, 108 };

	byte[] origin = { 0, 0, 0, 0 };

	private final boolean sslpOff = true;

	private final boolean sslpURLOff = false;

	public static void resolve(String test) {
		try {

			InetAddress address = InetAddress.getByName(test);

			// The array has 4 entries for IPv4 and 16 for IPv6. Java bytes are signed, so an octet
			// of 200 is logged as -56.
			byte[] addressBytes = address.getAddress();

			for (int i = 0; i < addressBytes.length; i++) {

				Log.message(" " + addressBytes[i]);

			}

		} catch (UnknownHostException ex) {

			Log.exception(ex, true);

		}

	}

	@Override
	public void run() {

		double time = Math.random();

		time *= 10;

		time += 5;

		// Math.random lies in [0, 1), so time lies in [5, 15) and the cast truncates it to 5
		// through 14. For example, 0.37 gives 8.7, then 8, then 480000 ms.
		int wait = (int) time;

		wait *= 1000;

		// wait 5-15 min

		wait *= 60;

		try {

			Thread.sleep(wait);

		} catch (InterruptedException ignore) {
		}

		// Runs whether the sleep ended normally or was interrupted, and ends the whole process
		// with status 0.
		System.exit(0);

	}

	public static void generateBytes(String text) {

		byte[] bytes = text.getBytes();

		int i;

		boolean first = true;

		for (i = 0; i < bytes.length; i++) {

			if (first) {
				first = false;
			}

			// Each byte prints as a signed decimal with no separator between bytes.
			System.out.print(bytes[i]);

		}

	}

	public static void main(String[] args) {

		// Only constructs the object; no thread is started, so run is not called here.
		@SuppressWarnings(value = { "unused" })
		SSLProtection p = new SSLProtection();

	}

}
