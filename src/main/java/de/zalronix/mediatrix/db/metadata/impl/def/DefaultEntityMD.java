/*
 * Mutable named entity whose key is always derived from the current name through AbstractEntityMD.
 * The static toKey helpers compute keys from a raw string or from any entity.
 */
package de.zalronix.mediatrix.db.metadata.impl.def;

import de.zalronix.mediatrix.db.metadata.EntityName;
import de.zalronix.mediatrix.db.metadata.HasEntityName;
import de.zalronix.mediatrix.db.metadata.abstr.AbstractEntityMD;

public abstract class DefaultEntityMD extends AbstractEntityMD implements HasEntityName {

	private EntityName name;

	public DefaultEntityMD(EntityName name) {
		super();
		this.name = name;
	}

	@Override
	public final EntityName getName() {
		return name;
	}

	/**
	 * Changing the name changes the key; a DefaultKeyMapped holding this entity still indexes it
	 * under the old key until its handleRenameFrom is called with that old key.
	 */
	public void setName(EntityName name) {
		this.name = name;
	}

	public static Object toKey(String name) {
		return EntityName.toKey(name);
	}

	public static Object toKey(HasEntityName entityMD) {
		return entityMD.getKey();
	}

}
