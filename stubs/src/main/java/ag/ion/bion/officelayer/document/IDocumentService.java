/* Stand-in for the NOA office integration library (outside code): no office suite can be started here. */
package ag.ion.bion.officelayer.document;

import ag.ion.bion.officelayer.desktop.IFrame;
import ag.ion.noa.NOAException;

/** Creates documents. */
public interface IDocumentService {

    IDocument constructNewDocument(IFrame frame, String documentType, DocumentDescriptor descriptor) throws NOAException;
}
