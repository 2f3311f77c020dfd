package de.zalronix.mediatrix.monitoring.db.service;

import de.zalronix.mediatrix.monitoring.db.data.DatabaseMonitoringEntry;
import de.zalronix.mediatrix.monitoring.db.data.DatabaseMonitoringStatistic;
import de.zalronix.mediatrix.monitoring.db.data.DatabaseMonitoringStatus;

public class DataAnalyzer {
	
	/**
	 * Statuses below 125 percent are left as the statistic already carries them.
	 */
	public DatabaseMonitoringStatistic calculateDbStatus(DatabaseMonitoringEntry entry, DatabaseMonitoringStatistic statistic) {
		// No learned average exists yet for this key, so a fresh statistic marked NOT_DEFINED is
		// returned.
		if (statistic == null) {
			return new DatabaseMonitoringStatistic().setDbStatus(DatabaseMonitoringStatus.NOT_DEFINED);
		}
		
		// Entry duration as a percent of the average: 260 ms against 200 ms gives 130 (SLOW), and
		// 320 ms gives 160 (CRITICAL). A zero average yields 0, so the status is left unchanged.
		long durationRel = statistic.getDuration() != 0 ? (entry.getDuration() * 100L) / statistic.getDuration() : 0;
		if (durationRel >= 125 && durationRel <= 150) {
			statistic.setDbStatus(DatabaseMonitoringStatus.SLOW);
		} else if (durationRel > 150) {
			statistic.setDbStatus(DatabaseMonitoringStatus.CRITICAL);
		}
		return statistic;
	}
	
}
