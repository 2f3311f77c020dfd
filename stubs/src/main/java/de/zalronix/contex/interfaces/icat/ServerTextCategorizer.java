/* Stand-in for the outside text-analysis engine. */
package de.zalronix.contex.interfaces.icat;

import de.zalronix.contex.interfaces.document.CDocument;
import de.zalronix.lingua.categorizer.Category;

/** Categorises texts with the learnt categories of a master. */
public interface ServerTextCategorizer {

    /** The categories the document belongs to with enough certainty, best first. */
    Category[] reliableCategorize(long master, long subcat, CDocument doc) throws Exception;
}
