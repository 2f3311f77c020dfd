package de.zalronix.mediatrix.util.cli.impl;

import de.zalronix.mediatrix.util.cli.IArgument;

/**
 * Base of the arguments: short and long option name. Without a short name the first letter of the long one is used.
 */
public abstract class AbstractArgument<T> implements IArgument<T> {

    private final char shortOpt;

    private final String longOpt;

    protected AbstractArgument(char shortOpt, String longOpt) {
        this.shortOpt = shortOpt;
        this.longOpt = longOpt;
    }

    protected AbstractArgument(String longOpt) {
        this(longOpt.charAt(0), longOpt);
    }

    @Override
    public char getShortOpt() {
        return shortOpt;
    }

    @Override
    public String getLongOpt() {
        return longOpt;
    }
}
