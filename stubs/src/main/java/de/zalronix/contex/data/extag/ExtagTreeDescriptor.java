/* Stand-in for the outside text-analysis engine. */
package de.zalronix.contex.data.extag;

import java.io.Serializable;

/** An extraction tree of a master. */
public class ExtagTreeDescriptor implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long id;
    private final String title;

    public ExtagTreeDescriptor(long id, String title) {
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
