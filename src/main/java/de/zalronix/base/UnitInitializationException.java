package de.zalronix.base;

/**
 * The unit named for the current thread cannot be set up (unknown or invalid name).
 */
public class UnitInitializationException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public UnitInitializationException(String message) {
        super(message);
    }
}
