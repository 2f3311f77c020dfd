/* Stand-in for the NOA office integration library (outside code): no office suite can be started here. */
package ag.ion.bion.officelayer.document;

/** How a document is opened or created. */
public class DocumentDescriptor {

    public static final DocumentDescriptor DEFAULT = new DocumentDescriptor();
}
