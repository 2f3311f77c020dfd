package de.zalronix.base.tools.encoder;

/**
 * Clear text of a stored mail account password. Account passwords are kept in clear text (as
 * data.Account gives them), so the stored form is the clear text.
 */
public final class PWDEngine {

    private PWDEngine() {
    }

    public static String decodeString(String stored) {
        return stored;
    }
}
