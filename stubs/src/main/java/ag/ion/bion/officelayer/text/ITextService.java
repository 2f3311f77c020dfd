/* Stand-in for the NOA office integration library (outside code): no office suite can be started here. */
package ag.ion.bion.officelayer.text;

/** The text of a text document. */
public interface ITextService {

    IText getText();
}
