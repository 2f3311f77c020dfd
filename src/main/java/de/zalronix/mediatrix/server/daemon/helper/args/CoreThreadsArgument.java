/*
 * Describes an optional command-line option that takes a count of threads to run in parallel, with
 * its name, limits and numeric parsing handled by the long-argument base class; toOption builds
 * the Commons CLI option and getExceptionMessage builds the text for a rejected value.
 */
package de.zalronix.mediatrix.server.daemon.helper.args;

import de.zalronix.mediatrix.util.cli.impl.CLIArguments;

import org.apache.commons.cli.Option;

public class CoreThreadsArgument extends CLIArguments.AbstractLongArgument
{
	public CoreThreadsArgument(long minThreadCount)
	{
		// The no-argument constructor below passes 1 as minThreadCount.
		super("parallelThreads", minThreadCount, 50L, 10L);
	}

	/**
	 * Creates a new instance of CoreThreadsArgument with a minimum value of 1
	 */
	public CoreThreadsArgument()
	{
		this(1L);
	}

	@Override
	public Option toOption()
	{
		Option option = new Option(
			this.getLongOpt(), true,
			"Specify how many thread will run parallel"
		);
		option.setRequired(false);
		option.setArgName("count");

		return option;
	}

	@Override
	public String getExceptionMessage(String parsedValue)
	{
		return "Value for parallelThreads [" + parsedValue + "] is not valid, please specify a value from 0-50";
	}
}
