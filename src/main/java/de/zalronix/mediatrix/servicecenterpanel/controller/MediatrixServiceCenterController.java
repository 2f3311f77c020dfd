/*
 * Implements the service center controller interface with empty notify and dispatch methods, so
 * incoming objects and commands are ignored.
 */
package de.zalronix.mediatrix.servicecenterpanel.controller;

import de.zalronix.contex.servicecenter.interfaces.IServiceCenterController;

public class MediatrixServiceCenterController implements IServiceCenterController {

   @Override
   public void notify(Object object) {
   }

   @Override
   public void dispatch(String command) {
   }

}
