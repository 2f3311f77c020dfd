/* Stand-in for the NOA office integration library (outside code): no office suite can be started here. */
package ag.ion.bion.officelayer.text;

/** A text. */
public interface IText {

    String getText();

    void setText(String text);
}
