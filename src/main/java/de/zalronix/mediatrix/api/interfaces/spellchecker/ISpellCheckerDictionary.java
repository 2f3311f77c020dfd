package de.zalronix.mediatrix.api.interfaces.spellchecker;

/** A dictionary of a spell checker (the system's or the user's own). */
public interface ISpellCheckerDictionary {
}
