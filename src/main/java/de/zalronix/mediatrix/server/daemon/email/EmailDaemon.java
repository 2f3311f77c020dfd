/*
 * Runs the email daemon process: main turns the command-line switches into the static flags,
 * points the config path at the unit home, sets up logging and then builds the daemon. The
 * constructor wires everything onto the executor from AbstractDaemon. It asks each unit's
 * extensions to register input channels, which call back into addInputChannel, and hands the
 * collected channels to an EmailDistributionDaemon. That daemon is wrapped in an EmailDaemonModel,
 * which a ProjectMonitorDaemon receives. A daily EmailSchedulingJob is then scheduled and one
 * error job is added per unit. One UnitModel is shared by all of these parts.
 */
package de.zalronix.mediatrix.server.daemon.email;

import de.zalronix.base.Global;
import de.zalronix.base.UnitDirectory;
import de.zalronix.base.dbpooling.DBConnectionPoolFactory;
import de.zalronix.mediatrix.api.interfaces.demon.input.IInputChannel;
import de.zalronix.mediatrix.api.interfaces.demon.input.IInputProcessor;
import de.zalronix.mediatrix.api.interfaces.extensions.IMediatrixExtension;
import de.zalronix.mediatrix.modules.businessrules.ExtensionDirectory;
import de.zalronix.mediatrix.modules.tools.logger.Log;
import de.zalronix.mediatrix.server.daemon.AbstractDaemon;
import de.zalronix.mediatrix.server.daemon.helper.args.CoreThreadsArgument;
import de.zalronix.mediatrix.server.daemon.helper.args.UpdateCheckerIntervalArgument;
import de.zalronix.mediatrix.util.Utils;
import de.zalronix.mediatrix.util.cli.CLIParser;
import de.zalronix.mediatrix.util.cli.IArgument;
import de.zalronix.mediatrix.util.cli.impl.AbstractArgument;
import de.zalronix.mediatrix.util.cli.impl.CLIArguments;

import java.io.File;
import java.sql.Connection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;

public class EmailDaemon extends AbstractDaemon implements IInputProcessor {

    /**
     * 86,400,000 ms, which fits in an int.
     */
    private static final int _24_HOURS_IN_MILISEC = 1000 * 60 * 60 * 24;

    /**
     * These names are passed to the constructors of the switch classes below.
     */
    private static final String PARAM_TRACE = "trace";

    private static final String PARAM_INFO = "info";

    private static final String PARAM_DEBUG = "debug";

    private static final String PARAM_NOALARM = "noalarm";

    private static final String PARAM_NODUPES = "nodupes";

    private static final String PARAM_FILTER = "filter";

    /**
     * Set from the command line in main() before the daemon is constructed.
     */
    public static boolean TRACE_METHODS = false;

    /**
     * Public and static, so main can set them and other classes can read them without a reference
     * to the daemon.
     */
    public static boolean DEBUG = false;

    /**
     * ALARM and DUPES default to true and are cleared by the noalarm and nodupes switches.
     */
    public static boolean ALARM = true;

    public static boolean DUPES = true;

    public static boolean FILTER = false;

    /**
     * Filled only through addInputChannel, which the extensions call during registerChannels, and
     * then passed to the EmailDistributionDaemon.
     */
    protected Vector<IInputChannel> inputChannels = new Vector<IInputChannel>();

    public EmailDaemon(Iterable<String> pUnits, int pDefaultInterval,
        int pMaxParallelThreads) {
        // The daemon name and thread count go to AbstractDaemon, which supplies the executor used
        // by every part created below.
        super("MEDIATRIX_CHANNEL_EMAIL", pMaxParallelThreads);

        // This one instance is shared by the distribution daemon, the daemon model, the project
        // monitor, the scheduling job and the error jobs.
        UnitModel unitModel = new UnitModel(getExecutorService());

        // Must run before the distribution daemon is created, so that inputChannels is already
        // filled when it is passed on.
        registerChannels(pUnits);

        EmailDistributionDaemon emailDistributiondaemon = new EmailDistributionDaemon(inputChannels, pMaxParallelThreads, pUnits, unitModel);
        IDaemonModel emailDaemonModel = new EmailDaemonModel(getExecutorService(),pDefaultInterval, emailDistributiondaemon,unitModel);

        // Uses the same daemon name as this daemon; the instance is not kept in a field.
        new ProjectMonitorDaemon("MEDIATRIX_CHANNEL_EMAIL", pMaxParallelThreads, pDefaultInterval, pUnits, emailDaemonModel,unitModel);

        // daily scheduling job, first run at the configured start time
        getExecutorService().scheduleWithFixedDelay(new EmailSchedulingJob(pUnits,unitModel), getStartDelay(), _24_HOURS_IN_MILISEC, TimeUnit.MILLISECONDS);
        // Runs after the daily job is scheduled and adds one error job for each unit name, in
        // iteration order.
        initErrorJobs(pUnits,unitModel);
    }


