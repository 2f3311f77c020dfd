/*
 * Starts a report scheduler that runs a ReportUpdateChecker for each given unit, repeatedly, on
 * the thread pool inherited from AbstractDaemon. main parses the command line, switches the global
 * configuration path to the absolute unit home and then constructs the daemon. The ReportFactory
 * handed to each checker turns a unit name and a ScheduledReport into a ReportJob.
 */
package de.zalronix.mediatrix.server.daemon.report;

import de.zalronix.base.Global;
import de.zalronix.mediatrix.data.ScheduledReport;
import de.zalronix.mediatrix.server.daemon.AbstractDaemon;
import de.zalronix.mediatrix.server.daemon.IJobFactory;
import de.zalronix.mediatrix.server.daemon.helper.args.CoreThreadsArgument;
import de.zalronix.mediatrix.server.daemon.helper.args.UpdateCheckerIntervalArgument;
import de.zalronix.mediatrix.util.cli.CLIParser;
import de.zalronix.mediatrix.util.cli.IArgument;
import de.zalronix.mediatrix.util.cli.impl.CLIArguments;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.concurrent.TimeUnit;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.ParseException;

public class ReportDaemon extends AbstractDaemon {

  private ReportDaemon(Collection<String> unitNames, int updateIntervalArg, int corePoolSize) {
    super("MEDIATRIX", corePoolSize);
    for (String unitName : unitNames) {
      ReportUpdateChecker updateChecker = new ReportUpdateChecker(unitName, this, new ReportFactory());
      // Each checker starts immediately and then waits the configured number of minutes after each
      // run ends, so runs of one checker never overlap.
      fixedThreadPool.scheduleWithFixedDelay(updateChecker, 0, updateIntervalArg, TimeUnit.MINUTES);
    }
  }

  private static class ReportFactory implements IJobFactory<ScheduledReport, ReportJob> {

    @Override
    public ReportJob newJob(String unitName, ScheduledReport conf) {
      return new ReportJob(conf, unitName);
    }
  }

  public static void main(String[] args) throws IOException {
    CoreThreadsArgument parallelThreadArg = new CoreThreadsArgument();
    UpdateCheckerIntervalArgument updateIntervalArg = new UpdateCheckerIntervalArgument(1L);
    CommandLine cli = null;
    try {
      cli = CLIParser.INSTANCE.parse(args, new IArgument[] { CLIArguments.UNIT_HOME, CLIArguments.UNIT_WHITELIST,
          parallelThreadArg, updateIntervalArg });
      Collection<String> unitNames = parseUnitNames(cli);
      // An empty unit list aborts with a RuntimeException before the configuration path is
      // changed.
      if (unitNames.isEmpty()) {
        throw new RuntimeException("No Unit definied!");
      }
      String unitHome = cli.getOptionValue(CLIArguments.UNIT_HOME.getShortOpt());
      unitHome = new File(unitHome).getAbsolutePath();
      // The configuration path is set before the constructor schedules any checker.
      Global.changePathToConfig(unitHome);
      new ReportDaemon(unitNames, updateIntervalArg.apply(cli).intValue(), parallelThreadArg.apply(cli).intValue());
    } catch (ParseException e) {
      // Invalid arguments print the help page for the same four arguments, and nothing is
      // scheduled.
      CLIParser.INSTANCE.printHelpPage(ReportDaemon.class,
          CLIArguments.argumentsToOptions(new IArgument[] { CLIArguments.UNIT_HOME, CLIArguments.UNIT_WHITELIST,
              parallelThreadArg, updateIntervalArg }));
    }
  }
}
