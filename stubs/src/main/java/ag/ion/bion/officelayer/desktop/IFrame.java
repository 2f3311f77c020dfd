/* Stand-in for the NOA office integration library (outside code): no office suite can be started here. */
package ag.ion.bion.officelayer.desktop;

import ag.ion.noa.frame.IDispatchDelegate;

/** An office frame; its commands (dispatches) can be disabled or redirected. */
public interface IFrame {

    void disableDispatch(String command);

    void addDispatchDelegate(String command, IDispatchDelegate delegate);

    void updateDispatches();
}
