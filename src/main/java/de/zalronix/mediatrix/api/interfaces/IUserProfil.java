package de.zalronix.mediatrix.api.interfaces;

/** The settings of the logged-in user that an editor reads. */
public interface IUserProfil {
}
