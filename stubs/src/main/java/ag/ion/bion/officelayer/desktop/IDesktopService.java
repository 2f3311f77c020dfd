/* Stand-in for the NOA office integration library (outside code): no office suite can be started here. */
package ag.ion.bion.officelayer.desktop;

import ag.ion.noa.NOAException;

import java.awt.Component;

/** The desktop of an office application. */
public interface IDesktopService {

    IFrame constructNewOfficeFrame(Component nativeView) throws NOAException;

    void terminate() throws NOAException;
}
