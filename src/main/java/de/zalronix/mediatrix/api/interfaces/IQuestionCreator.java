package de.zalronix.mediatrix.api.interfaces;

/** A dialog that creates questions (e.g. from a phone call); handed to the client business rules. */
public interface IQuestionCreator {
}
