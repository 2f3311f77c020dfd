/* Stand-in for the outside text-analysis engine. */
package de.zalronix.contex.impl.designer.state;

import java.io.Serializable;

/** What a process state (or a whole flow) ended with: its message. */
public class StateResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String message;

    public StateResult(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
