/* Stand-in for the NOA office integration library (outside code): no office suite can be started here. */
package ag.ion.bion.officelayer;

import java.awt.Canvas;

/** The native window an office frame is drawn into. */
public class NativeView extends Canvas {

    private static final long serialVersionUID = 1L;

    public NativeView(String nativeLibraryPath) {
    }
}
