package de.zalronix.mediatrix.util.cli;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;

/**
 * One command line argument: its option and how its value is read from a parsed command line.
 */
public interface IArgument<T> {

    char getShortOpt();

    String getLongOpt();

    Option toOption();

    T apply(CommandLine cli);
}
