/* Stand-in for the outside text-analysis engine. */
package de.zalronix.contex.data.vcat;

import java.io.Serializable;

/** Result of an extraction for one category. */
public class VCCategoryResult implements Serializable {

    private static final long serialVersionUID = 1L;
}
