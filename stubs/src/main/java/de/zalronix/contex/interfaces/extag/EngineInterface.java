/* Stand-in for the outside text-analysis engine. */
package de.zalronix.contex.interfaces.extag;

import de.zalronix.contex.interfaces.document.CDocument;

import java.util.ArrayList;

/** Extracts tag matches from a document with an extraction tree of a master. */
public interface EngineInterface {

    ArrayList<TagMatch> analyzeDocument(long master, long tree, CDocument doc) throws Exception;

    ArrayList<TagMatch> analyzeDocument(String mastername, String namespace, CDocument doc) throws Exception;
}
