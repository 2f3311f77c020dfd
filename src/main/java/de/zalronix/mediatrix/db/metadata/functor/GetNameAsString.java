/*
 * Stateless singleton function that turns any named entity into its exact name text, not its
 * case-folded key.
 */
package de.zalronix.mediatrix.db.metadata.functor;

import com.google.common.base.Function;

import de.zalronix.mediatrix.db.metadata.HasEntityName;

public enum GetNameAsString implements Function < HasEntityName, String> {

	INSTANCE;

	@Override
	public String apply(HasEntityName input) {
		return input.getName().toString();
	}

}
