package de.zalronix.mediatrix.exception;

/**
 * Unchecked error after which the current run cannot go on (e.g. the database metadata cannot be
 * read).
 */
public class FatalException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public FatalException(final String message) {
		super(message);
	}

	public FatalException(final String message, final Throwable cause) {
		super(message, cause);
	}

}
