/*
 * Holds one statistic result: a search key, a duration and a status, starting as an empty key,
 * zero duration and OK. Each setter returns the same instance so calls can be chained.
 */
package de.zalronix.mediatrix.monitoring.db.data;

import java.io.Serializable;

public class DatabaseMonitoringStatistic implements Serializable {

	private static final long serialVersionUID = -504514128496197113L;
	
	private long duration = 0; 
	private String searchKey = "";
	private DatabaseMonitoringStatus dbStatus = DatabaseMonitoringStatus.OK;

	public String getSearchKey() {
		return searchKey;
	}
	public DatabaseMonitoringStatistic setSearchKey(String searchKey) {
		this.searchKey = searchKey;
		return this;
	}
	public DatabaseMonitoringStatistic setDuration(long duration) {
		this.duration = duration;
		return this;
	}
	public long getDuration() {
		return duration;
	}
	public DatabaseMonitoringStatus getDbStatus() {
		return dbStatus;
	}
	public DatabaseMonitoringStatistic setDbStatus(DatabaseMonitoringStatus dbStatus) {
		this.dbStatus = dbStatus;
		return this;
	}

	/**
	 * Builds a new instance field by field; later setter calls on either object leave the other
	 * unchanged.
	 */
	public DatabaseMonitoringStatistic copy() {
		DatabaseMonitoringStatistic copy = new DatabaseMonitoringStatistic();
		copy.setSearchKey(this.getSearchKey());
		copy.setDuration(this.getDuration());
		copy.setDbStatus(this.getDbStatus());
		return copy;
	}	

	@Override
	public String toString() {
		// The status is not included in this text.
		return "statistic search key: " + getSearchKey() + " duration: " + getDuration();  
	}
}
