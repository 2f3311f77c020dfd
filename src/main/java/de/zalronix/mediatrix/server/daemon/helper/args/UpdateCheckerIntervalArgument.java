/*
 * Describes the update-check interval option, given as -t or --updateinterval and read as minutes,
 * with its default supplied by the caller; the base class parses the number, while this class
 * builds the Commons CLI option and the error text.
 */
package de.zalronix.mediatrix.server.daemon.helper.args;

import de.zalronix.mediatrix.util.cli.impl.CLIArguments;

import org.apache.commons.cli.Option;

public class UpdateCheckerIntervalArgument extends CLIArguments.AbstractLongArgument
{
	public UpdateCheckerIntervalArgument(long defaultValue)
	{
		super('t', "updateinterval", 1L, 10L, defaultValue);
	}

	@Override
	public Option toOption()
	{
		Option option = new Option(
			String.valueOf(this.getShortOpt()), this.getLongOpt(),
			true, "Defines the interval in minutes when the daemon checks for an update."
		);
		// The argument name only appears in help output, so "5" shows an example value and sets no
		// default; the option stays optional because setRequired is never called.
		option.setArgName("5");

		return option;
	}

	@Override
	public String getExceptionMessage(String parsedValue)
	{
		return new StringBuilder("Illegal Argument [").append(parsedValue)
			.append("] for interval -t").toString();
	}
}
