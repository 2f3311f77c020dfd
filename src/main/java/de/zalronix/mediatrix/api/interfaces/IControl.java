package de.zalronix.mediatrix.api.interfaces;

/** Something that keeps cached server data and is told to drop it. */
public interface IControl {

    void flushCache();
}
