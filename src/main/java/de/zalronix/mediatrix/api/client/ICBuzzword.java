package de.zalronix.mediatrix.api.client;

/** Client API: Buzzwords. */
public interface ICBuzzword {
}
