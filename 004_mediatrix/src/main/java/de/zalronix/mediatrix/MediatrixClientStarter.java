package de.zalronix.mediatrix;

import de.zalronix.MediatrixClient;

/**
 * The {@link MediatrixClient} is started with {@link #main(String[])}.
 */
public class MediatrixClientStarter {

    /**
     * @param args
     *            passed on to {@link MediatrixClient#main(String[])}
     */
    public static void main(final String[] args) {
        // Hands the same argument array on unchanged; nothing else happens here.
        MediatrixClient.main(args);
    }
}
