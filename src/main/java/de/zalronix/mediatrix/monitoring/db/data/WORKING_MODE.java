/*
 * Each mode carries a fixed int that getValue returns.
 */
package de.zalronix.mediatrix.monitoring.db.data;

public enum WORKING_MODE {
	MAILINBOX(0),
	OPERATOR(1);

	private int value = 0;

	WORKING_MODE(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
