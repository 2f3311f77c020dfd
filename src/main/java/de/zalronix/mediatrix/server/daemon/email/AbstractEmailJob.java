/*
 * Base for daemon email jobs: holds the unit name and project given at construction, read-only
 * through getters, for subclasses to use when they run.
 */
package de.zalronix.mediatrix.server.daemon.email;

import de.zalronix.mediatrix.data.Project;
import de.zalronix.mediatrix.server.daemon.IDaemonJob;

public abstract class AbstractEmailJob implements IDaemonJob {

    private final Project project;
    private final String unit;

    public AbstractEmailJob(String unit, Project project) {
        this.project = project;
        this.unit = unit;
    }

    public Project getProject() {
        return project;
    }

    public String getUnit() {
        return unit;
    }
}
