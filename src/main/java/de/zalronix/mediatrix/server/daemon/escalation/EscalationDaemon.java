/*
 * Starts the escalation daemon from the command line. main reads the unit home, the unit
 * whitelist, the project-based flag, the check interval and the core thread count, points the
 * global configuration at the unit home, and then builds the daemon. The constructor sets up
 * logging. For each unit it then schedules an UpdateChecker on the daemon's shared pool, and each
 * checker schedules EscalationJobs for changed projects or subprojects.
 */
package de.zalronix.mediatrix.server.daemon.escalation;

import de.zalronix.base.Global;
import de.zalronix.base.tools.logger.RemoteLogger;
import de.zalronix.mediatrix.modules.tools.logger.Log;
import de.zalronix.mediatrix.server.daemon.AbstractDaemon;
import de.zalronix.mediatrix.server.daemon.IJobFactory;
import de.zalronix.mediatrix.server.daemon.helper.ProjectSubprojectWrapper;
import de.zalronix.mediatrix.server.daemon.helper.UpdateChecker;
import de.zalronix.mediatrix.server.daemon.helper.args.CoreThreadsArgument;
import de.zalronix.mediatrix.server.daemon.helper.args.UpdateCheckerIntervalArgument;
import de.zalronix.mediatrix.util.Utils;
import de.zalronix.mediatrix.util.cli.CLIParser;
import de.zalronix.mediatrix.util.cli.IArgument;
import de.zalronix.mediatrix.util.cli.impl.AbstractArgument;
import de.zalronix.mediatrix.util.cli.impl.CLIArguments;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.ParseException;

public final class EscalationDaemon extends AbstractDaemon {

	
	/**
	 * Remote logger port used when the port.escalationreset property is absent or cannot be
	 * parsed.
	 */
	private static final int remoteLoggerPort = 17122;
	
	private EscalationDaemon(Collection<String> units, int interval,boolean projectBased, int corePoolSize) throws IOException {
		super("MEDIATRIX", corePoolSize);
		// Logging is set up before any checker is scheduled, because the first check runs with no
		// delay.
		Utils.loadLogProperties();
		initRemoteLogger();
		Log.init("escalation");
		final IJobFactory<ProjectSubprojectWrapper, EscalationJob> jobFactory = new EscalationJobFactory();		
		for(final String unit : units){
			// The project-based flag makes checkers watch project change data; otherwise they
			// watch subproject change data.
			UpdateChecker<EscalationJob> escalationSchedulerJob = new UpdateChecker<EscalationJob>(EscalationDaemon.this, unit, jobFactory, projectBased ? UpdateChecker.Contex.PROJECT : UpdateChecker.Contex.SUBPROJECT);
			// The first check runs at once. Each later check starts the given number of minutes
			// after the previous one finished, so checks of one unit never overlap.
			fixedThreadPool.scheduleWithFixedDelay(escalationSchedulerJob, 0, interval, TimeUnit.MINUTES);
		}
	}

	private static class EscalationJobFactory implements IJobFactory<ProjectSubprojectWrapper, EscalationJob> {

		@Override
		public EscalationJob newJob(String unitName, ProjectSubprojectWrapper config) {
			return new EscalationJob(unitName, config);
		}
	
	}
	
	
	
	private void initRemoteLogger() throws IOException{
		int logport = remoteLoggerPort;
		try{
			// If parsing throws, for example on the value "abc", the assignment is skipped and
			// logport keeps 17122.
			logport = Integer.parseInt(Global.getProperty("port.escalationreset", String.valueOf(logport)));
		} catch (final Exception e) {
			Log.exception(e);
		}
		new RemoteLogger(logport, "escalation");
	}

	public static void main(String[] args) throws IOException {
		CommandLine cli = null;
		final ProjectBasedEscalationDaemonArgument projectBasedEscalationArg = new ProjectBasedEscalationDaemonArgument();
		final CoreThreadsArgument parallelThreadArg = new CoreThreadsArgument();
		final UpdateCheckerIntervalArgument updateIntervalArg = new UpdateCheckerIntervalArgument(5L);	
		try {
			// Bad arguments raise ParseException, which prints the help page below. The
			// RuntimeException for an empty unit list is not caught and ends main.
			cli = CLIParser.INSTANCE.parse(args, new IArgument[]{CLIArguments.UNIT_HOME, CLIArguments.UNIT_WHITELIST, projectBasedEscalationArg, updateIntervalArg, parallelThreadArg});				
			final Collection<String> unitNames = parseUnitNames(cli);
			if(unitNames.isEmpty()){
				throw new RuntimeException("No Unit definied!");
			}
			String unitHome = cli.getOptionValue(CLIArguments.UNIT_HOME.getShortOpt());
			// Made absolute so the configuration path does not depend on the working directory.
			unitHome = new File(unitHome).getAbsolutePath();
			Global.changePathToConfig(unitHome);
			// The interval is used as minutes; its argument object was created with 5L.
			new EscalationDaemon(unitNames, updateIntervalArg.apply(cli).intValue(), projectBasedEscalationArg.apply(cli), parallelThreadArg.apply(cli).intValue());
		
		} catch (ParseException e) {
			CLIParser.INSTANCE.printHelpPage(EscalationDaemon.class, CLIArguments.argumentsToOptions(new IArgument[]{CLIArguments.UNIT_HOME, CLIArguments.UNIT_WHITELIST, projectBasedEscalationArg, updateIntervalArg, parallelThreadArg}));
		}
	}
	
	
	/**
	 * Flag -P or --projectbased. Its presence selects project-based checking.
	 */
	private static final class ProjectBasedEscalationDaemonArgument extends AbstractArgument<Boolean>{

		public ProjectBasedEscalationDaemonArgument() {
			super('P', "projectbased");
		}

		@Override
		public Boolean apply(@Nullable CommandLine cli) {
			return CLIParser.INSTANCE.hasOptionValue(cli, this);		
		}

		public Option toOption() {
			// The false declares that the option takes no value.
			return new Option(String.valueOf(getShortOpt()), getLongOpt(), false, "Use this parameter to let the escalation daemon run the old pseudo-project-style.");
		}
		
	}
}
