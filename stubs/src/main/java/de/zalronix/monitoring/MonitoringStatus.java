/* Stand-in for the monitoring library (outside code): one status report of a program part. */
package de.zalronix.monitoring;

import java.io.Serializable;

/** A status report: who reports, a message, a state code, and details. */
public class MonitoringStatus implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final String message;
    private final int state;
    private final String details;

    public MonitoringStatus(String name, String message, int state, String details) {
        this.name = name;
        this.message = message;
        this.state = state;
        this.details = details;
    }

    public String getName() {
        return name;
    }
}
