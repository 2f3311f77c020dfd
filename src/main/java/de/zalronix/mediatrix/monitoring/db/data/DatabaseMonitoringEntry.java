package de.zalronix.mediatrix.monitoring.db.data;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DatabaseMonitoringEntry implements Serializable {
	/**
	 * Shared by all instances; the pattern keeps only year and month, so all days of one month
	 * format the same.
	 */
	private static SimpleDateFormat dateFormaterDateFormat = new SimpleDateFormat("yyyy.MM");
	private static final long serialVersionUID = -4688176232570487843L;
	private static final String DELIMITER = "_";

	private WORKING_MODE workingMode = WORKING_MODE.MAILINBOX;
	/**
	 * Timing starts at construction, so summarize() measures from when the entry was created.
	 */
	private long beginTime = System.currentTimeMillis();
	private long duration = 0L;
	
	private String functionParameters = "";
	// query parameters are written exactly in the order of their occurence
	private String queryParameters = "";
	
	public int getWorkingMode() {
		return workingMode.getValue();
	}	

	public DatabaseMonitoringEntry setWorkingMode(WORKING_MODE workingMode) {
		this.workingMode = workingMode;
		return this;
	}	

	public DatabaseMonitoringEntry summarize() {
		// Each call overwrites the duration with the time since construction, so a later call
		// gives a larger value.
		this.duration = System.currentTimeMillis() - this.beginTime;
		return this;
	}

	public long getDuration() {
		return duration;
	}

	public int getFunctionParameters() {
		// Returns only the hash, so equal parameter strings always give equal values.
		return functionParameters.hashCode();
	}

	public String getQueryParameters() {
		return queryParameters;
	}

	/**
	 * combine hashcode of FunctionParameters and beginTime
	 */
	public Long getKey() {
		// The int hash is widened and added to the time, so keys can collide: hash 5 at time 100
		// equals hash 6 at time 99.
		return getFunctionParameters() + beginTime;
	}

	/**
	 * IMPORTANT : resets all given function parameters
	 * save input parameters in function parameters
	 */
	public DatabaseMonitoringEntry setFunctionParameters(Object... parameters) {
		functionParameters = getParameters(parameters);
		return this;
	}

	/**
	 * IMPORTANT : resets all given query parameters
	 * save input parameters in query parameters
	 */
	public DatabaseMonitoringEntry setQueryParameters(Object... parameters) {
		queryParameters = getParameters(parameters);
		return this;
	}

	/**
	 * save input parameters in query parameters
	 */
	public DatabaseMonitoringEntry addQueryParameter(Object parameter) {
		queryParameters += getParameters(parameter);
		return this;
	}

	/**
	 * save input parameters in query parameters in a special date Format
	 */
	public DatabaseMonitoringEntry addQueryDateParameter(long parameter) {
		String formattedDate;
		synchronized (dateFormaterDateFormat) {
			formattedDate = dateFormaterDateFormat.format(new Date(parameter));
		}
		queryParameters += getParameters(formattedDate);
		return this;
	}

	/**
	 * save input parameters in function parameters
	 */
	public DatabaseMonitoringEntry addFunctionParameter(Object parameter) {
		functionParameters += getParameters(parameter);
		return this;
	}

	/**
	 * change input parameters to String
	 */
	private String getParameters(Object... parameters) {
		String result = "";
		for (Object parameter : parameters) {
			// Each parameter gets a leading "_", so ("a", 1) gives "_a_1". A null parameter throws
			// NullPointerException, and no parameters give "".
			result += DELIMITER + parameter.toString();
		}
		return result;
	}
	
	public long getBeginTime() {
		return beginTime;
	}

	public String getSearchKey() {
		// The mode number is appended with no delimiter: "_a_1" in MAILINBOX mode gives "_a_10".
		return getQueryParameters() + getWorkingMode();
	}
}
