package de.zalronix.mediatrix.api.interfaces.demon;

/** A daemon that is told over its service port to drop its caches. */
public interface IServiceListener {

    void flushCache();
}
