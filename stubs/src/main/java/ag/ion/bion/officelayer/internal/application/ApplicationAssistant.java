/* Stand-in for the NOA office integration library (outside code): no office suite can be started here. */
package ag.ion.bion.officelayer.internal.application;

import ag.ion.bion.officelayer.application.IApplicationAssistant;
import ag.ion.bion.officelayer.application.ILazyApplicationInfo;

/** Finds no office application: the integration to look for one is not here. */
public class ApplicationAssistant implements IApplicationAssistant {

    public ApplicationAssistant(String nativeLibraryPath) {
    }

    public ILazyApplicationInfo[] getLocalApplications() {
        return new ILazyApplicationInfo[0];
    }
}
