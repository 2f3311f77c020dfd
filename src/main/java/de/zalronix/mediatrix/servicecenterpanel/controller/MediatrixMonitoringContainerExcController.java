/*
 * Inherits all behavior of the default service center controller unchanged and adds no members.
 */
package de.zalronix.mediatrix.servicecenterpanel.controller;

import de.zalronix.contexdesigner.servicecenter.controller.DefaultServiceCenterController;

public class MediatrixMonitoringContainerExcController extends DefaultServiceCenterController {

}
