/*
 * Finds the Migrationable classes in the migration package, creates one instance of each and runs
 * them all in one pass from the command line. main reads the config option, points the global
 * config path at it and sets up logging before discovery. preMigration adds each migration's own
 * options, with long names prefixed by the class name, then reparses all arguments for every
 * instance. migrate runs the instances, and the stop-on-error flag decides whether a failure ends
 * the run or is only logged.
 */
package de.zalronix.mediatrix.migration;

import de.zalronix.base.Global;
import de.zalronix.mediatrix.migration.impl.Migrationable;
import de.zalronix.mediatrix.modules.businessrules.SimpleClassFinder;
import de.zalronix.mediatrix.modules.tools.logger.Log;
import de.zalronix.mediatrix.modules.tools.repositoryclassloader.UnitClassLoader;
import de.zalronix.mediatrix.util.Utils;
import de.zalronix.mediatrix.util.cli.CLIParser;
import de.zalronix.mediatrix.util.cli.IArgument;
import de.zalronix.mediatrix.util.cli.impl.AbstractArgument;
import de.zalronix.mediatrix.util.cli.impl.CLIArguments;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.core.type.filter.AssignableTypeFilter;
import org.springframework.core.type.filter.TypeFilter;

/**
 * Diese Klasse dient zum Starten von Migrationsklassen. 
 *  
 */
public final class MigrationStarter {

    /**
     * Einstiegspunkt für Migrationsklassen
     * 
     * @param args
     *            Startparameter
     * @throws Throwable 
     */
    @SuppressWarnings("PMD.DoNotCallSystemExit")
    public static void main(String[] args) throws Throwable {

        CommandLine cli = null;
        IArgument<Boolean> stopOnErrorArg = new StopOnErrorArgument();
        try {            
            cli = CLIParser.INSTANCE.parse(
                    args,
                    new IArgument[] { CLIArguments.CONFIG, CLIArguments.LOGONLY,
                            stopOnErrorArg });
            
            // The config option is required here: a missing value becomes a ParseException, so the
            // same help text is printed as for a malformed command line.
            String optionValue = cli.getOptionValue(CLIArguments.CONFIG.toOption().getOpt());
            if (optionValue == null) {
                throw new ParseException("Missing option: " + CLIArguments.CONFIG.getLongOpt());
            }
            // A path to the properties file itself is reduced to its directory, e.g.
            // /opt/mx/mediatrix.properties becomes /opt/mx; any other value is used as the config
            // directory as given.
            Global.changePathToConfig(optionValue.endsWith("mediatrix.properties") ? new File(optionValue).getParent() : optionValue);
            // The config path is set before the log properties are loaded and Log is initialised,
            // and both come before discovery, because finding and running migrations logs through
            // Log.
            Utils.loadLogProperties();
            Log.init("MigrationStarter");
            Set<Migrationable> migrationables = findMigrationClasses();
            // A fresh Options set with the same three arguments is built; preMigration adds the
            // migration options to it and parses args a second time.
            preMigration(CLIArguments.argumentsToOptions(new IArgument[] { CLIArguments.CONFIG, CLIArguments.LOGONLY,
                    stopOnErrorArg }), args, migrationables);
            migrate(migrationables, stopOnErrorArg.apply(cli));
            Log.loginfo("Migration executed successfully!");

        } catch (ParseException e) {
            // Only a ParseException prints help, including one thrown while a migration parses its
            // own option in preMigration; any other Throwable leaves main, so System.exit(0) is
            // not reached.
            CLIParser.printHelp(
                    MigrationStarter.class,
                    CLIArguments.argumentsToOptions(new IArgument[] {
                            CLIArguments.CONFIG, CLIArguments.LOGONLY,
                            stopOnErrorArg }));
        }
        System.exit(0);
    }
    
