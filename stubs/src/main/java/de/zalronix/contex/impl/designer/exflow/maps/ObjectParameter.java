/* Stand-in for the outside text-analysis engine. */
package de.zalronix.contex.impl.designer.exflow.maps;

import java.io.Serializable;

/** A process parameter holding any object. */
public class ObjectParameter implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Object value;

    public ObjectParameter(Object value) {
        this.value = value;
    }

    public Object getAsObject() {
        return value;
    }
}
