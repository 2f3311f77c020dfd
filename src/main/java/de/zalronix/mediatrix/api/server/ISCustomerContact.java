package de.zalronix.mediatrix.api.server;

/** Server API of ServerCustomerContact, as its callers use it. */
public interface ISCustomerContact {
}
