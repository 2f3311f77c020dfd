/* Stand-in for the licensing library (outside code): thrown when a licence check fails. */
package de.zalronix.licensing.exception;

/** Unchecked: the server's readers of questions pass it on without declaring it. */
public class LicensingException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public LicensingException(String message) {
        super(message);
    }
}
