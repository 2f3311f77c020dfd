/* Stand-in for the outside text-analysis engine. */
package de.zalronix.contex.dba;

/** Failure of an engine transaction. */
public class TransactionException extends Exception {

    private static final long serialVersionUID = 1L;

    public TransactionException(String message) {
        super(message);
    }

    public TransactionException(String message, Throwable cause) {
        super(message, cause);
    }
}
