/*
 * Contract for scheduling a project's recurring daemon jobs per unit and cancelling them by
 * project id.
 */
package de.zalronix.mediatrix.server.daemon.email;

import de.zalronix.mediatrix.data.Project;

import java.sql.Connection;

public interface IDaemonModel {

    void updateProjectJobs(Connection con, String unit, Project project);

    void canCelProjectFutures(String unitName, int i);

}
