/* Stand-in for the outside text-analysis engine. */
package de.zalronix.contex.data.vcat;

import java.io.Serializable;

/** Result of a form-type categorisation. */
public class VCCategorizerResult implements Serializable {

    private static final long serialVersionUID = 1L;
}
