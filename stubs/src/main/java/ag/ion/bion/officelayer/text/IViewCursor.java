/* Stand-in for the NOA office integration library (outside code): no office suite can be started here. */
package ag.ion.bion.officelayer.text;

/** The visible cursor of a text document. */
public interface IViewCursor {

    ITextCursor getTextCursorFromStart();
}
