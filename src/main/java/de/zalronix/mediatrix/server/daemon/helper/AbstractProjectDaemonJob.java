/*
 * Base for daemon jobs bound to one unit and one project. The constructor records the unit name in
 * UnitDirectory.
 */
package de.zalronix.mediatrix.server.daemon.helper;

import de.zalronix.base.UnitDirectory;
import de.zalronix.mediatrix.data.Project;
import de.zalronix.mediatrix.server.daemon.IDaemonJob;

public abstract class AbstractProjectDaemonJob implements IDaemonJob {
	
	
	protected final String unitName;
	protected final Project project;
	
	public AbstractProjectDaemonJob(String unitName, Project project) {
		this.unitName = unitName;
		this.project = project;
		UnitDirectory.getInstance().getUnitInfo().setUnitName(unitName);
	}

}
