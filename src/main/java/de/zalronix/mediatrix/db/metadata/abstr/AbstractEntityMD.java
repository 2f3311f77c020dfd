/*
 * Derives an entity's key from its name, so subclasses only supply getName.
 */
package de.zalronix.mediatrix.db.metadata.abstr;

import de.zalronix.mediatrix.db.metadata.HasEntityName;

public abstract class AbstractEntityMD implements HasEntityName {

	@Override
	public final Object getKey() {
		return getName().getKey();
	}

}