    /**
     * Milliseconds until the next occurrence of emaildaemon.logentry.starttime ("HH:mm", default
     * "00:00"). Example: at 14:30 with 02:00 configured, today's 02:00 has passed, so one day is
     * added, giving about 11.5 h. An unparsable value gives 0, which means the job runs
     * immediately.
     */
    private long getStartDelay() {
        SimpleDateFormat df = new SimpleDateFormat("HH:mm");
        Calendar calendar = new GregorianCalendar();

        long res = 0;
        Date result;
        try {
            // The parsed Date lies on the epoch day, so only its hour and minute are used.
            result = df.parse(Global.getProperty("emaildaemon.logentry.starttime","00:00"));
            calendar.setTimeInMillis(System.currentTimeMillis());

            calendar.set(Calendar.HOUR_OF_DAY,result.getHours());
            calendar.set(Calendar.MINUTE,result.getMinutes());
            // Seconds are zeroed, but milliseconds keep the current value.
            calendar.set(Calendar.SECOND,0);

            res =  calendar.getTimeInMillis() - System.currentTimeMillis();
            // A result of exactly zero is kept, so the job starts now. Example: at 01:00 with
            // 02:00 configured the result is one hour and no day is added.
            if(res < 0 ) {
                // Adding to DAY_OF_WEEK moves the calendar forward one day, with month and year
                // rolling over as needed.
                calendar.add(Calendar.DAY_OF_WEEK,1);
                res =  calendar.getTimeInMillis() - System.currentTimeMillis();
            }

        } catch(ParseException e ) {
            // res is still 0 here, so a bad setting starts the job at once instead of stopping the
            // daemon.
            Log.exception(e);
        }

        return res;
    }

    private void registerChannels(Iterable<String> pUnits) {

        // The unit name is switched before a connection is taken for that unit. A failure in one
        // unit is logged and the next unit still runs, and the connection is always released.
        for (String unit :pUnits) {
            UnitDirectory.getInstance().getUnitInfo().setUnitName(unit);
            Connection con = DBConnectionPoolFactory.getPool().getCon();

            try {
                Set<IMediatrixExtension> extensions = ExtensionDirectory.INSTANCE.getAndRegisterExtensionRulesByUnit(unit, false);
                for (IMediatrixExtension me : extensions) {
                    // Extensions may call addInputChannel on this daemon while they use the
                    // connection for this unit.
                    me.registerChannels(con, this);
                }
            } catch (Exception e) {
                Log.exception(e);
            } finally {
                DBConnectionPoolFactory.getPool().releaseCon(con);
            }
        }
    }

    private void initErrorJobs(Iterable<String> pUnits, UnitModel unitModel) {
        for (String unit :pUnits) {
            unitModel.addErrorJob(unit);
        }
    }

