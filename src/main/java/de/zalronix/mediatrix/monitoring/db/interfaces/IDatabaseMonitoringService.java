package de.zalronix.mediatrix.monitoring.db.interfaces;

/**
 * T is the type of the fields that identify an entry. V is returned by both inserts and by the
 * statistic lookup.
 */
public interface IDatabaseMonitoringService<T , V> {
	
	/**
	 * Insert Data
	 * @param id the function/messageinbox or whatever is used as id
	 * @param fields fields to identfy this entry 
	 * @param values additional values for this entry
	 */
	public V insertData(String id, T fields, String values);
	
	/**
	 * Insert Data
	 * @param id the function/messageinbox or whatever is used as id
	 * @param fields fields to identfy this entry 
	 */
	public V insertData(String id, T fields);
	
	/**
	* Getting the Statistic Entry by ID and parameter
	*/
	public V getStatistic(String id, String searchKey);


}
