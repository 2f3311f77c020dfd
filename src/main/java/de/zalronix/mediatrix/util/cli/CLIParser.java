package de.zalronix.mediatrix.util.cli;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

import de.zalronix.mediatrix.util.cli.impl.CLIArguments;

/**
 * Parses command lines against a set of {@link IArgument}s and prints help pages.
 */
public enum CLIParser {

    INSTANCE;

    /**
     * Parsing stops at the first unknown token and leaves the rest as arguments, so callers can
     * parse again with further options (see MigrationStarter).
     */
    public CommandLine parse(String[] args, IArgument<?>[] arguments) throws ParseException {
        return new DefaultParser().parse(CLIArguments.argumentsToOptions(arguments), args, true);
    }

    /** True if the argument's option is given on the command line. */
    public boolean hasOptionValue(CommandLine cli, IArgument<?> argument) {
        return cli != null && cli.hasOption(argument.getLongOpt());
    }

    public void printHelpPage(Class<?> mainClass, Options options) {
        printHelp(mainClass, options);
    }

    public static void printHelp(Class<?> mainClass, Options options) {
        new HelpFormatter().printHelp("java " + mainClass.getName(), options, true);
    }
}
