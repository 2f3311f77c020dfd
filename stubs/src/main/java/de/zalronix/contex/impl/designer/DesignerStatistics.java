/* Stand-in for the outside text-analysis engine. */
package de.zalronix.contex.impl.designer;

import java.io.Serializable;

/** Statistics of the designer processes. */
public class DesignerStatistics implements Serializable {

    private static final long serialVersionUID = 1L;
}
