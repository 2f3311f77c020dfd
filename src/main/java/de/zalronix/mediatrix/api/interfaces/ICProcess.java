package de.zalronix.mediatrix.api.interfaces;

/** A client window that runs processes of the process engine. */
public interface ICProcess {
}
