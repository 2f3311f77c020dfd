/* Stand-in for the scheduler of the text-analysis engine (outside code): an order to run a process. */
package de.zalronix.scheduler.processorder.api;

import java.io.Serializable;

/** An order for the scheduler: which process, of which unit and master, to do what. */
public class ProcessOrder implements Serializable {

    private static final long serialVersionUID = 1L;

    private String unit;
    private String master;
    private ProcessOrderType type;
    private String processName;

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public void setMaster(String master) {
        this.master = master;
    }

    public void setType(ProcessOrderType type) {
        this.type = type;
    }

    public void setProcessName(String processName) {
        this.processName = processName;
    }
}
