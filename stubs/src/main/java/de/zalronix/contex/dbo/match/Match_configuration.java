/* Stand-in for the outside text-analysis engine. */
package de.zalronix.contex.dbo.match;

import java.io.Serializable;

/** A fuzzy matcher name space configuration. */
public class Match_configuration implements Serializable {

    private static final long serialVersionUID = 1L;
}
