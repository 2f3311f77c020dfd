/*
 * Front end of the monitoring service. Each inserted entry is queued for asynchronous storage, and
 * then the entry is rated against the latest learned average for its search key. Building this
 * object also starts the insert and statistic background threads, because both helpers start
 * themselves in their constructors.
 */
package de.zalronix.mediatrix.monitoring.db.service;

import de.zalronix.mediatrix.monitoring.db.data.DatabaseMonitoringEntry;
import de.zalronix.mediatrix.monitoring.db.data.DatabaseMonitoringStatistic;
import de.zalronix.mediatrix.monitoring.db.interfaces.IDatabaseMonitoringService;

public class DatabaseMonitoringServiceImpl implements
		IDatabaseMonitoringService<DatabaseMonitoringEntry, DatabaseMonitoringStatistic> {
	
	private InsertController insertController;
	private StatisticCreator statisticCreator;
	private DataAnalyzer dataAnalyzer;
	
	public DatabaseMonitoringServiceImpl() {
		this.insertController = new InsertController();
		this.statisticCreator = new StatisticCreator();
		this.dataAnalyzer = new DataAnalyzer();
	}

	@Override
	public DatabaseMonitoringStatistic insertData(String unit, DatabaseMonitoringEntry data) {
		// The entry's own search key selects the statistic.
		return this.insertData(unit, data, data.getSearchKey());
	}

	@Override
	public DatabaseMonitoringStatistic insertData(String unit, DatabaseMonitoringEntry data, String searchKey) {
		// Queuing returns at once, so the rating below never waits for this entry to be written.
		this.insertController.addEntry(data);
		// A missing statistic makes the analyzer return NOT_DEFINED.
		return this.dataAnalyzer.calculateDbStatus(data, this.getStatistic(unit, searchKey));
	}

	@Override
	public DatabaseMonitoringStatistic getStatistic(String unit, String searchKey) {
		return this.statisticCreator.getStatistic(searchKey);
	}

}
