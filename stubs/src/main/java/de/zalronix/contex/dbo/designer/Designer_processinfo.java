/* Stand-in for the outside text-analysis engine. */
package de.zalronix.contex.dbo.designer;

import java.io.Serializable;

/** A running designer process: its name, id and type. */
public class Designer_processinfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String processName;
    private final String processId;
    private final String type;

    public Designer_processinfo(String processName, String processId, String type) {
        this.processName = processName;
        this.processId = processId;
        this.type = type;
    }
}
