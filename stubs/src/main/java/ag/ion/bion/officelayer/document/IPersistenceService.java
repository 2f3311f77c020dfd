/* Stand-in for the NOA office integration library (outside code): no office suite can be started here. */
package ag.ion.bion.officelayer.document;

import ag.ion.noa.NOAException;

/** Stores a document. */
public interface IPersistenceService {

    void store(String url) throws NOAException;
}
