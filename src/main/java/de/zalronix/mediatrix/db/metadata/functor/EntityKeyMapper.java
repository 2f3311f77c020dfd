/*
 * Function that translates an entity into its counterpart in a given KeyMapped by matching keys.
 * apply looks up the input's key, and a miss goes to handleUnmapped.
 */
package de.zalronix.mediatrix.db.metadata.functor;

import com.google.common.base.Function;

import de.zalronix.mediatrix.db.metadata.HasEntityName;
import de.zalronix.mediatrix.db.metadata.KeyMapped;

public class EntityKeyMapper < F extends HasEntityName, T extends HasEntityName > implements Function < F, T> {

	private final KeyMapped < ? extends T> mapping;

	public EntityKeyMapper(KeyMapped < ? extends T> mapping) {
		super();
		this.mapping = mapping;
	}

	@Override
	public final T apply(F input) {
		T result = mapping.getByKey(input.getKey());
		if (result == null)
			result = handleUnmapped(input);
		return result;
	}

	/**
	 * Throws by default, naming the key and the mapping; subclasses may override it to return a
	 * fallback instead.
	 */
	protected T handleUnmapped(F input) {
		throw new IllegalArgumentException("Can't map \"" + input.getKey() + "\" with \"" + mapping + "\"");
	}

}
