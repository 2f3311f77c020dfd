/*
 * Starts the database monitoring server by reading the unit home directory from the command line,
 * pointing the global configuration path at it, then building the Spring context from
 * database-monitoring-server.xml.
 */
package de.zalronix.mediatrix.monitoring.db.daemon;

import de.zalronix.base.Global;
import de.zalronix.mediatrix.util.cli.CLIParser;
import de.zalronix.mediatrix.util.cli.IArgument;
import de.zalronix.mediatrix.util.cli.impl.CLIArguments;

import java.io.File;

import org.apache.commons.cli.CommandLine;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class DatabaseMonitoringDaemon {
	
	public static void main(String[] args) {
		try {
			CommandLine cli = CLIParser.INSTANCE.parse(args, new IArgument[] { CLIArguments.UNIT_HOME });
			String unitHome = cli.getOptionValue(CLIArguments.UNIT_HOME.getShortOpt());
			// Made absolute so configuration lookups don't depend on the process working
			// directory.
			unitHome = new File(unitHome).getAbsolutePath();
			Global.changePathToConfig(unitHome);
			new ClassPathXmlApplicationContext("database-monitoring-server.xml");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
