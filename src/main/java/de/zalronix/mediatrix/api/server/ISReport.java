package de.zalronix.mediatrix.api.server;

/** Server API of ServerReport, as its callers use it. */
public interface ISReport {
}
