/* Stand-in for the scheduler of the text-analysis engine (outside code): kinds of process orders. */
package de.zalronix.scheduler.processorder.api;

public enum ProcessOrderType {
    RESUME
}
