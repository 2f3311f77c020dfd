/*
 * Ordered list of named entities that can also be looked up by their key.
 */
package de.zalronix.mediatrix.db.metadata;

import java.util.List;

public interface KeyMapped < E extends HasEntityName > extends List < E > {

	public List < E > asList();

	public E getByKey(Object key);

}
