package de.zalronix.base;

/**
 * A unit name that does not exist under the unit home.
 */
public class NoSuchUnitException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public NoSuchUnitException(String unitName) {
        super("No such unit: " + unitName);
    }
}
