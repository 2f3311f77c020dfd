/* Stand-in for the outside text-analysis engine. */
package de.zalronix.contex.data.match;

import java.io.Serializable;

/** A search request to the fuzzy matcher. */
public class Request implements Serializable {

    private static final long serialVersionUID = 1L;
}
