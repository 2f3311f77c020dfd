/* Stand-in for the outside text-analysis engine. */
package de.zalronix.contex.dbo.designer;

/** Status of a document in the document pool. */
public enum STATUS {
    ERROR
}
