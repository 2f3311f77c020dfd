/*
 * Checks project or subproject change timestamps, chosen by contex, and schedules one job per
 * entry. It always runs in re-init mode, so one change removes the queued jobs and schedules a new
 * job for every project or subproject in the change data.
 */
package de.zalronix.mediatrix.server.daemon.helper;

import de.zalronix.mediatrix.api.API;
import de.zalronix.mediatrix.data.Project;
import de.zalronix.mediatrix.data.Subproject;
import de.zalronix.mediatrix.server.daemon.AbstractDaemon;
import de.zalronix.mediatrix.server.daemon.IDaemonJob;
import de.zalronix.mediatrix.server.daemon.IJobFactory;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class UpdateChecker<J extends IDaemonJob> extends AbstractChangeDataUpdateChecker<Long, ProjectSubprojectWrapper, J> {

	/**
	 * Fixed at construction. It selects both the source of change data and the kind of job built.
	 */
	private final Contex contex;
	
	public enum Contex{
		PROJECT,
		SUBPROJECT
	}
	
	public UpdateChecker(AbstractDaemon daemon, String unit, IJobFactory<ProjectSubprojectWrapper, J> jobFactory, Contex contex) {
		// True selects re-init mode, so foundUpdate is called only from reInit, once for every
		// entry.
		super(unit, daemon, jobFactory, new LongComparator(), true);
		this.contex = contex;
	}

	private static final class LongComparator implements Comparator<Long>{

		@Override
		public int compare(Long o1, Long o2) {
			// Natural Long order: a larger marker means a newer entry.
			return o1.compareTo(o2);
		}
		
	}

	@Override
	protected Map<Integer, Long> getChangeData(Connection con) throws SQLException {
		switch (contex) {
		case PROJECT:
			return API.getServerAPI().getProjectAPI().getProjectChangeData(con);
		case SUBPROJECT:
			return API.getServerAPI().getSubprojectAPI().getSubprojectChangeData(con);
		default:
			// Not reached with the two current enum values.
			return new HashMap<Integer, Long>();
		}
	}
	
	
	private void addProjectJob(Connection con, int projectId) throws SQLException{
		final Project project = API.getServerAPI().getProjectAPI().load(con, projectId);
		final ProjectSubprojectWrapper wrapper = (new ProjectSubprojectWrapper.Builder()).withProject(project).build();
		J job = factory.newJob(getUnitName(), wrapper);
		// The first run comes after getInitialDelay minutes, then runs repeat one minute after
		// each run finishes.
		daemon.getExecutorService().scheduleWithFixedDelay(job, getInitialDelay(), 1, TimeUnit.MINUTES);
	}
	
	private void addSubprojectJob(Connection con, int subprojectId) throws SQLException{
		final Subproject subProj = API.getServerAPI().getSubprojectAPI().load(con, subprojectId);
		// The parent project is loaded through the subproject's project id, because the wrapper
		// requires a project.
		final Project project = API.getServerAPI().getProjectAPI().load(con, subProj.getProjectId());
		final ProjectSubprojectWrapper wrapper = (new ProjectSubprojectWrapper.Builder()).withProject(project).withSubproject(subProj).build();
		J job = factory.newJob(getUnitName(), wrapper);
		daemon.getExecutorService().scheduleWithFixedDelay(job, getInitialDelay(), 1, TimeUnit.MINUTES);
	}
	
	
	
	@Override
	protected void foundUpdate(Connection con, boolean newEntry, int id, Long value) throws SQLException {
		switch (contex) {
		case PROJECT:
			addProjectJob(con, id);
			break;
		case SUBPROJECT:
			addSubprojectJob(con, id);
			break;
		default:
			throw new IllegalStateException("Not in a valid contex: " + contex);
		}
	}
	
	

}
