/* Stand-in for the outside text-analysis engine. */
package de.zalronix.contex.impl.mcat;

import java.io.Serializable;

/** Carries the settings of one multi-categorisation run: its id and whether it is traced. */
public class MCatFlowObject implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long id;
    private final boolean trace;

    public MCatFlowObject(long id, boolean trace) {
        this.id = id;
        this.trace = trace;
    }
}
