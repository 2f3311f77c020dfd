/* Stand-in for the monitoring library (outside code): no monitoring server is here, reports stay in this JVM. */
package de.zalronix.monitoring;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Collects the latest status report of each reporter. A monitoring server would fetch them; none is here. */
public final class Monitoring {

    private static final Monitoring MONITORING = new Monitoring();

    private final Map<String, MonitoringStatus> statuses = new ConcurrentHashMap<String, MonitoringStatus>();

    private Monitoring() {
    }

    public static Monitoring getMonitoring() {
        return MONITORING;
    }

    /** Keeps the report as the latest one of its reporter. */
    public void addMonitoringStatus(MonitoringStatus status) {
        statuses.put(status.getName(), status);
    }
}
