package de.zalronix.base.sql;

/**
 * Gives the blob handler of the program.
 */
public final class BlobHandlerFactory {

    private static final BlobHandler HANDLER = new BlobHandler();

    private BlobHandlerFactory() {
    }

    public static BlobHandler getBlobHandler() {
        return HANDLER;
    }
}
