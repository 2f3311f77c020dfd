/* Stand-in for the outside text-analysis engine. */
package de.zalronix.contex.dbo.designer;

import java.io.Serializable;

/** A state a designer process passed through. */
public class Designer_stateinfo implements Serializable {

    private static final long serialVersionUID = 1L;
}
