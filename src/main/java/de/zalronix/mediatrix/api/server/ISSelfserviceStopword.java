package de.zalronix.mediatrix.api.server;

/** Server API of ServerSelfserviceStopword, as its callers use it. */
public interface ISSelfserviceStopword {
}
