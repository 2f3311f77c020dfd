/*
 * Base for key-mapped lists built on AbstractList. The object is itself the list view, so asList
 * returns this rather than a copy.
 */
package de.zalronix.mediatrix.db.metadata.abstr;

import de.zalronix.mediatrix.db.metadata.HasEntityName;
import de.zalronix.mediatrix.db.metadata.KeyMapped;

import java.util.AbstractList;
import java.util.List;

public abstract class AbstractKeyMapped < E extends HasEntityName > extends AbstractList < E > implements
		KeyMapped < E > {

	@Override
	public final List < E > asList() {
		return this;
	}

}
