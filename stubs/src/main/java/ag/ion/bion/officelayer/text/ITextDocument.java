/* Stand-in for the NOA office integration library (outside code): no office suite can be started here. */
package ag.ion.bion.officelayer.text;

import ag.ion.bion.officelayer.document.IDocument;

/** A text document. */
public interface ITextDocument extends IDocument {

    ITextService getTextService();

    IViewCursorService getViewCursorService();
}
