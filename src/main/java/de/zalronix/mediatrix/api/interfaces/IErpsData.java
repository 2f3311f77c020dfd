package de.zalronix.mediatrix.api.interfaces;

/** A data object that server extensions may load and store additional data for. */
public interface IErpsData {
}
