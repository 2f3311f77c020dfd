package de.zalronix.mediatrix.api.server;

/** Server API of ServerPing, as its callers use it. */
public interface ISPing {
}
