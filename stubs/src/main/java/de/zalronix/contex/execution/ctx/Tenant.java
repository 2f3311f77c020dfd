/* Stand-in for the outside text-analysis engine. */
package de.zalronix.contex.execution.ctx;

import java.io.Serializable;

/** The tenant an engine call runs for: a unit and, within it, a master. */
public class Tenant implements Serializable {

    private static final long serialVersionUID = 1L;

    private String unit;
    private String master;

    public Tenant() {
    }

    public Tenant(String unit, String master) {
        this.unit = unit;
        this.master = master;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public void setMaster(String master) {
        this.master = master;
    }

    @Override
    public String toString() {
        return unit + "/" + master;
    }
}
