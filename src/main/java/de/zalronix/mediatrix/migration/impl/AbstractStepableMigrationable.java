/*
 * Adds a step-size option to a migration: getOptions declares one long option with an argument,
 * and preExecuteUpdate reads it back under the name the starter gives it, keeping the parsed value
 * for getSteps.
 */
package de.zalronix.mediatrix.migration.impl;

import de.zalronix.mediatrix.modules.tools.logger.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.ParseException;
import org.apache.commons.lang.StringUtils;

abstract class AbstractStepableMigrationable extends AbstractMigrationable{

    private int steps;
    private static final int defaultSteps = 10000;

    @Override
    public void preExecuteUpdate(CommandLine cli) throws ParseException {
        // the starter prefixes the long option with the lower-cased class name (fixOptionLongOpt)
        this.steps = this.parseSteps(cli.getOptionValue(getClass().getSimpleName().toLowerCase() + getClass().getSimpleName() + "steps"));
    }

    @Override
    public List<Option> getOptions() {
        List<Option> options = new ArrayList<Option>();
        OptionBuilder.withDescription("To update in increments above 1000");
        // The long name is the simple class name plus steps, e.g. QuestionTableMigrationsteps,
        // before the starter adds its prefix.
        OptionBuilder.withLongOpt(this.getClass().getSimpleName() + "steps");
        
        OptionBuilder.withArgName("count of steps as integer above 1000");
        OptionBuilder.hasArg();
        Option steps = OptionBuilder.create();
        options.add( steps);
        return options;
    }

    int getSteps() {
        return steps;
    }
        
    /**
     * A blank or missing value gives 10000. Values from 1000 upward are returned as given, so 1000
     * itself is accepted; a smaller number or non-integer text is logged and rethrown as
     * ParseException, which makes the starter print its help.
     */
    protected int parseSteps(String input) throws ParseException {
        if (StringUtils.isBlank(input)) {
            return defaultSteps;
        }

        try {
            int intInput = Integer.parseInt(input);
            if (intInput < 1000) {
                throw new NumberFormatException(
                        "The argument for steps is below 1000 ["+intInput+"], please use an integer value above 1000 or leave this parameter blank.");
            }

            return intInput;
        } catch (NumberFormatException e) {
            Log.loginfo(e.getMessage());
            throw new ParseException(e.getMessage());
        }
                        
    }
    
}
