/* Stand-in for the outside text-analysis engine. */
package de.zalronix.contex.dbo.adminstration;

import java.io.Serializable;

/** A master (a tenant's knowledge base) of the engine. */
public class Contex_master implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long id;
    private final String name;

    public Contex_master(long id, String name) {
        this.id = id;
        this.name = name;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /** Shown in combo boxes. */
    @Override
    public String toString() {
        return name;
    }
}
