package de.zalronix.mediatrix.api.server;

/** Server API of ServerCampaign, as its callers use it. */
public interface ISCampaign {
}
