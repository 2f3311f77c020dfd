/* Stand-in for the outside text-analysis engine. */
package de.zalronix.contex.dbo.identification;

import java.io.Serializable;

/** Describes a document type (form type) of a category. */
public class DocumentDescriptor implements Serializable {

    private static final long serialVersionUID = 1L;
}
