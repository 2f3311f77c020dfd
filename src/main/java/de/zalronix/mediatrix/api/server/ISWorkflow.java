package de.zalronix.mediatrix.api.server;

/** Server API of ServerWorkflow, as its callers use it. */
public interface ISWorkflow {
}
