/* Stand-in for the NOA office integration library (outside code): no office suite can be started here. */
package ag.ion.bion.officelayer.text;

import ag.ion.noa.NOAException;

/** A cursor in a text. */
public interface ITextCursor {

    void insertDocument(String url) throws NOAException;
}
