/*
 * Enum singleton Guava Function that lowercases strings using the default locale; null input
 * throws NullPointerException.
 */
package de.zalronix.mediatrix.utils.functor;

import com.google.common.base.Function;

public enum StringToLowerCase implements Function<String, String> {
	INSTANCE;
	@Override
	public String apply(String input) {
		return input.toLowerCase();
	}
}
