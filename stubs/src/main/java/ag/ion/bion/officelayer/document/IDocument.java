/* Stand-in for the NOA office integration library (outside code): no office suite can be started here. */
package ag.ion.bion.officelayer.document;

/** An office document. */
public interface IDocument {

    void close();

    IPersistenceService getPersistenceService();
}
