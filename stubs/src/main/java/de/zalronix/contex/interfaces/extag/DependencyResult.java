/* Stand-in for the outside text-analysis engine. */
package de.zalronix.contex.interfaces.extag;

import java.io.Serializable;

/** Result of a dependency analysis. */
public class DependencyResult implements Serializable {

    private static final long serialVersionUID = 1L;
}
