/*
 * Command-line entry point that sets MySQL driver and port defaults, validates arguments with
 * checkParam, then opens source and target connections and passes both to copyTagmatches.
 */
package de.zalronix.mediatrix.tools.reporting;

import java.sql.Connection;

public class TestReporting extends ReportingDB {

	public static void main(String[] args) {

		try {
			ReportingDB rd = new ReportingDB();
			
			// default driver changing
			driver = DRIVER.mysql;
			port = "3306";
			
			if (!rd.checkParam(args))
				return;
			
			Connection sc = rd.getSourceConnection();
			Connection tc = rd.getTargetConnection();
			rd.copyTagmatches(sc, tc);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
