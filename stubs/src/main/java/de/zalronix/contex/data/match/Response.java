/* Stand-in for the outside text-analysis engine. */
package de.zalronix.contex.data.match;

import java.io.Serializable;

/** The fuzzy matcher's answer to a request. */
public class Response implements Serializable {

    private static final long serialVersionUID = 1L;
}
