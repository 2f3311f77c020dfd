package de.zalronix.mediatrix.monitoring.db.interfaces;

import de.zalronix.mediatrix.monitoring.db.data.DatabaseMonitoringStatistic;

import java.sql.Connection;
import java.util.Map;

/**
 * Each engine works on the given connection and returns statistics keyed by search key.
 */
public interface IDatabaseMonitoringStatisticEngine {
	
	/**
	 * @return name of this statistic engine
	 */
	public String getName();
	
	/**
	 * execute the algorithm on the database monitoring
	 * @param connection of the database
	 * @return map containing searchKey and the statistical entry to it 
	 */
	public Map<String, DatabaseMonitoringStatistic> execute(Connection connection);

}
