/* Stand-in for the outside text-analysis engine. */
package de.zalronix.contex.dbo.idig;

import java.io.Serializable;

/** A document stored in a master's document index, with its summary. */
public class IDig_document implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String documentSummary;

    public IDig_document(String documentSummary) {
        this.documentSummary = documentSummary;
    }

    public String getDocumentSummary() {
        return documentSummary;
    }
}
