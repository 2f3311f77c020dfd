/*
 * Adds a subproject to the unit and project base of AbstractProjectDaemonJob.
 */
package de.zalronix.mediatrix.server.daemon.helper;

import de.zalronix.mediatrix.data.Project;
import de.zalronix.mediatrix.data.Subproject;

public abstract class AbstractSubprojectDaemonJob extends AbstractProjectDaemonJob {
	
	protected final Subproject subroject;

	public AbstractSubprojectDaemonJob(String unitName, Project project, Subproject subproject) {
		super(unitName, project);
		this.subroject = subproject;
	}

}
