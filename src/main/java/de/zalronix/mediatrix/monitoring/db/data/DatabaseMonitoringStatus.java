package de.zalronix.mediatrix.monitoring.db.data;

/**
 * A higher priority means a worse status. Negative values mean nothing was measured.
 */
public enum DatabaseMonitoringStatus  {						
	NOT_RUNNING(-2), // database monitoring is not running
	NOT_DEFINED(-1), // no database monitoring timer is defined
	OK(0), 
	SLOW(1),
	CRITICAL(2);
	
	private int priority = 0;
	DatabaseMonitoringStatus(int priority) {
		this.priority = priority;
	}
	public int getPriority() {
		return priority;
	}
	
}