    /**
     * Flag option -S / --stoponerror that takes no value; apply returns what CLIParser reports for
     * it on the given command line.
     */
    private static final class StopOnErrorArgument  extends AbstractArgument<Boolean> { 
        
        public StopOnErrorArgument() {
            super('S', "stoponerror");
        }

        @Override
        public Option toOption() {
            return new Option(String.valueOf(getShortOpt()), getLongOpt(), false,
                    "Stop on error, If an Error occured and this parameter is set the program will stop");
        }

        @Override
        public Boolean apply(@Nullable CommandLine input) {
            return CLIParser.INSTANCE.hasOptionValue(input, this);
        }
        
    }

    /**
     * Runs the migrations in HashSet order, so no order between them is guaranteed. When
     * stopOnError is set, a Throwable is rethrown and all remaining migrations are skipped;
     * otherwise it is logged and the next migration runs.
     */
    private static void migrate(Set<Migrationable> migrationables, boolean stopOnError)
            throws Throwable {
        for (Migrationable migrationable : migrationables) {
            try {
                Log.loginfo("Starting Migration: "
                        + migrationable.getClass().getName());
                Log.loginfo(migrationable.getClass().getName() + ": " + migrationable.getInfo());
                migrationable.migrate();
            } catch (Throwable e) {
                if (stopOnError) {
                    throw e;
                }
                Log.exceptionThrowable(e);
            }
        }
    }
    
    private static void preMigration(Options options, String[] args, Set<Migrationable> migrationables)
            throws ParseException {

        CommandLineParser parser = new PosixParser();
       
        for (Migrationable migrationable : migrationables) {
            for (Option op : migrationable.getOptions()) {
                op = fixOptionLongOpt(migrationable, op);
                options.addOption(op);
            }
        }
        CommandLine cli = parser.parse(options, args);
        for (Migrationable migrationable : migrationables) {
            migrationable.setLogOnlyMode(cli.hasOption(CLIArguments.LOGONLY.getLongOpt()));
            migrationable.preExecuteUpdate(cli);
        }
    }

    /**
     * Makes the long option start with the lower-cased simple class name, changing the Option in
     * place. The check is case-sensitive, so QuestionTableMigrationsteps does not start with
     * questiontablemigration and becomes questiontablemigrationQuestionTableMigrationsteps, with a
     * warning logged.
     */
    private static Option fixOptionLongOpt(Migrationable migAble, Option option) {
        String migClName = migAble.getClass().getSimpleName().toLowerCase();                        
        String longOpt = option.getLongOpt();
        if (longOpt.startsWith(migClName)) {
            return option;
        }

        String newOpt = migClName + longOpt;
        Log.logwarn("fixed argument for " + migAble.getClass().getName() + " from " + longOpt + " to " + newOpt);
        option.setLongOpt(newOpt);   
        return option;
    }

    /**
     * Scans the migration package through UnitClassLoader for types assignable to Migrationable
     * and creates each found class with its no-argument constructor; loading or instantiation
     * failures propagate out of main.
     */
    private static Set<Migrationable> findMigrationClasses() throws InstantiationException, IllegalAccessException, ClassNotFoundException {
        SimpleClassFinder scf = new SimpleClassFinder.Builder(new String[] { "/de/zalronix/mediatrix/migration" }).addIncludeTypeFilter(new TypeFilter[] { new AssignableTypeFilter(Migrationable.class) }).withClassLoader(UnitClassLoader.getInstance()).build();
        Set<BeanDefinition> beanDefinitions = scf.findBeanDefinitions();
        HashSet<Migrationable> migrationables = new HashSet<Migrationable>();
        for (BeanDefinition beanDefinition : beanDefinitions) {
            Migrationable migrationable = (Migrationable) UnitClassLoader.getInstance().loadClass(beanDefinition.getBeanClassName()).newInstance();
            Log.loginfo("Found Migrationclass: " + migrationable.getClass().getName());
            migrationables.add(migrationable);
        }
        return migrationables;
    }
}
