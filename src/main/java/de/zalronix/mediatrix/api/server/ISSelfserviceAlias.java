package de.zalronix.mediatrix.api.server;

/** Server API of ServerSelfserviceAlias, as its callers use it. */
public interface ISSelfserviceAlias {
}
