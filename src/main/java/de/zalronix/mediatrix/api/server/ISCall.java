package de.zalronix.mediatrix.api.server;

/** Server API of ServerCall, as its callers use it. */
public interface ISCall {
}
