/*
 * Starts the archive daemon. main sets up logging and reads the unit home, unit whitelist and
 * core-thread count from the command line. It points the global config at the absolute unit home
 * and then builds the daemon. The constructor passes the license check for the archive function
 * group and hands an ArchiveDaemonModel, which schedules ArchiveJob runs on the inherited
 * executor, to a ProjectMonitorDaemon; both share one UnitModel that holds the scheduled futures
 * per project.
 */
package de.zalronix.mediatrix.server.daemon.archive;

import de.zalronix.base.Global;
import de.zalronix.mediatrix.modules.tools.logger.Log;
import de.zalronix.mediatrix.server.daemon.AbstractDaemon;
import de.zalronix.mediatrix.server.daemon.email.IDaemonModel;
import de.zalronix.mediatrix.server.daemon.email.ProjectMonitorDaemon;
import de.zalronix.mediatrix.server.daemon.email.UnitModel;
import de.zalronix.mediatrix.server.daemon.helper.args.CoreThreadsArgument;
import de.zalronix.mediatrix.util.Utils;
import de.zalronix.mediatrix.util.cli.CLIParser;
import de.zalronix.mediatrix.util.cli.IArgument;
import de.zalronix.mediatrix.util.cli.impl.CLIArguments;

import java.io.File;
import java.util.Collection;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.ParseException;

/**
 * 
 * ArchiveDaemon main class with main method
 */
public class ArchiveDaemon extends AbstractDaemon {

    private static boolean initLogFile() {
        Utils.loadLogProperties();

        Log.init("archivedaemon");

        return true;
    }

    public ArchiveDaemon(int corePoolSize, Collection<String> unitNames) {
        super("MEDIATRIX_ARCHIVE", corePoolSize);

        // The same UnitModel goes to the model and to the monitor, so futures the model registers
        // are the ones later cancelled for a project.
        UnitModel unitModel = new UnitModel();
        IDaemonModel model = new ArchiveDaemonModel(getExecutorService(), unitModel);
        new ProjectMonitorDaemon("MEDIATRIX_ARCHIVE", 1, 5, unitNames, model, unitModel);
    }

    public static void main(String[] args) {
    	
        // Logging is initialized first so that a parse failure caught below can already be logged.
        initLogFile();
        
        CoreThreadsArgument parallelThreadArg = new CoreThreadsArgument();
        try {
            CommandLine cli = CLIParser.INSTANCE.parse(args,
                    new IArgument[]{CLIArguments.UNIT_HOME, CLIArguments.UNIT_WHITELIST, parallelThreadArg});

            Collection<String> unitNames = parseUnitNames(cli);
            // An empty unit home with no whitelist leaves nothing to archive, so startup aborts
            // with a RuntimeException.
            if (unitNames.isEmpty()) {
                throw new RuntimeException("No Unit definied!");
            }
            String unitHome = cli.getOptionValue(CLIArguments.UNIT_HOME.getShortOpt());
            // Resolved against the JVM working directory before being passed to the global config.
            unitHome = new File(unitHome).getAbsolutePath();
            Global.changePathToConfig(unitHome);

            new ArchiveDaemon(parallelThreadArg.apply(cli).intValue(), unitNames);
        } catch (ParseException e) {
            Log.exception(e);
        }
    }
}
