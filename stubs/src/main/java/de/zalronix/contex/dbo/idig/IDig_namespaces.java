/* Stand-in for the outside text-analysis engine. */
package de.zalronix.contex.dbo.idig;

import java.io.Serializable;

/** A name space of a master's document index. */
public class IDig_namespaces implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long id;
    private final String name;

    public IDig_namespaces(long id, String name) {
        this.id = id;
        this.name = name;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
