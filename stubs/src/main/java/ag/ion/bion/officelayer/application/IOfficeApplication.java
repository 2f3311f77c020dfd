/* Stand-in for the NOA office integration library (outside code): no office suite can be started here. */
package ag.ion.bion.officelayer.application;

import ag.ion.bion.officelayer.desktop.IDesktopService;
import ag.ion.bion.officelayer.document.IDocumentService;
import ag.ion.noa.NOAException;

import java.util.Map;

/** An office application. */
public interface IOfficeApplication {

    void setConfiguration(Map<String, String> configuration) throws NOAException;

    void activate() throws NOAException;

    IDocumentService getDocumentService() throws NOAException;

    IDesktopService getDesktopService() throws NOAException;
}
