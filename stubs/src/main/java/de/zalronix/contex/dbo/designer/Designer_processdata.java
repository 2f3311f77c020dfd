/* Stand-in for the outside text-analysis engine. */
package de.zalronix.contex.dbo.designer;

import java.io.Serializable;

/** A designer process defined for a master. */
public class Designer_processdata implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long id;
    private final String processName;

    public Designer_processdata(long id, String processName) {
        this.id = id;
        this.processName = processName;
    }

    public long getId() {
        return id;
    }

    public String getProcessName() {
        return processName;
    }
}
