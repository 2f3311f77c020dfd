package de.zalronix.mediatrix.api.interfaces.demon;

/** The e-mail daemon. */
public interface IEmailDemon {
}
