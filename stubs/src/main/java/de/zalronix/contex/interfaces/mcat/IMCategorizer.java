/* Stand-in for the outside text-analysis engine. */
package de.zalronix.contex.interfaces.mcat;

import de.zalronix.contex.data.icat.Category;
import de.zalronix.contex.impl.mcat.MCatFlowObject;
import de.zalronix.contex.interfaces.document.CDocument;

/** Categorises documents with a multi-categorisation tree of a master. */
public interface IMCategorizer {

    Category[] categorize(long master, long tree, CDocument doc, MCatFlowObject flow) throws Exception;
}
