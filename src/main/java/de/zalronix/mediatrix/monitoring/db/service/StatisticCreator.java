/*
 * Keeps an in-memory map of learned statistics by search key, refreshed on a background daemon
 * thread. Each round opens one pooled connection and merges every engine's results into the map.
 * Readers call getStatistic from other threads, which is why the map is synchronized.
 */
package de.zalronix.mediatrix.monitoring.db.service;

import de.zalronix.base.dbpooling.DBConnectionPoolFactory;
import de.zalronix.mediatrix.monitoring.db.data.DatabaseMonitoringStatistic;
import de.zalronix.mediatrix.monitoring.db.interfaces.IDatabaseMonitoringStatisticEngine;
import de.zalronix.mediatrix.monitoring.db.service.engine.statistic.DefaultStatisticEngine;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StatisticCreator extends Thread {

	private final long STATISTIC_CREATION_TIME;

	private Map<String, DatabaseMonitoringStatistic> statistics;

	private List<IDatabaseMonitoringStatisticEngine> statisticEngines;

	public StatisticCreator() {
		// The period is in days, converted to milliseconds: the default "1" gives 86,400,000 ms.
		this.STATISTIC_CREATION_TIME = new Integer(System.getProperty("dbmonitoring.statistic.periodtime", "1")).intValue() * 24 * 60 * 60 * 1000L;
		
		this.statistics = Collections.synchronizedMap(new HashMap<String, DatabaseMonitoringStatistic>());
		this.statisticEngines = new ArrayList<IDatabaseMonitoringStatisticEngine>();
		
		// Statistic Engine Add
		this.statisticEngines.add(new DefaultStatisticEngine());
		
		this.setDaemon(true);
		this.start();
	}

	/**
	 * Returns null until a round has produced this key.
	 */
	public DatabaseMonitoringStatistic getStatistic(String searchkey) {
		DatabaseMonitoringStatistic statistic = this.statistics.get(searchkey);
		// Callers receive the result of copy() rather than the cached instance.
		return statistic != null ? statistic.copy() : null;
	}

	@Override
	public void run() {
		while (true) {
			boolean successfully = true;
			Connection con = null;
			try {
				con = DBConnectionPoolFactory.getPool().getCon();
				for (IDatabaseMonitoringStatisticEngine engine : this.statisticEngines) {
					// putAll only adds or overwrites keys, so a key that no longer appears in a
					// later round keeps its old value.
					this.statistics.putAll(engine.execute(con));
				}
			} catch (Exception e) {
				successfully = false;
				e.printStackTrace();
			} catch (Error er) {
				successfully = false;
				er.printStackTrace();
			} finally {
				DBConnectionPoolFactory.getPool().releaseCon(con);
			}
			
			// After a failed round the sleep is skipped, so the next round starts at once.
			if (successfully) {
				try {
					System.out.println("statistic learned:");
					for (String key : this.statistics.keySet()) {
						System.out.println("statistic entry: " + this.statistics.get(key));
					}
					Thread.sleep(STATISTIC_CREATION_TIME);
				} catch (Exception e) {
				}
			}
		}
	}

}
