/* Stand-in for the RMI cluster client of the text-analysis engine (outside code): the index service client. */
package de.zalronix.rmicluster;

import de.zalronix.contex.data.idig.DocumentMatch;
import de.zalronix.contex.impl.idig.interfaces.IDigCDocument;
import de.zalronix.contex.interfaces.idig.IDigIndexService;

import java.util.ArrayList;
import java.util.List;

/** Client of the index service of the current tenant. The stand-in engine indexes no documents: nothing is found. */
public class IDigIndexServerClient implements IDigIndexService {

    public List<DocumentMatch> query(long master, String namespace, String query, String field, int maxResults,
            boolean pages, boolean exact) {
        return new ArrayList<DocumentMatch>();
    }

    public IDigCDocument retrieve(long master, String namespace, String uniqueId) {
        return null;
    }
}
