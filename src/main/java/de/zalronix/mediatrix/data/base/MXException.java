package de.zalronix.mediatrix.data.base;

/** Fehler des Servers, der an den Aufrufer (auch über das RPC) weitergereicht wird. */
public class MXException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public MXException(String message) {
        super(message);
    }

    public MXException(String message, Throwable cause) {
        super(message, cause);
    }
}
