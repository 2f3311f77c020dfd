/* Stand-in for the NOA office integration library (outside code): no office suite can be started here. */
package ag.ion.noa;

/** A failure of the office integration. */
public class NOAException extends Exception {

    private static final long serialVersionUID = 1L;

    public NOAException(String message) {
        super(message);
    }
}
