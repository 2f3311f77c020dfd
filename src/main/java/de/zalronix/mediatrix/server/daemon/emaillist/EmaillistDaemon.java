/*
 * Command-line entry point that starts the email-list daemon. main parses the unit home, the unit
 * whitelist, an update interval with a default of 5, and a core thread count. It stops when no
 * unit is named, points the global configuration at the absolute unit home, and constructs the
 * daemon. The constructor schedules one EmaillistUpdateChecker per unit at a fixed delay in
 * minutes, all sharing one EmaillistJobFactory, and then sets up file logging and a remote logger.
 */
package de.zalronix.mediatrix.server.daemon.emaillist;

import de.zalronix.base.Global;
import de.zalronix.base.tools.logger.RemoteLogger;
import de.zalronix.mediatrix.data.Emaillist;
import de.zalronix.mediatrix.modules.tools.logger.Log;
import de.zalronix.mediatrix.server.daemon.AbstractDaemon;
import de.zalronix.mediatrix.server.daemon.helper.AbstractUpdateChecker;
import de.zalronix.mediatrix.server.daemon.helper.args.CoreThreadsArgument;
import de.zalronix.mediatrix.server.daemon.helper.args.UpdateCheckerIntervalArgument;
import de.zalronix.mediatrix.util.Utils;
import de.zalronix.mediatrix.util.cli.CLIParser;
import de.zalronix.mediatrix.util.cli.IArgument;
import de.zalronix.mediatrix.util.cli.impl.CLIArguments;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.concurrent.TimeUnit;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.ParseException;

/**
 * The Class EmaillistDaemon.
 * 
 */
public final class EmaillistDaemon extends AbstractDaemon {

    /**
     * Instantiates a new emaillist daemon.
     * 
     * @param unitNames
     *            the unit names
     * @param updateInterval
     *            the update interval
     * @param corePoolSize
     *            the core pool size
     * @throws IOException
     */
    private EmaillistDaemon(final Collection<String> unitNames, final int updateInterval, final int corePoolSize)
            throws IOException {
        // The function group "MEDIATRIX" and the pool size go to AbstractDaemon, which supplies
        // the executor used below.
        super("MEDIATRIX", corePoolSize);

        EmaillistJobFactory factory = new EmaillistJobFactory();
        for (String unit : unitNames) {
            AbstractUpdateChecker<Emaillist, EmaillistJob> updateChecker = new EmaillistUpdateChecker(this, unit,
                    factory);
            // Each checker starts at once and then runs updateInterval minutes after its previous
            // run ends.
            fixedThreadPool.scheduleWithFixedDelay(updateChecker, 0, updateInterval, TimeUnit.MINUTES);
        }

        // Logger and logsocket
        Utils.loadLogProperties();
        Log.init("emaillistendaemon");
        initRemoteLogger();
    }

    /**
     * The main method.
     * 
     * @param args
     *            the arguments
     * @throws IOException
     */
    public static void main(final String[] args) throws IOException {
        CommandLine cli = null;
        CoreThreadsArgument parallelThreadArg = new CoreThreadsArgument();
        UpdateCheckerIntervalArgument updateIntervallArg = new UpdateCheckerIntervalArgument(5l);
        try {
            cli = CLIParser.INSTANCE.parse(
                    args,
                    new IArgument[] { CLIArguments.UNIT_HOME, CLIArguments.UNIT_WHITELIST, updateIntervallArg,
                            parallelThreadArg });
            Collection<String> unitNames = parseUnitNames(cli);
            // This RuntimeException leaves main uncaught, since only ParseException is handled, so
            // no help page is printed.
            if (unitNames.isEmpty()) {
                throw new RuntimeException("No Unit definied!");
            }

            String unitHome = cli.getOptionValue(CLIArguments.UNIT_HOME.getShortOpt());
            // A relative unit home is resolved against the process's working directory before it
            // is handed to the configuration.
            unitHome = new File(unitHome).getAbsolutePath();
            Global.changePathToConfig(unitHome);
            // The instance is not kept in a variable; the constructor starts all the work by
            // scheduling the checkers.
            new EmaillistDaemon(unitNames, updateIntervallArg.apply(cli).intValue(),
                    parallelThreadArg.apply(cli).intValue());
        } catch (ParseException e) {
            // On a parse error, the help page lists the same four arguments and no daemon is
            // created.
            CLIParser.INSTANCE.printHelpPage(EmaillistDaemon.class, CLIArguments.argumentsToOptions(new IArgument[] {
                    CLIArguments.UNIT_HOME, CLIArguments.UNIT_WHITELIST, updateIntervallArg, parallelThreadArg }));
        }
    }

    /**
     * Inits the remote logger.
     * 
     * @throws IOException
     */
    private void initRemoteLogger() throws IOException {
        // 17123 is used unless the property port.outboundreset gives another value. A value that
        // does not parse is logged, and the default is kept.
        int logport = 17123;
        try {
            logport = Integer.parseInt(Global.getProperty("port.outboundreset", String.valueOf(logport)));
        } catch (Exception e) {
            Log.exception(e);
        }
        new RemoteLogger(logport, "emaillistendaemon");
    }

}
