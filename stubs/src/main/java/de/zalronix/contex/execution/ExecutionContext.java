/* Stand-in for the outside text-analysis engine. */
package de.zalronix.contex.execution;

import de.zalronix.contex.execution.ctx.Tenant;

/** What an engine call runs with on the current thread: its tenant. */
public class ExecutionContext {

    private Tenant tenant = new Tenant();

    public Tenant getTenant() {
        return tenant;
    }

    public void setTenant(Tenant tenant) {
        this.tenant = tenant;
    }

    public void setTenant(String unit, String master) {
        this.tenant = new Tenant(unit, master);
    }
}
