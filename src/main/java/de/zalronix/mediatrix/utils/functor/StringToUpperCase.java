package de.zalronix.mediatrix.utils.functor;

import java.util.Locale;

import com.google.common.base.Function;

/**
 * Enum singleton usable as a Guava Function. It uses the root locale, and null input throws
 * NullPointerException.
 */
public enum StringToUpperCase implements Function<String, String> {
	INSTANCE;
	@Override
	public String apply(String input) {
		return input.toUpperCase(Locale.ROOT);
	}
}
