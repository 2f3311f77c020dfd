/* Stand-in for the monitoring library (outside code): the viewer program, which needs a monitoring server. */
package de.zalronix.monitoring;

/** The monitoring viewer started by the JNLP servlet. There is no monitoring server to show. */
public final class MonitoringClient {

    private MonitoringClient() {
    }

    public static void main(String[] args) {
        System.err.println("Monitoring" + (args.length > 0 ? " (" + args[0] + ")" : "")
                + ": no monitoring server is available.");
        System.exit(1);
    }
}
