/* Stand-in for the licence library (outside code): it reads no licence key and grants nothing. */
package de.zalronix.license.client;

/** Entry point of the licence library. This stand-in never loads or grants a licence. */
public final class License {

    private License() {
    }

    /** Initialises the licence of the current unit: there is no licence, so nothing is granted. */
    public static void initialize() {
        // no licence to load
    }

    /** Initialises with a run-time token: the token is not read, so nothing is granted. */
    public static void initialize(String token) {
        // the token is ignored: no licence to load
    }
}
