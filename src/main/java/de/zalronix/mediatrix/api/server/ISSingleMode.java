package de.zalronix.mediatrix.api.server;

/** Server API of ServerSingleMode, as its callers use it. */
public interface ISSingleMode {

    void flushCache();
}
