/*
 * Wraps an entity name together with a case-folded lookup key. Names that differ only in case
 * share one key, while equals and hashCode still compare the exact name, so "Users" and "USERS"
 * collide in keyed lookups but are unequal objects.
 */
package de.zalronix.mediatrix.db.metadata;

import org.apache.commons.lang.StringUtils;

public final class EntityName implements HasEntityName {

	public static final EntityName DEFAULT = new EntityName("");

	private final String name;

	private final Object key;

	public EntityName(String name) {
		this(name, toKey(name));
	}

	private EntityName(String name, Object key) {
		this.name = name;
		this.key = key;
	}

	@Override
	public EntityName getName() {
		return this;
	}

	@Override
	public Object getKey() {
		return key;
	}

	@Override
	public String toString() {
		return name;
	}

	@Override
	public int hashCode() {
		return name == null ? 0 : name.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		EntityName other = (EntityName) obj;

		return StringUtils.equals(name, other.name);
	}

	public EntityName renamedTo(String newName) {
		if (newName.equals(name))
			return this;
		// When the new name folds to the same key, as in renaming "Users" to "USERS", the old key
		// instance is kept instead of a fresh equal one.
		Object newKey = toKey(newName);
		if (newKey.equals(key))
			newKey = key;
		return new EntityName(newName, newKey);
	}

	/**
	 * A null name is treated as empty and then lowercased, so "Users" and "USERS" both give the
	 * key "users".
	 */
	public static Object toKey(String name) {

		// TODO: Maybe we could do something more appropriate than to lowercase ...
		return StringUtils.defaultString(name).toLowerCase();
	}

}
