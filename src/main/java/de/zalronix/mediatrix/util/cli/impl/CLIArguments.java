/*
 * Defines the command line arguments the programs share and turns an array of arguments into a
 * Commons CLI Options set. Each argument pairs the Option it builds with an apply method that
 * reads its value back from a parsed CommandLine, always by the long name, so help text and
 * parsing stay tied to one object. Each apply shown accepts a null CommandLine and then returns
 * the argument's absent value: an empty list, null, false or the default. AbstractLongArgument
 * adds an inclusive range check with an error message each argument words itself.
 */
package de.zalronix.mediatrix.util.cli.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;

import data.UnitArgument;
import de.zalronix.mediatrix.util.cli.CLIParser;
import de.zalronix.mediatrix.util.cli.IArgument;

/**
 * The arguments the programs share, and the helpers to turn arguments into options.
 */
public final class CLIArguments {

    /** -u / --unithome: the unit home; gives the names of the units found there. */
    public static final UnitArgument UNIT_HOME = new UnitArgument();

    /** -w / --unitwhitelist: comma separated unit names to restrict a daemon to. */
    public static final IArgument<Collection<String>> UNIT_WHITELIST = new AbstractArgument<Collection<String>>('w', "unitwhitelist") {
        // The option takes one value; the arg name only shapes the help line, and
        // setRequired(false) keeps the whitelist optional.
        @Override
        public Option toOption() {
            Option option = new Option(String.valueOf(getShortOpt()), getLongOpt(), true,
                    "Comma separated names of the units to work on (default: all units of the unit home).");
            option.setArgName("unit1,unit2");
            option.setRequired(false);
            return option;
        }

        @Override
        public Collection<String> apply(CommandLine cli) {
            List<String> names = new ArrayList<String>();
            // Example: "-w a, ,b," splits into "a", " ", "b" (split drops the trailing empty
            // piece), the blank is skipped and the result is [a, b]; with no option or no command
            // line the list is empty, never null.
            String value = cli == null ? null : cli.getOptionValue(getLongOpt());
            if (value != null) {
                for (String name : value.split(",")) {
                    if (name.trim().length() > 0) {
                        names.add(name.trim());
                    }
                }
            }
            // The returned list is read-only, so callers cannot change the parsed whitelist.
            return Collections.unmodifiableList(names);
        }
    };

    /** -c / --config: the mediatrix.properties file or the folder holding it. */
    public static final IArgument<String> CONFIG = new AbstractArgument<String>('c', "config") {
        @Override
        public Option toOption() {
            // The third constructor argument true makes the option take a value, the path that
            // apply reads back.
            Option option = new Option(String.valueOf(getShortOpt()), getLongOpt(), true, "Use your mediatrix.properties");
            option.setArgName("/path/to/mediatrix.properties");
            option.setRequired(false);
            return option;
        }

        @Override
        public String apply(CommandLine cli) {
            // Null when -c is missing; the value is passed on as typed and is not checked as a
            // file here.
            return cli == null ? null : cli.getOptionValue(getLongOpt());
        }
    };

    /** -L / --logonly: only log what would be done. */
    public static final IArgument<Boolean> LOGONLY = new AbstractArgument<Boolean>('L', "logonly") {
        @Override
        public Option toOption() {
            // false: a plain flag with no value.
            return new Option(String.valueOf(getShortOpt()), getLongOpt(), false, "Enable log only mode");
        }

        @Override
        public Boolean apply(CommandLine cli) {
            // Goes through CLIParser, which also answers false for a null command line.
            return CLIParser.INSTANCE.hasOptionValue(cli, this);
        }
    };

    private CLIArguments() {
    }

    /**
     * Each call builds a fresh Options from the arguments in the given order; CLIParser.parse
     * calls it on every parse.
     */
    public static Options argumentsToOptions(IArgument<?>[] arguments) {
        Options options = new Options();
        for (IArgument<?> argument : arguments) {
            options.addOption(argument.toOption());
        }
        return options;
    }

    /**
     * An argument with a whole number between a minimum and a maximum, and a default when it is
     * not given. A value outside the range fails with {@link #getExceptionMessage(String)}.
     */
    public abstract static class AbstractLongArgument extends AbstractArgument<Long> {

        /**
         * min and max are inclusive bounds, see apply.
         */
        private final long min;

        private final long max;

        private final long defaultValue;

        /**
         * Takes the short name from the first letter of longOpt, so longOpt must not be empty.
         */
        protected AbstractLongArgument(String longOpt, long min, long max, long defaultValue) {
            super(longOpt);
            this.min = min;
            this.max = max;
            this.defaultValue = defaultValue;
        }

        protected AbstractLongArgument(char shortOpt, String longOpt, long min, long max, long defaultValue) {
            super(shortOpt, longOpt);
            this.min = min;
            this.max = max;
            this.defaultValue = defaultValue;
        }

        /**
         * Receives the raw value as typed, untrimmed, also for text that is not a number at all.
         */
        public abstract String getExceptionMessage(String parsedValue);

        @Override
        public Long apply(CommandLine cli) {
            // An absent option yields defaultValue without the range check, so a default outside
            // min..max is still returned.
            String value = cli == null ? null : cli.getOptionValue(getLongOpt());
            if (value == null) {
                return Long.valueOf(defaultValue);
            }
            long parsed;
            // Example with min 1, max 10: " 7 " trims to 7 and is returned; "x" fails here with
            // the NumberFormatException kept as cause; "0" and "11" fail the range check below.
            try {
                parsed = Long.parseLong(value.trim());
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException(getExceptionMessage(value), e);
            }
            if (parsed < min || parsed > max) {
                throw new IllegalArgumentException(getExceptionMessage(value));
            }
            return Long.valueOf(parsed);
        }
    }
}
