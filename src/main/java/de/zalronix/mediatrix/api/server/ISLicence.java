package de.zalronix.mediatrix.api.server;

/** Server API of ServerLicence, as its callers use it. */
public interface ISLicence {
}
