/* Stand-in for the outside text-analysis engine. */
package de.zalronix.contex.interfaces.idig;

import de.zalronix.contex.data.idig.DocumentMatch;
import de.zalronix.contex.impl.idig.interfaces.IDigCDocument;

import java.rmi.RemoteException;
import java.util.List;

/** The document index of a master: full-text queries and stored documents. */
public interface IDigIndexService {

    List<DocumentMatch> query(long master, String namespace, String query, String field, int maxResults, boolean pages,
            boolean exact) throws RemoteException;

    IDigCDocument retrieve(long master, String namespace, String uniqueId) throws RemoteException;
}
