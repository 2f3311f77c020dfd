/*
 * Extends the default designer pool controller so that each document pool operation is first
 * mirrored to a client-side IClientContex object and then handed to the superclass. Each method
 * creates that object by class name through Beans.instantiate, using this class's own loader. Any
 * Throwable from creating or calling it is logged at SEVERE level. The superclass call still runs
 * afterwards with the same arguments.
 */
package de.zalronix.mediatrix.servicecenterpanel.controller;

import de.zalronix.contex.interfaces.designer.IClientContex;
import de.zalronix.contex.servicecenter.interfaces.IDesignerPoolModel;
import de.zalronix.contexdesigner.servicecenter.controller.DefaultDesignerPoolController;

import java.beans.Beans;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MediatrixDesignerPoolController extends DefaultDesignerPoolController {

   public MediatrixDesignerPoolController(IDesignerPoolModel model) {
      super(model);
   }

   /**
    * Chooses the client action by the sign of time: a positive time deletes, while zero or a
    * negative value undeletes. For example, time 0 calls undeleteByDocumentPoolId. The superclass
    * receives the same time either way.
    */
   public void deleteDocumentContainer(long documentPoolId, long time) {
      try {
         ClassLoader cl = this.getClass().getClassLoader();
         // A new instance is created on every call, so no client object is kept between
         // operations. A missing class or a failed cast ends in the catch block.
         IClientContex clientContex = (IClientContex) Beans.instantiate(cl, "de.zalronix.mediatrix.client.connect.ClientContexActions");
         if (time > 0) {
            clientContex.deleteByDocumentPoolId(documentPoolId);
         } else {
            clientContex.undeleteByDocumentPoolId(documentPoolId);
         }
      } catch (Throwable e) {
         Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, "", e);
      }
      // Runs after the try block whether or not the client action succeeded, so a client failure
      // does not stop the superclass operation.
      super.deleteDocumentContainer(documentPoolId, time);
   }

   /**
    * Unlike the time-based overload, this one always calls deleteByDocumentPoolId on the client,
    * whatever forceAction is.
    */
   public void deleteDocumentContainer(long documentPoolId, boolean forceAction) {
      try {
         ClassLoader cl = this.getClass().getClassLoader();
         IClientContex clientContex = (IClientContex) Beans.instantiate(cl, "de.zalronix.mediatrix.client.connect.ClientContexActions");
         clientContex.deleteByDocumentPoolId(documentPoolId);
      } catch (Throwable e) {
         Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, "", e);
      }
      // The superclass receives forceAction as passed.
      super.deleteDocumentContainer(documentPoolId, forceAction);
   }

   /**
    * Mirrors the undelete to the client first, then delegates with the same id and time.
    */
   public void undeleteFlag(long documentPoolId, long time) {
      try {
         ClassLoader cl = this.getClass().getClassLoader();
         IClientContex clientContex = (IClientContex) Beans.instantiate(cl, "de.zalronix.mediatrix.client.connect.ClientContexActions");
         clientContex.undeleteByDocumentPoolId(documentPoolId);
      } catch (Throwable e) {
         Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, "", e);
      }
      super.undeleteFlag(documentPoolId, time);
   }

   /**
    * The id is handed to the client as a document pool id together with the new priority.
    */
   public void changePrio(long id, int newPriority) {
      try {
         ClassLoader cl = this.getClass().getClassLoader();
         IClientContex clientContex = (IClientContex) Beans.instantiate(cl, "de.zalronix.mediatrix.client.connect.ClientContexActions");
         clientContex.changePrioByDocumentPoolId(id, newPriority);
      } catch (Throwable e) {
         Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, "", e);
      }

      super.changePrio(id, newPriority);
   }

   

}
