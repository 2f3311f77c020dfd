package de.zalronix.mediatrix.api.interfaces;

/** A short info object that is identified by its id. */
public interface IInfo {

    int getId();
}
