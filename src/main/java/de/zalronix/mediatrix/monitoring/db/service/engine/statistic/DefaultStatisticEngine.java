/*
 * Learns the average query duration per parameter string and query type over a sliding time
 * window, returning statistics keyed by that pair. An SQL failure is rethrown as
 * IllegalStateException, which StatisticCreator counts as a failed round.
 */
package de.zalronix.mediatrix.monitoring.db.service.engine.statistic;

import de.zalronix.mediatrix.monitoring.db.data.DatabaseMonitoringStatistic;
import de.zalronix.mediatrix.monitoring.db.interfaces.IDatabaseMonitoringStatisticEngine;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.dbutils.DbUtils;

public class DefaultStatisticEngine implements IDatabaseMonitoringStatisticEngine {

	private final long BEGIN_TIME;
	
	public DefaultStatisticEngine() {
		// Window in days, converted to milliseconds: the default "7" gives 604,800,000 ms.
		this.BEGIN_TIME = new Integer(System.getProperty("dbmonitoring.statistic.defaultengine.begintime", "7")).intValue() * 24 * 60 * 60 * 1000L;
	}

	@Override
	public Map<String, DatabaseMonitoringStatistic> execute(Connection con) {
		Map<String, DatabaseMonitoringStatistic> statistics = new HashMap<String, DatabaseMonitoringStatistic>();
		
		try {
			PreparedStatement st = null;
			ResultSet rs = null;
			try {
				st = con.prepareStatement("SELECT qparam, qtype, AVG(qduration) as avgvalue FROM dbmonitoring where begintime > ? group by qparam, qtype");
				// The cutoff is in milliseconds since the epoch, so it only filters correctly if
				// the stored begintime uses the same unit.
				long l = System.currentTimeMillis() - this.BEGIN_TIME;
				st.setLong(1, l);
				rs = st.executeQuery();
				while (rs.next()) {
					DatabaseMonitoringStatistic statistic = new DatabaseMonitoringStatistic();
					// The key is the parameter string followed directly by the type number, so
					// "abc" with type 3 becomes "abc3".
					statistic.setSearchKey(rs.getString("qparam") + rs.getInt("qtype"));
					// AVG may be fractional, and it is rounded to the nearest whole duration.
					statistic.setDuration(Math.round(rs.getFloat("avgvalue")));
					statistics.put(statistic.getSearchKey(), statistic);
				}
			} finally {
				DbUtils.closeQuietly(rs);
				DbUtils.closeQuietly(st);
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new IllegalStateException("Statistic query failed", e);
		} catch (Error er) {
			// An Error is only printed, and whatever rows were collected up to then are returned.
			er.printStackTrace();
		}

		return statistics;
	}

	public String getName() {
		return "DefaultStaticEngine";
	}
	
}
