package de.zalronix.mediatrix.api.server;

/** Server API of ServerAnnotationPing, as its callers use it. */
public interface ISAnnotationPing {
}
