package de.zalronix.mediatrix.api.interfaces;

/** Loads the tips of the day. */
public interface IMTXTipLoader {
}