    /**
     * This is the main method forming the entrance into the email daemon-
     *
     * @param args
     */
    public static void main(String[] args) {

        CommandLine cli = null;

        final CoreThreadsArgument parallelThreadArg = new CoreThreadsArgument();
        // The 1L is passed to the interval argument's constructor.
        final UpdateCheckerIntervalArgument updateIntervallArg = new UpdateCheckerIntervalArgument(
            1L);
        final TraceArgument traceArgument = new TraceArgument();
        final DebugArgument debugArg = new DebugArgument();
        final FilterArgument filterArg = new FilterArgument();
        final NoAlarmArgument noAlarmArg = new NoAlarmArgument();
        final NoDupesArgument noDupesArg = new NoDupesArgument();

        try {
            // The same argument list is repeated for the help page below, so both lists must be
            // changed together.
            cli = CLIParser.INSTANCE.parse(args, new IArgument[] {
                CLIArguments.UNIT_HOME, CLIArguments.UNIT_WHITELIST, updateIntervallArg, parallelThreadArg,
                traceArgument, debugArg, filterArg, noAlarmArg,
                noDupesArg });

            // All flags are set before the constructor runs, so every job it starts sees the final
            // values.
            TRACE_METHODS = traceArgument.apply(cli);
            DEBUG = debugArg.apply(cli);
            FILTER = filterArg.apply(cli);
            // The switch is negative, so giving noalarm turns ALARM off and leaving it out keeps
            // it true; DUPES works the same way.
            ALARM = !noAlarmArg.apply(cli);
            DUPES = !noDupesArg.apply(cli);

            Collection<String> unitNames = AbstractDaemon.parseUnitNames(cli);
            if (unitNames.isEmpty()) {
                // This is not a ParseException, so it is not caught below and leaves main
                // uncaught.
                throw new RuntimeException("No Unit definied!");
            }

            String unitHome = cli.getOptionValue(CLIArguments.UNIT_HOME.getShortOpt());

            // Made absolute before it becomes the config path.
            unitHome = new File(unitHome).getAbsolutePath();

            // Must come before the log properties load and before the daemon is built, because
            // getStartDelay reads its start time through Global.getProperty.
            Global.changePathToConfig(unitHome);

            Utils.loadLogProperties();
            // Logging is set up before the daemon exists, so failures logged from the constructor
            // are written under this name.
            Log.init("emaildaemon");
            Log.setTrace(TRACE_METHODS);
            Log.setDebug(DEBUG);
            // Set before any session exists. EMailFetcherJob builds its sessions from the system
            // properties, so they pick this up.
            System.setProperty("mail.mime.ignoreunknownencoding", "true");
            if (TRACE_METHODS) {
                Log.message("TRACE_METHODS aktiviert");
            }

            // Both arguments return boxed numbers that are turned into ints here; the constructor
            // starts all jobs, and main returns afterwards.
            new EmailDaemon(unitNames,updateIntervallArg.apply(cli).intValue(), parallelThreadArg.apply(cli).intValue());

        } catch (org.apache.commons.cli.ParseException e) {

            // On a bad command line only the help page is printed, and no daemon is created.
            CLIParser.INSTANCE.printHelpPage(
                EmailDaemon.class,
                CLIArguments.argumentsToOptions(new IArgument[] {
                    CLIArguments.UNIT_HOME, CLIArguments.UNIT_WHITELIST, updateIntervallArg, parallelThreadArg,
                    traceArgument, debugArg, filterArg, noAlarmArg,
                    noDupesArg }));

        }

    }

    /**
     * Presence-only switch, as are the four classes below. toOption declares no value, and apply
     * returns true when the option is given.
     */
    private static final class TraceArgument extends AbstractArgument<Boolean> {

        public TraceArgument() {
            super(PARAM_TRACE);
        }

        @Override
        public Boolean apply(@Nullable CommandLine cli) {
            // True when the option is present on the command line.
            return CLIParser.INSTANCE.hasOptionValue(cli, this);
        }

        public Option toOption() {
            // false means the option takes no value, so its presence alone is the setting.
            return new Option(String.valueOf(getShortOpt()),
                getLongOpt(), false, "Trace");
        }

    }

    private static final class DebugArgument extends AbstractArgument<Boolean> {

        public DebugArgument() {
            super(PARAM_DEBUG);
        }

        @Override
        public Boolean apply(@Nullable CommandLine cli) {
            // Same presence check as the trace switch.
            return CLIParser.INSTANCE.hasOptionValue(cli, this);
        }

        public Option toOption() {
            return new Option(String.valueOf(getShortOpt()),
                getLongOpt(), false, "Debug");
        }
    }

    private static final class FilterArgument extends
    AbstractArgument<Boolean> {

        public FilterArgument() {
            super(PARAM_FILTER);
        }

        @Override
        public Boolean apply(@Nullable CommandLine cli) {
            // Only sets FILTER; nothing in this class reads that flag.
            return CLIParser.INSTANCE.hasOptionValue(cli, this);
        }

        public Option toOption() {
            return new Option(String.valueOf(getShortOpt()),
                getLongOpt(), false, "Filter");
        }
    }

    private static final class NoAlarmArgument extends
    AbstractArgument<Boolean> {

        public NoAlarmArgument() {
            super(PARAM_NOALARM);
        }

        @Override
        public Boolean apply(@Nullable CommandLine cli) {
            // Presence here is inverted by main into ALARM.
            return CLIParser.INSTANCE.hasOptionValue(cli, this);
        }

        public Option toOption() {
            return new Option(String.valueOf(getShortOpt()),
                getLongOpt(), false, "NoAlaram");
        }
    }

    private static final class NoDupesArgument extends
    AbstractArgument<Boolean> {

        public NoDupesArgument() {
            super(PARAM_NODUPES);
        }

        @Override
        public Boolean apply(@Nullable CommandLine cli) {
            // Presence here is inverted by main into DUPES.
            return CLIParser.INSTANCE.hasOptionValue(cli, this);
        }

        public Option toOption() {
            return new Option(String.valueOf(getShortOpt()),
                getLongOpt(), false, "NoDupes");
        }
    }

    /**
     * A channel equal to one already registered is ignored.
     */
    public void addInputChannel(IInputChannel ic) {
        // contains compares with equals, so a second channel that is equal to one already held is
        // dropped, and insertion order is kept.
        if (!inputChannels.contains(ic)) {
            inputChannels.add(ic);
        }
    }
}
