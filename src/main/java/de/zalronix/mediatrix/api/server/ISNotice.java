package de.zalronix.mediatrix.api.server;

/** Server API of ServerNotice, as its callers use it. */
public interface ISNotice {
}
