/* Stand-in for the NOA office integration library (outside code): no office suite can be started here. */
package ag.ion.bion.officelayer.application;

import ag.ion.bion.officelayer.desktop.IDesktopService;
import ag.ion.bion.officelayer.document.IDocumentService;
import ag.ion.noa.NOAException;

import java.util.HashMap;
import java.util.Map;

/** Gives office applications. The one given here cannot be activated: no office suite can be started. */
public final class OfficeApplicationRuntime {

    private OfficeApplicationRuntime() {
    }

    public static IOfficeApplication getApplication(Map<String, String> configuration) {
        return new UnavailableOfficeApplication(configuration);
    }

    private static final class UnavailableOfficeApplication implements IOfficeApplication {

        private Map<String, String> configuration;

        UnavailableOfficeApplication(Map<String, String> configuration) {
            this.configuration = new HashMap<String, String>(configuration);
        }

        public void setConfiguration(Map<String, String> configuration) {
            this.configuration = new HashMap<String, String>(configuration);
        }

        public void activate() throws NOAException {
            throw new NOAException("The office application at " + configuration.get("home")
                    + " cannot be started: no office integration is available.");
        }

        public IDocumentService getDocumentService() throws NOAException {
            throw new NOAException("The office application is not active.");
        }

        public IDesktopService getDesktopService() throws NOAException {
            throw new NOAException("The office application is not active.");
        }
    }
}
