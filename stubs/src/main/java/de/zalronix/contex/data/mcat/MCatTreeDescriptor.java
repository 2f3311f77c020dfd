/* Stand-in for the outside text-analysis engine. */
package de.zalronix.contex.data.mcat;

import java.io.Serializable;

/** A multi-categorisation tree of a master. */
public class MCatTreeDescriptor implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long id;
    private final String title;

    public MCatTreeDescriptor(long id, String title) {
        this.id = id;
        this.title = title;
    }

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }
}
