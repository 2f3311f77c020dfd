/* Stand-in for the outside text-analysis engine. */
package de.zalronix.contexdesigner.servicecenter.controller;

import de.zalronix.contex.servicecenter.interfaces.IServiceCenterController;

/**
 * Controller of the service center window. Nothing in the stand-in engine reacts to service center
 * events, so notifications and commands end here.
 */
public class DefaultServiceCenterController implements IServiceCenterController {

    public void notify(Object object) {
        // nothing in the stand-in engine listens
    }

    public void dispatch(String command) {
        // nothing in the stand-in engine listens
    }
}
