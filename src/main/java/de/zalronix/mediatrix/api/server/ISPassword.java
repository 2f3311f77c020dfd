package de.zalronix.mediatrix.api.server;

/** Server API of ServerPassword, as its callers use it. */
public interface ISPassword {
}
