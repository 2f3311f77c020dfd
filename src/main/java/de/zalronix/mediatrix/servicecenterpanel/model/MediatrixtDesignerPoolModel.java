/*
 * Joins the inherited document pool service model with the designer pool model interface and adds
 * no members of its own.
 */
package de.zalronix.mediatrix.servicecenterpanel.model;

import de.zalronix.contex.servicecenter.interfaces.IDesignerPoolModel;
import de.zalronix.contexdesigner.servicecenter.model.DocumentPoolServiceModel;

public class MediatrixtDesignerPoolModel extends DocumentPoolServiceModel implements IDesignerPoolModel{

}
